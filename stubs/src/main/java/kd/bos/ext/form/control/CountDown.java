package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

/** Stand-in for the host platform's count-down control: it counts a duration and tells its listeners at the end. */
public class CountDown extends Control {

    private final List<CountDownListener> listeners = new ArrayList<>();

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    /**
     * Nothing counts down in this stub, unlike the platform's control; the listeners hear of the
     * end only through end().
     */
    public void setDuration(int seconds) {
        record("counts down " + seconds + "s");
    }

    /** Stand-in only: the count-down ends. */
    public void end() {
        listeners.forEach(listener -> listener.onCountDownEnd(new CountDownEvent(this)));
    }
}
