package kd.mmc.mrp.framework.mq;

import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 一次运算的事件管理器：注册控制节点队列，接收计算节点的应答事件，记录运算的终止状态
 */
public interface IMRPEventManager {

    void registControlQueue(IMRPEnvProvider ctx, Class<? extends MessageConsumer> consumer);

    void onMessage(MRPEvent event);

    void markManuTerminated();

    void markFailed(Object source, Throwable cause);

    void destroyMRPControllerMQ(String mrpContextId);
}
