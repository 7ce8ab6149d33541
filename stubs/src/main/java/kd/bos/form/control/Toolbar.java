package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

/** Stand-in of the platform's toolbar: item clicks go to its listeners. */
public class Toolbar extends Control {
    private final List<ItemClickListener> itemListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }

    public List<ItemClickListener> getItemListeners() {
        return itemListeners;
    }
}
