package kd.bos.entity.property;

/** Stand-in of the platform's bigint field property. */
public class BigIntProp extends FieldProp {
    public BigIntProp(String name) {
        super(name, Long.class);
    }
}
