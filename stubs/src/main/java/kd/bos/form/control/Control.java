package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

/** Stand-in for the host platform's control on a form, identified by its key. */
public class Control {

    private String key;
    private FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    /** Stand-in only: the view names each control it creates. */
    public void setKey(String key) {
        this.key = key;
    }

    /** Stand-in only: the view the control is on, which records what the user sees of it. */
    public FormView getView() {
        return view;
    }

    /** Stand-in only: the view binds each control it creates. */
    public void setView(FormView view) {
        this.view = view;
    }

    /** Stand-in only: records a line of what the user sees of this control. */
    protected void record(String line) {
        if (view != null) {
            view.record(key + ": " + line);
        }
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Stand-in only: the user clicks; every listener sees beforeClick, and click follows unless one cancels. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : clickListeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }
}
