/*
 * Removes stale MRP control queues on the master node only.
 */
package kd.mmc.mrp.framework.mq.rabbit;

import java.util.Date;
import java.util.Map;

import kd.bos.mq.LocalMQ;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

/**
 * MRP运算的消息队列环境
 */
public class RabbitMQEnvProvider {

    /**
     * 删除已没有运算在使用、且声明时间早于dayNumSpan天前的控制队列；只由主节点清理
     */
    public void clearUnRelatedQueues(int dayNumSpan, boolean isMaster) {
        // Non-master nodes return at once, so only one node deletes queues.
        if (!isMaster) {
            return;
        }
        // Computed in long arithmetic so large spans do not overflow int: dayNumSpan 3 gives
        // 259,200,000 ms before now.
        long deadline = System.currentTimeMillis() - dayNumSpan * 24L * 60L * 60L * 1000L;
        for (Map.Entry<String, Date> queue : LocalMQ.getQueues().entrySet()) {
            String name = queue.getKey();
            // Only control queues declared before the deadline are considered; calc queues are
            // never examined here.
            if (!name.startsWith(MRPEventManager.CONTROL_QUEUE_PREFIX) || queue.getValue().getTime() >= deadline) {
                continue;
            }
            // The suffix after the prefix is the manager id, for example mrp_control_abc gives
            // abc. A queue is deleted only when no event manager on this node is registered under
            // that id.
            if (MRPCalcManager.getEventManager(name.substring(MRPEventManager.CONTROL_QUEUE_PREFIX.length())) == null) {
                LocalMQ.deleteQueue(name);
            }
        }
    }
}
