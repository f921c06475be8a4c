package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's query filter: a field compared with a value ("=" only). */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Stand-in only: whether the row passes the filter; values compare as text. */
    public boolean test(DynamicObject row) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("QFilter stand-in: " + cp);
        }
        return Objects.equals(String.valueOf(row.get(property)), String.valueOf(value));
    }
}
