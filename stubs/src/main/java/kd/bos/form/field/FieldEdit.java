package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the host platform's edit control of a field (its key is the field's key). */
public class FieldEdit extends Control {

    public String getFieldKey() {
        return getKey();
    }
}
