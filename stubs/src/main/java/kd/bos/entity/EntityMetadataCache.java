package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's entity metadata cache, filled from the seed's "entityMetadata"
 * (entity number: its type, see {@link MainEntityType}, and its "operations", each a map with
 * key, type, plugins and validations as the metadata holds them).
 */
public class EntityMetadataCache {

    private static final Map<String, JSONObject> ENTITIES = new HashMap<>();

    /** Stand-in only: replaces the metadata with the seed's. */
    public static void load(JSONObject metadata) {
        ENTITIES.clear();
        if (metadata != null) {
            metadata.forEach((number, entity) -> ENTITIES.put(number, (JSONObject) entity));
        }
    }

    private static JSONObject metadata(String number) {
        JSONObject entity = ENTITIES.get(number);
        if (entity == null) {
            throw new KDException("no metadata of entity " + number);
        }
        return entity;
    }

    public static MainEntityType getDataEntityType(String number) {
        return new MainEntityType(number, metadata(number));
    }

    /** The entity's operations, as lists and maps. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        Object operations = plain(metadata(number).getJSONArray("operations"));
        return operations == null ? new ArrayList<>() : (List<Map<String, Object>>) operations;
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }
}
