package kd.bos.openapi.base.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's data row helper of the open API. */
public class DynamicObjectUtil {

    /** The row's fields by key; a referenced row is given by its id. */
    public static Map<String, Object> serializeToMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.getValues().forEach((key, value) -> map.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        return map;
    }
}
