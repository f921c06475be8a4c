package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the host platform's batch of entry values: field values queued per row index. */
public class TableValueSetter {

    private final Map<Integer, Map<String, Object>> rows = new TreeMap<>();

    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int rowIndex) {
        rows.computeIfAbsent(rowIndex, i -> new LinkedHashMap<>()).put(field, value);
    }

    /** Stand-in only: the queued rows, in row index order. */
    public List<Map<String, Object>> rows() {
        return new ArrayList<>(rows.values());
    }
}
