/*
 * Runs MRP calculation events on a calculation node. onMessage acknowledges the queue message,
 * passes the event to resolve, and publishes the same event, now carrying any error, to the
 * control queue named by the prefix plus the event's context id. resolve clones the run's context,
 * marks the event's material as the one being resolved, and hands both to a resolver from
 * createResolver. createResolver uses the class named in the event's KEY_CUSTOM_CLASS_NAME
 * parameter, or else the default registered for the event's class.
 */
package kd.mmc.mrp.calcnode.framework.mq.consumer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.LocalMQ;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.calcnode.framework.mq.resolver.clear.MRPBillClearResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.save.MRPPlanOrderSaveResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.save.MRPReserveRelationSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent4RealTimeRpt;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPReserveRelationSaveEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 计算节点：接收运算计算队列上的事件，交给事件指定的解析器（KEY_CUSTOM_CLASS_NAME），未指定时交给事件类型的缺省解析器，
 * 在运算环境的副本（本事件的物料为正在处理的物料）上处理后，把事件作为应答发到该运算的控制队列
 */
public class MRPCalcNodeConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(MRPCalcNodeConsumer.class);

    /** 事件类型的缺省解析器 */
    private static final Map<Class<? extends MRPEvent>, Class<? extends IEventResolver>> DEFAULT_RESOLVERS = new HashMap<>();

    static {
        DEFAULT_RESOLVERS.put(MRPPlanOrderClearEvent.class, MRPBillClearResolver.class);
        DEFAULT_RESOLVERS.put(MRPCollaboratePlanBillClearEvent.class, MRPBillClearResolver.class);
        DEFAULT_RESOLVERS.put(MRPDataBalanceEvent.class, MRPDataBalanceResolver.class);
        DEFAULT_RESOLVERS.put(MRPDataBalanceNewEvent.class, MRPDataBalanceResolver.class);
        DEFAULT_RESOLVERS.put(MRPDataBalanceEvent4RealTimeRpt.class, MRPDataBalanceResolver.class);
        DEFAULT_RESOLVERS.put(MRPPlanOrderSaveEvent.class, MRPPlanOrderSaveResolver.class);
        DEFAULT_RESOLVERS.put(MRPReserveRelationSaveEvent.class, MRPReserveRelationSaveResolver.class);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
        // Acknowledged before processing; the outcome, errors included, reaches the controller
        // only through the published reply.
        acker.ack(messageId);
        MRPEvent event = resolve((MRPEvent) message);
        // resolve returns the event even when the resolver failed, so a reply is published for
        // failures too.
        LocalMQ.publish(MRPEventManager.CONTROL_QUEUE_PREFIX + event.getMrpContextId(), event);
    }

    /**
     * 在事件所属运算的环境上处理事件；处理失败时把原因记在事件上。返回作为应答的事件
     */
    public static MRPEvent resolve(MRPEvent event) {
        try {
            KDCloudMRPEnv ctx = (KDCloudMRPEnv) MRPUtil.clone(MRPCalcManager.getContext(event.getMrpContextId()));
            Object materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);
            // A missing material parameter sets null rather than the text "null".
            ctx.setCurrentResolveMaterial(materialId == null ? null : materialId.toString());
            createResolver(event).execute(event, ctx);
        } catch (Throwable e) {
            logger.error("MRPCalcNodeConsumer: event " + event.getEventId() + " failed", e);
            event.setError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return event;
    }

    private static IEventResolver createResolver(MRPEvent event) throws ReflectiveOperationException {
        Object className = event.getParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME);
        // A named class takes precedence over the default. Class.forName throws for an unknown
        // name, and resolve records that as the event's error.
        Class<?> type = className != null ? Class.forName(className.toString()) : DEFAULT_RESOLVERS.get(event.getClass());
        if (type == null) {
            throw new IllegalStateException("no resolver for " + event.getClass().getName());
        }
        // A resolver needs a public no-argument constructor; a new instance is made for each
        // event.
        return (IEventResolver) type.getConstructor().newInstance();
    }
}
