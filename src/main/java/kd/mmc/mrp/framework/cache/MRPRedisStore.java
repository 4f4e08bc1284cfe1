/*
 * Cache for one run, made of two ConcurrentHashMaps: string values by key, and named maps of
 * objects that are created on the first write to each name. The plain get and put are
 * package-private, while the named-map methods are public.
 */
package kd.mmc.mrp.framework.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一次运算的缓存存储：键值数据与按名称分组的映射数据，保存在内存中
 */
public class MRPRedisStore {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> maps = new ConcurrentHashMap<>();

    String get(String key) {
        return values.get(key);
    }

    void put(String key, String value) {
        values.put(key, value);
    }

    Map<String, Object> map(String mapName) {
        // Only writes go through here and create the named map; mapGet, mapRemove and mapGetAll
        // never create one.
        return maps.computeIfAbsent(mapName, k -> new ConcurrentHashMap<>());
    }

    public void mapPut(String mapName, String key, Object value) {
        map(mapName).put(key, value);
    }

    /** 映射中的数值累加 */
    public void mapIncrement(String mapName, String key, int delta) {
        // The first call stores delta unchanged, and each later call adds to it: 3 then 2 give 5.
        // The stored value must be an Integer, or the cast throws ClassCastException; merge is
        // atomic per key.
        map(mapName).merge(key, delta, (a, b) -> (Integer) a + (Integer) b);
    }

    public Object mapGet(String mapName, String key) {
        Map<String, Object> map = maps.get(mapName);
        // An absent map and an absent key both give null, so a caller cannot tell them apart.
        return map == null ? null : map.get(key);
    }

    public void mapRemove(String mapName, String key) {
        Map<String, Object> map = maps.get(mapName);
        if (map != null) {
            map.remove(key);
        }
    }

    /** 映射的副本，无数据时为空映射 */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> mapGetAll(String mapName) {
        Map<String, Object> map = maps.get(mapName);
        // Returns a new HashMap, so writes to it do not reach the store, although the values are
        // the same objects. V is not checked, so a wrong V fails only when a value is used.
        return map == null ? new HashMap<>() : new HashMap<>((Map<String, V>) (Map<String, ?>) map);
    }
}
