package kd.bos.entity.property;

/** Stand-in of the platform's decimal field property. */
public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
