package kd.bos.form.field.events;

/** Stand-in for the host platform's listener before an F7 list opens. */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
