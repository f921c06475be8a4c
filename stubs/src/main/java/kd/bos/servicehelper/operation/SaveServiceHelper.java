package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform's save service: stores rows by id, giving new rows the next id. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            List<DynamicObject> rows = BusinessDataServiceHelper.rows(object.getEntityName());
            if (object.get("id") == null) {
                long next = 1;
                for (DynamicObject row : rows) {
                    next = Math.max(next, Long.parseLong(String.valueOf(row.get("id"))) + 1);
                }
                object.set("id", next);
            }
            rows.removeIf(row -> String.valueOf(row.get("id")).equals(String.valueOf(object.get("id"))));
            rows.add(object.copy());
        }
        return objects;
    }
}
