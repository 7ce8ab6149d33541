package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/** Stand-in of the platform's entry property: a collection of rows of its item type. */
public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
