package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the host platform's batch of entry values: field values queued per row index. */
public class TableValueSetter {

    private final TreeMap<Integer, Map<String, Object>> rows = new TreeMap<>();

    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int rowIndex) {
        rows.computeIfAbsent(rowIndex, i -> new LinkedHashMap<>()).put(field, value);
    }

    /** Stand-in only: one row per index up to the highest queued; an index with no values gives a blank row. */
    public List<Map<String, Object>> rows() {
        List<Map<String, Object>> all = new ArrayList<>();
        for (int i = 0; !rows.isEmpty() && i <= rows.lastKey(); i++) {
            all.add(rows.getOrDefault(i, new LinkedHashMap<>()));
        }
        return all;
    }
}
