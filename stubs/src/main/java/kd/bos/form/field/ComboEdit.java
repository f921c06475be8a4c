package kd.bos.form.field;

import java.util.List;

/** Stand-in for the host platform's drop-down field: the items it offers are shown to the user. */
public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> comboItems) {
        StringBuilder line = new StringBuilder("items");
        comboItems.forEach(item -> line.append(" [").append(item.getValue()).append('=').append(item.getCaption()).append(']'));
        record(line.toString());
    }
}
