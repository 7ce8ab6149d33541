package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/** Stand-in of the platform's show parameter of a list (or list picker): the entity listed and its filters. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The filters the list applies. */
    public static class ListFilterParameter {
        private final List<QFilter> qFilters = new ArrayList<>();

        public List<QFilter> getQFilters() {
            return qFilters;
        }

        public void setFilter(QFilter filter) {
            qFilters.add(filter);
        }
    }
}
