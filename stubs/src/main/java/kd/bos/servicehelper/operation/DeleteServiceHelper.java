package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform's delete service: removes the rows that pass every filter. */
public class DeleteServiceHelper {

    /** @return the number of rows deleted */
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = BusinessDataServiceHelper.rows(entity);
        int before = rows.size();
        rows.removeIf(row -> {
            for (QFilter filter : filters) {
                if (!filter.test(row)) {
                    return false;
                }
            }
            return true;
        });
        return before - rows.size();
    }
}
