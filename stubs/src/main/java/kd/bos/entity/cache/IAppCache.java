package kd.bos.entity.cache;

/** Stand-in for the host platform's application cache: values by key within one cache region. */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
