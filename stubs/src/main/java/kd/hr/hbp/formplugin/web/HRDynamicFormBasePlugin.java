package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the HR base layer's dynamic form plug-in base. */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
