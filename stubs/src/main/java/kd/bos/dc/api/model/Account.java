package kd.bos.dc.api.model;

import com.alibaba.fastjson.JSONObject;

/** Stand-in for the host platform's data center (account) record, read from the seed's "accounts". */
public class Account {

    private final JSONObject values;

    public Account(JSONObject values) {
        this.values = values;
    }

    public String getAccountId() {
        return values.getString("accountId");
    }

    public String getAccountNumber() {
        return values.getString("accountNumber");
    }

    public String getAccountName() {
        return values.getString("accountName");
    }

    /** The database instance that serves the route, from the seed's "dbInstances" (route: instance), or null. */
    public DBInstance getDBInstanceByRouteKey(String routeKey) {
        JSONObject instances = values.getJSONObject("dbInstances");
        String instance = instances == null ? null : instances.getString(routeKey);
        return instance == null ? null : new DBInstance(instance);
    }

    /** Stand-in only: the tenant the data center belongs to. */
    public String getTenantCode() {
        return values.getString("tenantCode");
    }
}
