/*
 * Messaging for the control side of one MRP run. A consumer class is registered for the run's
 * control queue, calculation events go out through publishCalcEvent, and replies come back through
 * onMessage. markFailed and markManuTerminated record how a run ended, and destroyMRPControllerMQ
 * takes the run's context id.
 */
package kd.mmc.mrp.framework.mq;

import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 一次运算的事件管理器：注册控制节点队列，向计算节点发布事件并等待应答，接收计算节点的应答事件，记录运算的终止状态
 */
public interface IMRPEventManager {

    void registControlQueue(IMRPEnvProvider ctx, Class<? extends MessageConsumer> consumer);

    /**
     * 登记事件待应答，发布到本次运算的计算队列（不经消息队列时在当前线程处理）
     */
    void publishCalcEvent(MRPEvent event);

    /**
     * 等待已发布的事件全部应答；计算失败或运算终止时抛出异常
     */
    void wait4Response();

    void onMessage(MRPEvent event);

    /**
     * 应答汇总（DefaultOnResponse）
     */
    Object getOnResponse();

    void markManuTerminated();

    /**
     * Keeps the source that failed together with the throwable behind the failure.
     */
    void markFailed(Object source, Throwable cause);

    void destroyMRPControllerMQ(String mrpContextId);
}
