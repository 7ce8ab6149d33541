package kd.bos.entity.property;

/** Stand-in of the platform's varchar field property. */
public class VarcharProp extends TextProp {
    public VarcharProp(String name) {
        super(name, String.class);
    }
}
