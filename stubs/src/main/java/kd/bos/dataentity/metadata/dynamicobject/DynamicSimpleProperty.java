package kd.bos.dataentity.metadata.dynamicobject;

/** Stand-in of the platform's simple (scalar) property. */
public class DynamicSimpleProperty extends DynamicProperty {
    private Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    /** The value a new data object gets, from the field's design. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setValueFast(kd.bos.dataentity.entity.DynamicObject obj, Object value) {
        obj.set(getName(), value);
    }
}
