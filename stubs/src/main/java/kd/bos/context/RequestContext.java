package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host platform's request context: the signed-in user, tenant and data center of
 * the current request, filled from the seed's "context" section.
 */
public class RequestContext {

    private static RequestContext current;

    private final JSONObject values;

    private RequestContext(JSONObject values) {
        this.values = values;
    }

    /** Stand-in only: makes the seed's context the current one (null: no request). */
    public static void load(JSONObject context) {
        current = context == null ? null : new RequestContext(context);
    }

    public static RequestContext get() {
        return current;
    }

    public String getAccountId() {
        return values.getString("accountId");
    }

    public String getTenantCode() {
        return values.getString("tenantCode");
    }

    public String getTenantId() {
        return values.getString("tenantId");
    }

    public long getCurrUserId() {
        return values.getLongValue("userId");
    }

    public String getUserName() {
        return values.getString("userName");
    }

    public String getClientUrl() {
        return values.getString("clientUrl");
    }
}
