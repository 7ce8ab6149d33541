package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.design.graph.model.GraphModel;

/** Stand-in of the platform's workflow designer plug-in: the process graph comes with the designer's custom param "graph". */
public class AbstractWorkflowDesignerPlugin extends AbstractFormPlugin {
    public GraphModel getGraphModel() {
        return new GraphModel(getView().getFormShowParameter().getCustomParam("graph"));
    }
}
