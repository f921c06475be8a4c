package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.filter.FilterColumn;

/** Stand-in for the host platform's event of a report's filter container initialised, with its columns. */
public class FilterContainerInitEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, FilterColumn> columns;

    public FilterContainerInitEvent(Object source, Map<String, FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    /** The column of this key, or null when the report has none. */
    public FilterColumn getFilterColumn(String key) {
        return columns.get(key);
    }
}
