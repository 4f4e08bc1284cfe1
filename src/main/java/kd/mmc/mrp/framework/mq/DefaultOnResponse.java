/*
 * Adds up the counts that reply events bring back, per key, in a ConcurrentHashMap; keys can be
 * reset between phases, and a key never reported reads as 0.
 */
package kd.mmc.mrp.framework.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 应答汇总：累加计算节点应答事件带回的统计数（REQUIRE_COUNT、SUPPLY_COUNT、DETAIL_COUNT、DEPENDENT_COUNT、保存数等）
 */
public class DefaultOnResponse {

    private final Map<String, Long> counts = new ConcurrentHashMap<>();

    public void onResponse(MRPEvent event) {
        for (Map.Entry<String, Long> count : event.getReplyCounts().entrySet()) {
            // merge adds atomically per key, so concurrent replies are not lost: {REQUIRE_COUNT:3}
            // followed by {REQUIRE_COUNT:4} gives 7. A null count makes merge throw
            // NullPointerException.
            counts.merge(count.getKey(), count.getValue(), Long::sum);
        }
    }

    public void resetStatsCount(String... keys) {
        for (String key : keys) {
            // After removal getStatsCount returns 0 for that key until new replies add to it
            // again.
            counts.remove(key);
        }
    }

    public long getStatsCount(String key) {
        return counts.getOrDefault(key, 0L);
    }
}
