package kd.bos.form.control;

/** Stand-in for the host platform's label. */
public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("text " + text);
    }
}
