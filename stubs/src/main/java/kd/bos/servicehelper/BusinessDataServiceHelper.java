package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's business data service: the rows of each entity kept in memory,
 * filled from the seed's "entities"; the seed's "references" name, per "entity.field", the entity
 * whose row id that field holds. Loaded rows are copies; saving writes them back.
 */
public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, String> REFERENCES = new HashMap<>();

    /** Stand-in only: replaces all rows with the seed's. */
    public static void load(JSONObject entities) {
        load(entities, null);
    }

    /** Stand-in only: replaces all rows and references with the seed's. */
    public static void load(JSONObject entities, JSONObject references) {
        ROWS.clear();
        REFERENCES.clear();
        if (references != null) {
            references.forEach((field, entity) -> REFERENCES.put(field, String.valueOf(entity)));
        }
        if (entities != null) {
            for (String entity : entities.keySet()) {
                JSONArray rows = entities.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    rows(entity).add(new DynamicObject(entity, rows.getJSONObject(i)));
                }
            }
        }
    }

    /** Stand-in only: the stored rows of an entity. */
    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, e -> new ArrayList<>());
    }

    /** Stand-in only: the entity whose row id the field holds, or null when it holds a plain value. */
    public static String reference(String entity, String field) {
        return REFERENCES.get(entity + "." + field);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity, new HashMap<>());
    }

    /** The rows that pass every filter, with all their fields. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            boolean passes = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                passes &= filter == null || filter.test(row);
            }
            if (passes) {
                found.add(row.copy());
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The first row that passes every filter, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The row with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, "", new QFilter[] {new QFilter("id", "=", pk)});
    }
}
