package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in of the platform's reference (base data) property: holds the referenced row. */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final LongProp refIdProp;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
        this.refIdProp = new LongProp(name + "_id");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public LongProp getRefIdProp() {
        return refIdProp;
    }
}
