package kd.mmc.mrp.framework.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * MRP运算缓存：按运算上下文在内存中保存运算数据
 */
public class MRPCacheManager {

    private static final Map<String, Map<String, String>> STORES = new ConcurrentHashMap<>();

    private static final MRPCacheManager INST = new MRPCacheManager();

    public static MRPCacheManager getInst() {
        return INST;
    }

    /**
     * 运算缓存中key的数据；没有时为空
     */
    public String getData(IMRPEnvProvider ctx, String key) {
        Map<String, String> store = STORES.get(ctx.getMRPContextId());
        return store == null ? null : store.get(key);
    }

    public static void clearCache(IMRPEnvProvider ctx) {
        STORES.remove(ctx.getMRPContextId());
    }
}
