package kd.bos.entity.property;

/** Stand-in of the platform's long field property. */
public class LongProp extends FieldProp {
    public LongProp(String name) {
        super(name, Long.class);
    }
}
