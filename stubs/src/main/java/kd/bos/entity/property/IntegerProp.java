package kd.bos.entity.property;

/** Stand-in of the platform's integer field property. */
public class IntegerProp extends FieldProp {
    public IntegerProp(String name) {
        super(name, Integer.class);
    }
}
