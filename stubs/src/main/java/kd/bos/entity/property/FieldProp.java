package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** Stand-in of the platform's field property: a simple property of an entity's metadata. */
public class FieldProp extends DynamicSimpleProperty {
    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType, null);
    }
}
