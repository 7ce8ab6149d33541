package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in of the platform's show parameter of a bill: its row id. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
    }
}
