package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform's item of a drop-down list: a caption and its value. */
public class ComboItem {

    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
