package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the host platform's ORM: queries read the same in-memory rows as the query service. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }
}
