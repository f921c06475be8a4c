package kd.bos.form.container;

/** Stand-in for the host platform's root control of a form's layout, the container of all its controls. */
public class FormRoot extends Container {
}
