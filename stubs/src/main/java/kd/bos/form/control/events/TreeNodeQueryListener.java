package kd.bos.form.control.events;

/** Stand-in for the host platform's listener of tree nodes expanded, which asks for their children. */
public interface TreeNodeQueryListener {

    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
