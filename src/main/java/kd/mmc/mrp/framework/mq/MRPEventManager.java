/*
 * Tracks one calculation's outstanding calc-node events and blocks the control thread until they
 * are answered. publishCalcEvent stamps each event with this manager's id and records its event id
 * as pending. It then either publishes the event to the calc queue or resolves it inline.
 * onMessage removes the reply's id, feeds the reply to the shared DefaultOnResponse and records
 * any error as a failure. wait4Response waits on this object's monitor, which onMessage,
 * markFailed and markManuTerminated all notify.
 */
package kd.mmc.mrp.framework.mq;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.mq.LocalMQ;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 事件管理器：每次运算一个，标识与运算上下文相同；控制队列名为 mrp_control_ + 上下文标识，
 * 计算队列名为 mrp_calc_ + 上下文标识。发布的事件在应答前处于待应答状态。
 */
public class MRPEventManager implements IMRPEventManager {

    /**
     * Queue names are a prefix plus the context id; RabbitMQEnvProvider strips
     * CONTROL_QUEUE_PREFIX to find the manager that owns a control queue.
     */
    public static final String CONTROL_QUEUE_PREFIX = "mrp_control_";
    public static final String CALC_QUEUE_PREFIX = "mrp_calc_";

    private final String id;
    /**
     * Event ids published and not yet answered; guarded by this object's monitor.
     */
    private final Set<String> pendings = new HashSet<>();
    private final DefaultOnResponse onResponse = new DefaultOnResponse();
    /**
     * volatile so isManuTerminated and getFailure see the latest value without taking the lock.
     */
    private volatile boolean manuTerminated;
    private volatile Throwable failure;

    public MRPEventManager(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public void registControlQueue(IMRPEnvProvider ctx, Class<? extends MessageConsumer> consumer) {
        MessageConsumer instance;
        try {
            // The consumer class needs a public no-arg constructor; a reflection failure aborts
            // before the manager is registered or any queue is declared.
            instance = consumer.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MRPCalcManager.registEventManager(this);
        LocalMQ.declareQueue(CONTROL_QUEUE_PREFIX + ctx.getMRPContextId(), instance);
        LocalMQ.declareQueue(CALC_QUEUE_PREFIX + ctx.getMRPContextId(), new MRPCalcNodeConsumer());
    }

    @Override
    public void publishCalcEvent(MRPEvent event) {
        event.setEventManagerId(id);
        // The id is recorded before dispatch because in the inline path onMessage runs on this
        // same thread before publishCalcEvent returns. If the add came after it, the removal would
        // happen first and the id would stay pending, leaving wait4Response blocked.
        synchronized (this) {
            pendings.add(event.getEventId());
        }
        if (MRPUtil.isByMQ()) {
            // The calc queue is named from this manager's id, so it reaches the queue declared in
            // registControlQueue only when the id equals the context id.
            LocalMQ.publish(CALC_QUEUE_PREFIX + id, event);
        } else {
            onMessage(MRPCalcNodeConsumer.resolve(event));
        }
    }

    @Override
    public synchronized void wait4Response() {
        // The loop re-checks after every wakeup, including spurious ones, and ends when nothing is
        // pending, a failure is recorded or the run was stopped by hand.
        while (!pendings.isEmpty() && failure == null && !manuTerminated) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        // A failure wins over manual termination when both are set. RuntimeExceptions are rethrown
        // as they are; other throwables are wrapped with error code mrp.calcFailed and their
        // message, which becomes the text null when absent.
        if (failure != null) {
            throw failure instanceof RuntimeException ? (RuntimeException) failure
                    : new MRPBizException(failure, new ErrorCode("mrp.calcFailed", String.valueOf(failure.getMessage())));
        }
        if (manuTerminated) {
            throw new MRPManuStopException(ResManager.loadKDString("运算已被手工终止。", "MRPEventManager_0", "mmc-mrp-framework"));
        }
    }

    /**
     * 计算节点的应答：事件不再待应答，统计数计入应答汇总；应答带错误时运算失败
     */
    @Override
    public synchronized void onMessage(MRPEvent event) {
        // Removing an unknown or already-answered id changes nothing, but the reply is still
        // passed to onResponse.
        pendings.remove(event.getEventId());
        onResponse.onResponse(event);
        if (event.getError() != null) {
            // markFailed re-enters this monitor, which Java's reentrant locks allow; the event
            // itself is passed as the source.
            markFailed(event, new MRPBizException(new ErrorCode("mrp.calcFailed", event.getError())));
        }
        notifyAll();
    }

    @Override
    public DefaultOnResponse getOnResponse() {
        return onResponse;
    }

    @Override
    public synchronized void markManuTerminated() {
        manuTerminated = true;
        notifyAll();
    }

    @Override
    public synchronized void markFailed(Object source, Throwable cause) {
        // A null cause is replaced by an IllegalStateException naming the source; a later call
        // overwrites an earlier failure.
        failure = cause != null ? cause : new IllegalStateException("mrp worker failed: " + source);
        notifyAll();
    }

    public boolean isManuTerminated() {
        return manuTerminated;
    }

    public Throwable getFailure() {
        return failure;
    }

    @Override
    public void destroyMRPControllerMQ(String mrpContextId) {
        // Both queues are deleted by the given context id, while the manager is removed under its
        // own id.
        LocalMQ.deleteQueue(CONTROL_QUEUE_PREFIX + mrpContextId);
        LocalMQ.deleteQueue(CALC_QUEUE_PREFIX + mrpContextId);
        MRPCalcManager.removeEventManager(id);
    }
}
