package kd.bos.workflow.design.util;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;

/** Stand-in of the platform's workflow designer helpers. */
public class DesignerModelUtil {
    /** The designer plug-in of the view, or null when the view is no workflow designer. */
    public static AbstractWorkflowDesignerPlugin getWorkflowDesignerPlugin(IFormView view) {
        return ((FormView) view).getPlugins().stream().filter(AbstractWorkflowDesignerPlugin.class::isInstance)
                .map(AbstractWorkflowDesignerPlugin.class::cast).findFirst().orElse(null);
    }
}
