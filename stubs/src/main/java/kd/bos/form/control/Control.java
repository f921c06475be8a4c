package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

/** Stand-in for the host platform's control on a form, identified by its key. */
public class Control {

    private String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    /** Stand-in only: the view names each control it creates. */
    public void setKey(String key) {
        this.key = key;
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
