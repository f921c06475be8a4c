package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** Stand-in for the host platform's reference field, whose F7 list the plugins may filter. */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Stand-in only: the user opens the F7 list; the listeners add their filters. */
    public BeforeF7SelectEvent openF7() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this);
        f7Listeners.forEach(listener -> listener.beforeF7Select(event));
        return event;
    }
}
