package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

/** Stand-in of the platform's reference editor: picker and detail listeners. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener::accept);
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public List<BeforeF7ViewDetailListener> getViewDetailListeners() {
        return viewDetailListeners;
    }
}
