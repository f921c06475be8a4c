package kd.bos.form.control.events;

/** Stand-in for the host platform's event of a tree node checked or unchecked. */
public class TreeNodeCheckEvent extends TreeNodeEvent {

    private static final long serialVersionUID = 1L;

    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        super(source, nodeId);
        this.checked = checked;
    }

    public Boolean getChecked() {
        return checked;
    }
}
