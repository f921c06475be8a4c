package kd.bos.form.control;

/** Stand-in for the host platform's sides of a split container. */
public enum SplitDirection {
    left, right, up, down
}
