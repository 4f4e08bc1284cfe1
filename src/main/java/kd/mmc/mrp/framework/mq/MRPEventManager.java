package kd.mmc.mrp.framework.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.LocalMQ;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

/**
 * 事件管理器：每次运算一个，标识与运算上下文相同；控制队列名为 mrp_control_ + 上下文标识
 */
public class MRPEventManager implements IMRPEventManager {

    public static final String CONTROL_QUEUE_PREFIX = "mrp_control_";

    private final String id;
    private final Map<String, MRPEvent> responses = new ConcurrentHashMap<>();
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
            instance = consumer.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        MRPCalcManager.registEventManager(this);
        LocalMQ.declareQueue(CONTROL_QUEUE_PREFIX + ctx.getMRPContextId(), instance);
    }

    @Override
    public synchronized void onMessage(MRPEvent event) {
        responses.put(event.getEventId(), event);
        notifyAll();
    }

    @Override
    public synchronized void markManuTerminated() {
        manuTerminated = true;
        notifyAll();
    }

    @Override
    public synchronized void markFailed(Object source, Throwable cause) {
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
        LocalMQ.deleteQueue(CONTROL_QUEUE_PREFIX + mrpContextId);
        MRPCalcManager.removeEventManager(id);
    }
}
