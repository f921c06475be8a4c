package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Stand-in for the host platform's edit control of a field (its key is the field's key unless a layout names another). */
public class FieldEdit extends Control {

    private String fieldKey;
    private String displayName;

    public String getFieldKey() {
        return fieldKey == null ? getKey() : fieldKey;
    }

    /** Stand-in only: the layout names the field the control edits. */
    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getKey() : displayName);
    }

    /** Stand-in only: the layout names the control's caption. */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
