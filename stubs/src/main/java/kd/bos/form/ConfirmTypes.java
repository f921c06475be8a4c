package kd.bos.form;

/** Stand-in for the host platform's kinds of confirm box. */
public enum ConfirmTypes {
    Default
}
