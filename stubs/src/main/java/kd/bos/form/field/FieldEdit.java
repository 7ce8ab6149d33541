package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** Stand-in of the platform's field editor: the control of one property. */
public class FieldEdit extends Control {
    private IDataEntityProperty property;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}
