package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the HR base layer's base data edit plug-in base. */
public class HRDataBaseEdit extends AbstractFormPlugin {
    /** The model's value of a header field. */
    public Object getModelVal(String key) {
        return getModel().getValue(key);
    }

    /** The model's value of a header field as text, null when empty. */
    public String getModelValStr(String key) {
        Object value = getModelVal(key);
        return value == null ? null : value.toString();
    }
}
