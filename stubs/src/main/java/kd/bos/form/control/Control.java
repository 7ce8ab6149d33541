package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

/** Stand-in of the platform's control: a key on a view; clicks go to its listeners. */
public class Control {
    private String key;
    private IFormView view;
    private IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model != null || view == null ? model : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Binds the model's data to the control when the view binds its data; plain controls show the model as it is. */
    public void bindData() {
    }

    /** A click, as a person makes it. */
    public void click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }

    /** Records a state a person would see on this control (visible, enabled, text, ...). */
    protected void record(String name, Object value) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).controlState(key).put(name, value);
        }
    }
}
