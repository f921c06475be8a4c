package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Stand-in for the host platform's data row: the values of one entity's fields by key. */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new LinkedHashMap<>(values);
    }

    /** Stand-in only: the entity the row belongs to. */
    public String getEntityName() {
        return entityName;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /** Stand-in only: an unlinked copy of the row. */
    public DynamicObject copy() {
        return new DynamicObject(entityName, values);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}
