package kd.bos.entity.property;

/** Stand-in of the platform's boolean field property. */
public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
