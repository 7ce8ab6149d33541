package kd.bos.entity.property;

/** Stand-in of the platform's reference whose entity is named by another field of the row. */
public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
