package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in of the platform's event when a form creates its data: a plug-in may supply the object. */
public class BizDataEventArgs extends EventObject {
    private DynamicObject dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
