package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import stub.runner.Runner;

/**
 * Stand-in for the host platform's form view: one open form with the plugins, fields and controls
 * that the form registry names, and its page cache. It records what the user sees, a line each
 * ("error: ...", "form: ... (Modal)", "closed"). A form the registry does not hold opens plain.
 */
public class FormView implements IFormView {

    private final Runner runner;
    private final FormView parent;
    private final FormShowParameter parameter;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final AbstractFormDataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> record = new ArrayList<>();
    private Object returnData;

    public FormView(Runner runner, FormView parent, FormShowParameter parameter, JSONObject form) {
        this.runner = runner;
        this.parent = parent;
        this.parameter = parameter;
        JSONObject definition = form == null ? new JSONObject() : form;
        this.model = new AbstractFormDataModel(definition.getJSONObject("fields")) {
        };
        JSONObject types = definition.getJSONObject("controls");
        if (types != null) {
            for (String key : types.keySet()) {
                Control control = (Control) newInstance("kd.bos.form.control." + types.getString(key));
                control.setKey(key);
                controls.put(key, control);
            }
        }
        JSONArray classes = definition.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            IFormPlugin plugin = (IFormPlugin) newInstance(classes.getString(i));
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** Stand-in only: the events of opening the form. */
    public void open() {
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(new EventObject(model));
        }
    }

    /** Stand-in only: what the user has seen on this form, in order. */
    public List<String> getRecord() {
        return record;
    }

    private void record(String line) {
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
        };
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        record("message: " + message);
        runner.waitForAnswer(this, listener);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showForm(FormShowParameter child) {
        String page = child.getPageId() == null ? "" : ", page " + child.getPageId();
        record("form: " + child.getFormId() + " (" + child.getOpenStyle().getShowType() + page + ")");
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
}
