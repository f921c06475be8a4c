package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/** Stand-in for the host platform's application caches, kept in memory and filled from the seed's "appCache". */
public class AppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new HashMap<>();

    /** Stand-in only: replaces all regions with the seed's. */
    public static void load(JSONObject regions) {
        REGIONS.clear();
        if (regions != null) {
            for (String region : regions.keySet()) {
                REGIONS.put(region, new HashMap<>(regions.getJSONObject(region)));
            }
        }
    }

    public static IAppCache get(String region) {
        Map<String, Object> values = REGIONS.computeIfAbsent(region, r -> new HashMap<>());
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
