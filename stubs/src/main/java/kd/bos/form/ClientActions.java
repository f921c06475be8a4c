package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

/** Stand-in for the host platform's client actions. */
public class ClientActions {

    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
