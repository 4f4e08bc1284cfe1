/*
 * Runs one calculation under a data mutex on its plan, so the same plan cannot be calculated twice
 * at once. run stores the context, acquires the mutex, registers the context with MRPCalcManager,
 * and then lets the subclass build and execute its steps. Only a thrown RuntimeException or Error
 * releases the mutex inside run. After a normal return, the mutex and the registered context stay
 * in place until releaseMutex is called.
 */
package kd.mmc.mrp.framework.runner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import kd.bos.mutex.impl.MutexFactory;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.integrate.entity.RunLogModel;

/**
 * 运行器：申请方案的互斥锁，准备运算步骤并执行；同一方案同时只能有一次运算
 */
public abstract class AbstractMRPRunner {

    private static final String MUTEX_GROUP = "mmc.mrp";
    private static final String MUTEX_OPERATION = "edit";

    protected IMRPEnvProvider ctx;

    public void run(IMRPEnvProvider ctx) {
        this.ctx = ctx;
        requireMutex();
        try {
            calc(prepareCalcSteps());
        } catch (RuntimeException | Error e) {
            releaseMutex();
            throw e;
        }
    }

    protected abstract List<IMRPStep> prepareCalcSteps();

    protected abstract void calc(List<IMRPStep> steps);

    public abstract void initMRPControllerMQ();

    protected void requireMutex() {
        String planEntity = ctx.getService(RunLogModel.class).getPlanEntity();
        // The mutex key is the plan id within group mmc.mrp and the plan's entity; if the lock
        // cannot be obtained, the call fails with the run log number in the error.
        if (!MutexFactory.createDataMutex().require(ctx.getPlanId(), MUTEX_GROUP, planEntity, MUTEX_OPERATION, true)) {
            throw new MRPBizException(Errors.getFailedRequestMutex(), ctx.getRunLogNumber());
        }
        // The context is registered only after the mutex is obtained, so a failed acquire leaves
        // MRPCalcManager unchanged.
        MRPCalcManager.setContext(ctx);
    }

    public void releaseMutex() {
        // Undoes requireMutex in reverse order: the context first, then the lock on the plan id
        // and entity.
        MRPCalcManager.removeContext(ctx.getMRPContextId());
        clearMutexByPlanId(ctx.getPlanId(), ctx.getService(RunLogModel.class).getPlanEntity());
    }

    public static void clearMutexByPlanId(String planId, String entityName) {
        // Static, so a lock can be cleared by plan id and entity without a runner instance; the
        // release uses operation edit.
        MutexFactory.createDataMutex().release(planId, entityName, MUTEX_OPERATION);
    }

    /** 本节点的IP */
    public static String getIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Falls back to the loopback address when the local host cannot be resolved.
            return "127.0.0.1";
        }
    }
}
