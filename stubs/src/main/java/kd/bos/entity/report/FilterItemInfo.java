package kd.bos.entity.report;

/** Stand-in for the host platform's item of a report filter: the value of a field (one value, or a list of several). */
public class FilterItemInfo {

    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
