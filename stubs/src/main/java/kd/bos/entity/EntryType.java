package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the platform's entry row type. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
