package kd.bos.entity.report;

/** Stand-in for the host platform's item of a report filter: a field and its value (one value, or a list of several). */
public class FilterItemInfo {

    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
