package kd.bos.form.control;

/** Stand-in for the host platform's split container. */
public class SplitContainer extends Control {

    public void hidePanel(SplitDirection direction, boolean hide) {
        record((hide ? "hides " : "shows ") + direction + " panel");
    }
}
