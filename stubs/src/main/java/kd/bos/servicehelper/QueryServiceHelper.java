package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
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
        // The entity's rows are ordered before the fields are picked, so the order may name any field.
        List<DynamicObject> ordered = new ArrayList<>(List.of(BusinessDataServiceHelper.load(entity, fields, filters)));
        if (orderBy != null && !orderBy.isBlank()) {
            String[] keys = orderBy.split(",");
            for (int i = keys.length - 1; i >= 0; i--) {
                String[] parts = keys[i].trim().split("\\s+");
                java.util.Comparator<DynamicObject> order = java.util.Comparator.comparing(r -> r.getString(parts[0]), java.util.Comparator.nullsFirst(String::compareTo));
                ordered.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
            }
        }
        for (DynamicObject row : ordered) {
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
        return result;
    }

    /** The query's rows as a data set whose fields are the selected ones, by their alias where one is given. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Field> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new Field(parts[parts.length - 1], DataType.AnyType));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, fields, filters, orderBy)) {
            rows.add(columns.stream().map(column -> row.getValues().get(column.getName())).toArray());
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(columns.toArray(new Field[0])));
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
