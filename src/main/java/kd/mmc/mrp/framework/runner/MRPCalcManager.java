/*
 * Keeps static, per-JVM registries of the calculations running on this node. Contexts and runners
 * are keyed by context id, and event managers by manager id. AbstractMRPRunner adds and removes
 * contexts around its mutex. MRPEventManager registers itself when its queues are declared and
 * removes itself when they are deleted. RabbitMQEnvProvider uses getEventManager to check whether
 * a control queue still has an owner.
 */
package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.IMRPEventManager;

/**
 * 本节点上正在进行的运算：运算上下文、运行器与事件管理器，按上下文标识登记
 */
public class MRPCalcManager {

    /**
     * ConcurrentHashMap lets consumers read while the control thread registers; putting an
     * existing id replaces the earlier entry.
     */
    private static final Map<String, IMRPEnvProvider> CONTEXTS = new ConcurrentHashMap<>();
    private static final Map<String, AbstractMRPRunner> RUNNERS = new ConcurrentHashMap<>();
    private static final Map<String, IMRPEventManager> EVENT_MANAGERS = new ConcurrentHashMap<>();

    public static void setContext(IMRPEnvProvider ctx) {
        CONTEXTS.put(ctx.getMRPContextId(), ctx);
    }

    public static IMRPEnvProvider getContext(String ctxId) {
        return CONTEXTS.get(ctxId);
    }

    public static void removeContext(String ctxId) {
        CONTEXTS.remove(ctxId);
    }

    public static void registRunner(String ctxId, AbstractMRPRunner runner) {
        RUNNERS.put(ctxId, runner);
    }

    public static void destroyRunner(String ctxId) {
        RUNNERS.remove(ctxId);
    }

    public static void registEventManager(MRPEventManager eventManager) {
        EVENT_MANAGERS.put(eventManager.getId(), eventManager);
    }

    public static void removeEventManager(String eventManagerId) {
        EVENT_MANAGERS.remove(eventManagerId);
    }

    public static IMRPEventManager getEventManager(String eventManagerId) {
        // A null id returns null directly, because ConcurrentHashMap.get throws
        // NullPointerException on a null key.
        return eventManagerId == null ? null : EVENT_MANAGERS.get(eventManagerId);
    }
}
