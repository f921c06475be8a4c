package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's operation column of a grid: the operation items each row shows. */
public class OperationColumn extends Control {

    private List<String> items = new ArrayList<>();

    /** Stand-in only: the operation keys of the column's items, from the form registry. */
    public List<String> getItems() {
        return items;
    }

    /** Stand-in only: the view gives the column its items. */
    public void setItems(List<String> items) {
        this.items = items;
    }
}
