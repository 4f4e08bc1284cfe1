/*
 * Watches a running MRP calculation for a manual stop. startMasterCheckThread starts a daemon
 * thread that wakes every second, looks up the context by ctxId and reads the calculation log's
 * status. On a manual stop it calls manuTerminated once and ends. setMasterTerminated makes the
 * loop exit after its current sleep, and stopMasterWorker interrupts it at once.
 */
package kd.mmc.mrp.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 运算状态管理：主节点检查线程定期查看运算日志，用户把运算状态置为手工终止时回调manuTerminated
 */
public class MRPCalcStateManager {

    private static final long CHECK_INTERVAL_MILLIS = 1000L;

    private final String ctxId;
    private final CallBack callBack;
    /**
     * Volatile because the caller's thread writes it and the check thread reads it.
     */
    private volatile boolean masterTerminated;
    private Thread checkThread;

    public MRPCalcStateManager(String ctxId, CallBack callBack) {
        this.ctxId = ctxId;
        this.callBack = callBack;
    }

    public void startMasterCheckThread() {
        checkThread = new Thread(this::checkMaster, "mrp-master-check-" + ctxId);
        checkThread.setDaemon(true);
        checkThread.start();
    }

    private void checkMaster() {
        try {
            while (!masterTerminated) {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
                IMRPEnvProvider ctx = MRPCalcManager.getContext(ctxId);
                // A null context just waits for the next round. The flag is checked again after
                // the sleep, so a run that has already finished is not reported as stopped.
                if (ctx != null && !masterTerminated && isManuStopped(ctx)) {
                    callBack.manuTerminated();
                    return;
                }
            }
        } catch (InterruptedException e) {
            // Reached when stopMasterWorker interrupts the sleep; the interrupt flag is restored
            // and the thread ends.
            Thread.currentThread().interrupt();
        }
    }

    private boolean isManuStopped(IMRPEnvProvider ctx) {
        DynamicObject runLog = QueryServiceHelper.queryOne("mrp_caculate_log", "calculatestatus",
                new QFilter[] { new QFilter("id", "=", ctx.getRunLog().getPkValue()) });
        return runLog != null && MRPExecuteStatus.MANU_STOP.getValue().equals(runLog.getString("calculatestatus"));
    }

    /** 计算节点异常终止时的异常：计算在本节点内进行，没有单独的计算节点，因此为空 */
    public Throwable getTerminatedException() {
        return null;
    }

    public void setMasterTerminated() {
        masterTerminated = true;
    }

    public void stopMasterWorker() {
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
    }

    public static void doFullGC() {
        System.gc();
    }

    public interface CallBack {

        void masterLost();

        void masterTerminated();

        void workerTerminated();

        void manuTerminated();
    }
}
