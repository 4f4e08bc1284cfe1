package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.UUID;

/**
 * MRP运算事件：控制节点与计算节点之间传递的消息
 */
public class MRPEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String eventId = UUID.randomUUID().toString();

    private String eventManagerId;

    public String getEventId() {
        return eventId;
    }

    public String getEventManagerId() {
        return eventManagerId;
    }
}
