package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * MRP运算事件：控制节点与计算节点之间传递的消息
 */
public class MRPEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String eventId = UUID.randomUUID().toString();

    private String eventManagerId;

    private String mrpContextId;

    private final Map<MultiThreadCacheKey, Object> params = new EnumMap<>(MultiThreadCacheKey.class);

    public String getEventId() {
        return eventId;
    }

    public String getEventManagerId() {
        return eventManagerId;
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
}
