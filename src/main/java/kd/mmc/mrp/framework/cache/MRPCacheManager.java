package kd.mmc.mrp.framework.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * MRP运算缓存：按运算上下文在内存中保存运算数据
 */
public class MRPCacheManager {

    private static final Map<String, Map<String, String>> STORES = new ConcurrentHashMap<>();

    public static void clearCache(IMRPEnvProvider ctx) {
        STORES.remove(ctx.getMRPContextId());
    }
}
