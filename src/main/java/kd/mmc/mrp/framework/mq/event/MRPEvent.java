/*
 * Message passed between the control node and calc nodes, and sent back as the reply. It carries a
 * unique event id, the manager and context ids, and typed parameters. On the reply it also carries
 * summed statistic counts and an error text.
 */
package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * MRP运算事件：控制节点与计算节点之间传递的消息。
 * 控制节点发布时记下事件管理器标识；计算节点处理后把同一事件作为应答发回，带上统计数与错误信息。
 */
public class MRPEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated once per instance and kept through serialization, so a reply can be matched to the
     * pending id the manager recorded.
     */
    private final String eventId = UUID.randomUUID().toString();

    private String eventManagerId;

    private String mrpContextId;

    /**
     * EnumMap keyed by cache key; when the event is serialized, its values must be serializable as
     * well.
     */
    private final Map<MultiThreadCacheKey, Object> params = new EnumMap<>(MultiThreadCacheKey.class);

    private final Map<String, Long> replyCounts = new HashMap<>();

    private String error;

    /**
     * transient, so a serialized copy arrives without a recorder.
     */
    private transient IMRPExecuteLogRecorder recorder;

    private int subStepIdx;

    public String getEventId() {
        return eventId;
    }

    public String getEventManagerId() {
        return eventManagerId;
    }

    public void setEventManagerId(String eventManagerId) {
        this.eventManagerId = eventManagerId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }

    public void setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    public Object getParam(MultiThreadCacheKey key) {
        return params.get(key);
    }

    public void setParam(MultiThreadCacheKey key, Object value) {
        params.put(key, value);
    }

    /**
     * 应答：累加一项统计数（如 REQUIRE_COUNT），控制节点汇总到 DefaultOnResponse
     */
    public void addReplyCount(String key, long count) {
        // Counts for the same key are summed: adding REQUIRE_COUNT 3 and then 4 gives 7.
        replyCounts.merge(key, count, Long::sum);
    }

    public Map<String, Long> getReplyCounts() {
        return replyCounts;
    }

    /**
     * 应答：处理失败的原因；为空表示处理成功
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** 发出事件的步骤的日志记录器及子步骤 */
    public void setRecorder(IMRPExecuteLogRecorder recorder) {
        this.recorder = recorder;
    }

    public void setSubStepIdx(int subStepIdx) {
        this.subStepIdx = subStepIdx;
    }
}
