package kd.bos.form.events;

import java.util.EventObject;

/** Stand-in of the platform's event before a form closes. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }
}
