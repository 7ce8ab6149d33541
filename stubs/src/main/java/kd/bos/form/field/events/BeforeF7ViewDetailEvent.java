package kd.bos.form.field.events;

import java.util.EventObject;

/** Stand-in of the platform's event before a reference's detail opens; cancelling stops the platform's own view. */
public class BeforeF7ViewDetailEvent extends EventObject {
    private final int rowIndex;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, Object pkId, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowKey() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
