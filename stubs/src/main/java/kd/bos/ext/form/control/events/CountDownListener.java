package kd.bos.ext.form.control.events;

/** Stand-in for the host platform's listener of a count-down's end. */
public interface CountDownListener {

    default void onCountDownEnd(CountDownEvent evt) {
    }
}
