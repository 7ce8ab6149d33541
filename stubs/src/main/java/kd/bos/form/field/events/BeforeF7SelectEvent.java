package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;

/** Stand-in of the platform's event before a reference picker opens: its show parameter and filters. */
public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The property of the field whose picker opens. */
    public IDataEntityProperty getProperty() {
        return ((FieldEdit) getSource()).getProperty();
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
