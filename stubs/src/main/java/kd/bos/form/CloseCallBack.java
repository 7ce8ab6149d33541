package kd.bos.form;

/** Stand-in of the platform's close callback: the plug-in told, with the action id, when a shown form closes. */
public class CloseCallBack {
    private IFormPlugin plugin;
    private String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
