package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** Stand-in for the host platform's container of controls, which can be collapsed. */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        record(collapse ? "collapsed" : "expanded");
    }
}
