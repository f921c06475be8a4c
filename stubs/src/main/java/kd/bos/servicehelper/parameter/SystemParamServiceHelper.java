package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/** Stand-in for the host platform's system parameter store, kept in memory and filled from the seed's "sysParams". */
public class SystemParamServiceHelper {

    private static final Map<String, String> PARAMS = new HashMap<>();

    /** Stand-in only: replaces all parameters with the seed's. */
    public static void load(JSONObject params) {
        PARAMS.clear();
        if (params != null) {
            params.forEach((key, value) -> PARAMS.put(key, String.valueOf(value)));
        }
    }

    public static String getParameter(String key) {
        return PARAMS.get(key);
    }

    public static void setParameter(String key, String value) {
        PARAMS.put(key, value);
    }
}
