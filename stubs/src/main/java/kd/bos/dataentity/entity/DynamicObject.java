package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the host platform's data row: the values of one entity's fields by key. A dotted
 * key ("bizcloud.number") follows referenced rows; a field that the seed declares as a reference
 * holds the referenced row's id and reads as that row.
 */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new LinkedHashMap<>();
        values.forEach((key, value) -> this.values.put(key, wrap(entityName + "." + key, value)));
    }

    private static Object wrap(String entity, Object value) {
        if (value instanceof JSONObject) {
            return new DynamicObject(entity, (JSONObject) value);
        }
        if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (int i = 0; i < ((JSONArray) value).size(); i++) {
                rows.add(new DynamicObject(entity, ((JSONArray) value).getJSONObject(i)));
            }
            return rows;
        }
        return value;
    }

    /** Stand-in only: the entity the row belongs to. */
    public String getEntityName() {
        return entityName;
    }

    /** Stand-in only: the fields the row holds. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        // A key the row does not hold gives null in this stub, whereas the platform's row throws
        // for a name its entity type lacks.
        Object value = values.get(key);
        if (value != null && !(value instanceof DynamicObject)) {
            String target = BusinessDataServiceHelper.reference(entityName, key);
            if (target != null) {
                return BusinessDataServiceHelper.loadSingle(value, target);
            }
        }
        return value;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The value as text; a date as "yyyy-MM-dd HH:mm:ss". */
    public String getString(String key) {
        Object value = get(key);
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String key) {
        Object value = get(key);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return value instanceof Number ? new Date(((Number) value).longValue()) : JSON.parseObject(JSON.toJSONString(value), Date.class);
    }

    /** Stand-in only: an unlinked copy of the row. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName, new LinkedHashMap<>());
        values.forEach((key, value) -> copy.values.put(key, value instanceof DynamicObject ? ((DynamicObject) value).copy() : value));
        return copy;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}
