package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Stand-in of the platform's helper that makes show parameters. */
public class ShowFormHelper {
    /** A list picker (bos_listf7) of the entity. */
    public static FormShowParameter createShowListForm(String entityNumber, boolean multiSelect, int f7Style, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        return parameter;
    }
}
