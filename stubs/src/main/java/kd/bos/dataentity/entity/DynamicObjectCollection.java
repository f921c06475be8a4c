package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Stand-in for the host platform's collection of data rows (an entry's rows, a query's result). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
