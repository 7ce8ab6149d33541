package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the HR base layer's base data edit plug-in base. */
public class HRDataBaseEdit extends AbstractFormPlugin {
}
