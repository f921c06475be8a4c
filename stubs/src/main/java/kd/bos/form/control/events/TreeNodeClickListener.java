package kd.bos.form.control.events;

/** Stand-in for the host platform's listener of tree node clicks. */
public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
