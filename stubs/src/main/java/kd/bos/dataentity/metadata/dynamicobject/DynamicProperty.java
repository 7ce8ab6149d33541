package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in of the platform's property base: a name, a value type, a display name, the owning type. */
public abstract class DynamicProperty implements IDataEntityProperty {
    private String name;
    private Class<?> propertyType;
    private LocaleString displayName;
    private IDataEntityType parent;

    protected DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
