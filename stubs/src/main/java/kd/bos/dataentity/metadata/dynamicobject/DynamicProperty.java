package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** Stand-in of the platform's property base: a name, a value type, a display name, the owning type, whether it must be filled. */
public abstract class DynamicProperty implements IDataEntityProperty {
    private String name;
    private Class<?> propertyType;
    private LocaleString displayName;
    private IDataEntityType parent;
    private boolean mustInput;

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

    /** Whether a save refuses the data while this field is blank. */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
