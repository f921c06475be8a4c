package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's drop-down field: the items it offers. */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        StringBuilder line = new StringBuilder("items");
        comboItems.forEach(item -> line.append(" [").append(item.getValue()).append('=').append(item.getCaption()).append(']'));
        record(line.toString());
    }

    /** Stand-in only: the items the drop-down offers. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
