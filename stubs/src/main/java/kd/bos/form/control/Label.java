package kd.bos.form.control;

/** Stand-in for the host platform's label. */
public class Label extends Control {
}
