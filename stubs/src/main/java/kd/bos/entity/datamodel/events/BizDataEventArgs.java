package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Stand-in of the platform's event when a form creates its data. */
public class BizDataEventArgs extends EventObject {
    public BizDataEventArgs(Object source) {
        super(source);
    }
}
