package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the platform's entry row type. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }

    /** Adds a property of the given class (e.g. TextProp) by name; the default value and read-only flag are not kept. */
    public DynamicProperty registerProperty(String name, Class<?> propClass, Object defaultValue, boolean readOnly) {
        try {
            DynamicProperty prop = (DynamicProperty) propClass.getConstructor(String.class).newInstance(name);
            addProperty(prop);
            return prop;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no property class " + propClass, e);
        }
    }
}
