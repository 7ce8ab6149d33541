package kd.bos.entity.property;

/** Stand-in of the platform's text field property. */
public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name, String.class);
    }

    protected TextProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
