package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import stub.runner.Runner;

/**
 * Stand-in for the host platform's form view: one open form with the plugins, fields, entries and
 * controls that the form registry names (each entry gets a grid of the same key), and its page
 * cache. It records what the user sees, a line each ("error: ...", "form: ... (Modal)",
 * "visible a,b = false", "closed"). A form the registry does not hold opens plain.
 */
public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.report."};

    private final Runner runner;
    private final FormView parent;
    private final FormShowParameter parameter;
    private final JSONObject definition;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final AbstractFormDataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> record = new ArrayList<>();
    private Object returnData;

    public FormView(Runner runner, FormView parent, FormShowParameter parameter, JSONObject form) {
        this.runner = runner;
        this.parent = parent;
        this.parameter = parameter;
        this.definition = form == null ? new JSONObject() : form;
        JSONObject entries = definition.getJSONObject("entries");
        this.model = new AbstractFormDataModel(definition.getJSONObject("fields"), entries) {
        };
        model.setChangeListener(e -> plugins.forEach(plugin -> plugin.propertyChanged(e)));
        for (String entry : entries == null ? List.<String>of() : entries.keySet()) {
            addControl(entry, new EntryGrid());
        }
        JSONObject types = definition.getJSONObject("controls");
        for (String key : types == null ? List.<String>of() : types.keySet()) {
            Object type = types.get(key);
            JSONObject properties = type instanceof JSONObject ? (JSONObject) type : new JSONObject();
            addControl(key, properties.toJavaObject(controlClass(type instanceof JSONObject ? properties.getString("type") : (String) type)));
        }
        JSONArray classes = definition.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            IFormPlugin plugin = (IFormPlugin) newInstance(classes.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    private void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    /** Stand-in only: the control class of a type name, looked up in the control packages. */
    public static Class<? extends Control> controlClass(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + type).asSubclass(Control.class);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalStateException("no control type " + type);
    }

    /** Stand-in only: a new instance of the named class (a plugin, say). */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /**
     * Stand-in only: the events of opening the form. The new data is created with the model in
     * its init state, so values set in afterCreateNewData raise no propertyChanged.
     */
    public void open() {
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(new EventObject(this)));
        model.beginInit();
        plugins.forEach(plugin -> plugin.afterCreateNewData(new EventObject(model)));
        plugins.forEach(plugin -> plugin.beforeBindData(new EventObject(this)));
        model.endInit();
        plugins.forEach(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /** Stand-in only: the user runs an operation (a button or an operation column item bound to it). */
    public void doOperation(String operateKey) {
        Donothing operate = new Donothing(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (!before.isCancel()) {
            plugins.forEach(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey)));
        }
    }

    /** Stand-in only: the registry's definition of this form. */
    public JSONObject getDefinition() {
        return definition;
    }

    /** Stand-in only: the plugins of this form. */
    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Stand-in only: the controls of this form, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    /** Stand-in only: whether the control was hidden (false), shown (true) or never set (null). */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Stand-in only: the form that opened this one, or null. */
    public FormView getParent() {
        return parent;
    }

    /** Stand-in only: what the user has seen on this form, in order. */
    public List<String> getRecord() {
        return record;
    }

    /** Stand-in only: records a line of what the user sees. */
    public void record(String line) {
        record.add(line);
        runner.seen(parameter.getFormId(), line);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    /**
     * The message type is not used in this stub, so the message is recorded like a plain
     * showMessage, whereas the platform styles the box by that type; the listener is then answered
     * with OK through the runner.
     */
    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        record("message: " + message);
        runner.waitForAnswer(this, listener, new MessageBoxResult[] {MessageBoxResult.OK});
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    /**
     * The confirm type is ignored in this stub, where the platform picks the look of the box from
     * it.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        record("confirm: " + message + " " + Arrays.toString(options.getButtons()));
        runner.waitForAnswer(this, listener, options.getButtons());
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        String text = message;
        for (int i = 0; links != null && i < links.size(); i++) {
            text = text.replace("#{" + i + "}", links.get(i).getText() + " (" + links.get(i).getUrl() + ")");
        }
        MessageBoxResult[] buttons = options.getButtons();
        if (buttonNames != null && !buttonNames.isEmpty()) {
            buttons = Arrays.stream(MessageBoxResult.values()).filter(r -> buttonNames.containsKey(r.getValue())).toArray(MessageBoxResult[]::new);
        }
        StringBuilder offered = new StringBuilder();
        for (MessageBoxResult button : buttons) {
            String name = buttonNames == null ? null : buttonNames.get(button.getValue());
            offered.append(offered.length() == 0 ? "" : ", ").append(button).append(name == null ? "" : "=" + name);
        }
        record("confirm: " + text + " [" + offered + "]");
        runner.waitForAnswer(this, listener, buttons);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    /**
     * The duration is ignored in this stub, while the platform keeps the notification up for that
     * many milliseconds.
     */
    @Override
    public void showSuccessNotification(String message, int millis) {
        showSuccessNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    /**
     * The duration is ignored here too, unlike the platform, which shows the tip for that many
     * milliseconds.
     */
    @Override
    public void showTipNotification(String message, int millis) {
        showTipNotification(message);
    }

    @Override
    public void showLoading(LocaleString text) {
        record("loading: " + text);
    }

    /**
     * Does nothing in this stub, whereas the platform removes the loading mask that showLoading
     * put up.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void showForm(FormShowParameter child) {
        String page = child.getPageId() == null ? "" : ", page " + child.getPageId();
        String target = child.getOpenStyle().getShowType() == ShowType.InContainer ? ", in " + child.getOpenStyle().getTargetKey() : "";
        String caption = child.getCaption() == null ? "" : " \"" + child.getCaption() + "\"";
        record("form: " + child.getFormId() + caption + " (" + child.getOpenStyle().getShowType() + page + target + ")");
        runner.show(child, this);
    }

    @Override
    public void openUrl(String url) {
        record("url: " + url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returned: " + data);
    }

    @Override
    public void close() {
        record("closed");
        runner.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
        record("visible " + String.join(",", keys) + " = " + show);
    }

    /**
     * Only records the change; this stub keeps no enabled state, unlike the platform, which locks
     * or unlocks those controls.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable " + String.join(",", keys) + " = " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        record("enable " + String.join(",", keys) + " row " + rowIndex + " = " + enable);
    }

    /**
     * Does nothing in this stub; on the platform it pushes the model's current values to the
     * client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Only IClientViewProxy is served in this stub, and every other service type throws, whereas
     * the platform's view provides other services as well.
     */
    @Override
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            throw new UnsupportedOperationException("no service " + type.getName());
        }
        IClientViewProxy proxy = (key, method, args) -> record(key + ": " + method + " " + String.join(" ", Arrays.stream(args).map(String::valueOf).toArray(String[]::new)));
        return type.cast(proxy);
    }
}
