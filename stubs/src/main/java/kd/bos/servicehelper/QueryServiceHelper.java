package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service: flat rows of the selected fields ("a.b" follows
 * references, "field alias" renames) of the entity rows that pass the filters, ordered by
 * "field [asc|desc], ...".
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, fields, filters)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                String[] parts = field.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    Object value = row.get(parts[0]);
                    values.put(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
            result.add(new DynamicObject(entity, values));
        }
        if (orderBy != null && !orderBy.isBlank()) {
            String[] keys = orderBy.split(",");
            for (int i = keys.length - 1; i >= 0; i--) {
                String[] parts = keys[i].trim().split("\\s+");
                java.util.Comparator<DynamicObject> order = java.util.Comparator.comparing(r -> r.getString(parts[0]), java.util.Comparator.nullsFirst(String::compareTo));
                result.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }
}
