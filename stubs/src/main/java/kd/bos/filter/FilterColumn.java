package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's column of a report's filter container: the filter field it
 * stands for ("bizappfilter.id" filters by the ids of the rows chosen in column "bizappfilter")
 * and the values it holds, first the defaults the plugins preset, then what the user sets.
 */
public class FilterColumn {

    private final String fieldName;
    private List<Object> values = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    /** Stand-in only: the column's key, the field name up to its first dot. */
    public String getKey() {
        return fieldName.split("\\.")[0];
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        setValues(defaultValues);
    }

    /** Stand-in only: the values the column holds. */
    public List<Object> getValues() {
        return values;
    }

    /** Stand-in only: the user sets the column's values (none: clears it). */
    public void setValues(List<Object> values) {
        this.values = new ArrayList<>(values);
    }
}
