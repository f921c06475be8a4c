package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's report filter: one item per filter field that holds a value. */
public class FilterInfo {

    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    /** The item of the field (for a reference, "field.id"), or null when the user set no value. */
    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    /** Stand-in only: the report view adds the value of a filter field. */
    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }
}
