package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in of the platform's event of a toolbar item clicked. */
public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
