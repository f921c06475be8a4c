package kd.bos.form;

/** Stand-in for the host platform's message box listener: the plugin told when the user answers. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    /** A listener for every plugin of the form that shows the box. */
    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
