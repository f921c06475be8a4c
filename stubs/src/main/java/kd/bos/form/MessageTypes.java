package kd.bos.form;

/** Stand-in for the host platform's message box types. */
public enum MessageTypes {
    Default
}
