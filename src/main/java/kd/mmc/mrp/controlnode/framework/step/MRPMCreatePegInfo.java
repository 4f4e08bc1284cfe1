/*
 * Builds the execution-result (peg info) data for the current run log by running
 * MRPCreatePegInfoJob on a pooled thread, and blocks the step until that job ends. While waiting
 * it polls every three seconds and writes a rotating progress text to the step log. The worker and
 * the polling loop share isRunning, isSuccess, errorMsg and stackTrace, and lock serialises error
 * recording against the poll check. On success the job's returned count becomes dataAmount; on
 * failure the recorded message and stack trace go to the step log.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Date;
import java.util.Locale;

import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.mmc.mrp.algox.job.MRPCreatePegInfoJob;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * 生成执行结果表
 */
public class MRPMCreatePegInfo extends AbstractMRPStep {
    private static final Log logger = LogFactory.getLog(MRPMCreatePegInfo.class);
    /**
     * The field is volatile so the polling thread sees the worker clearing it.
     */
    private volatile boolean isRunning = false;
    private boolean isSuccess = false;
    /**
     * A new lock is created on each execution, and updateErrorStepLog synchronises on it.
     */
    private Object lock;
    private String errorMsg = "";
    private String stackTrace = "";

    public MRPMCreatePegInfo(IMRPEnvProvider ctx) {
        super(ctx);
    }

    protected void innerExecute() {
        String runLogNumber = ctx.getRunLogNumber();
        final Date planDate = ctx.getPlanDate();
        final MRPCreatePegInfoJob job = new MRPCreatePegInfoJob(planDate);
        // The shared state is reset before the task is submitted, so a repeated execution does not
        // reuse earlier results, and lock is set before the worker can need it.
        isRunning = true;
        isSuccess = false;
        lock = new Object();
        errorMsg = "";
        stackTrace = "";

        ThreadPools.executeOnceIncludeRequestContext("mrp-peginfo-create-task", new Runnable() {
            public void run() {
                logger.warn(String.format("mrprunner-create-peginfo-datas-start: %s, %s, %s", ctx.getMRPContextId(), runLogNumber, new Date().toLocaleString()));
                try {
                    // The job's return value becomes the step's data amount.
                    dataAmount = job.execute(ctx.getMRPContextId(), runLogNumber);
                    isSuccess = true;
                } catch (CommitTimeoutException e) {
                    updateErrorStepLog(e, "commit algox task timeout");
                } catch (RunningTimeoutException e) {
                    updateErrorStepLog(e, "running algox task timeout");
                } catch (Throwable e) {
                    updateErrorStepLog(e, "algox task executed failed");
                } finally {
                    isRunning = false;
                }
            }

        }, "mrp");

        long cnt = 0L;

        // The loop is a do-while, so the step sleeps at least three seconds even if the job
        // finishes at once.
        do {
            try {
                Thread.sleep(3000L);
                String progress = "...";
                // The dots cycle with cnt: 0 gives "...", 1 gives "......", 2 gives ".........",
                // then the pattern repeats.
                if (cnt % 3L == 1L) {
                    progress = "......";
                } else if (cnt % 3L == 2L) {
                    progress = ".........";
                }

                synchronized (lock) {
                    // The flag is checked under the lock, so once an error has been recorded no
                    // further progress line is written.
                    if (!isRunning) {
                        break;
                    }
                    cnt++;
                    logger.warn(String.format("mrprunner-create-peginfo-datas-waiting: %s, %s, %s", ctx.getMRPContextId(), runLogNumber, new Date().toLocaleString()));
                    lr.updateStepLog("entrydetailmsg", "calc peginfo datas" + progress);
                    lr.saveStepLog(false);
                }
            } catch (InterruptedException e) {
                logger.error(e);
            }
        } while (isRunning);

        // When the job did not succeed and no error message was recorded, nothing more is written.
        if (isSuccess) {
            logger.warn(String.format("mrprunner-create-peginfo-datas-end: %s, %s, %s, %s", ctx.getMRPContextId(), runLogNumber, new Date().toLocaleString(), dataAmount));
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("执行结果表创建成功。", "MRPMCreatePegInfo_0", "mmc-mrp-mservice-controlnode"));
            lr.saveStepLog(false);
        } else if (StringUtils.isNotBlank(errorMsg)) {
            lr.updateStepLog("entrydetailmsg", errorMsg);
            lr.updateStepLog("entrydetailmsg_tag", stackTrace);
            lr.saveStepLog(false);
        }
    }

    /**
     * This records the message and stack trace and stops the wait, all under the lock used by the
     * poll loop.
     */
    private void updateErrorStepLog(Throwable e, String msg) {
        synchronized (lock) {
            logger.error(e);
            errorMsg = String.format("%s: %s", msg, e.getMessage());
            stackTrace = ExceptionUtil.getStackTrace(e);
            isRunning = false;
        }
    }

    public String getStepDesc(Locale locale) {
        return Tips.getCreatePeginfo();
    }

    public String getAssociateForm() {
        return "mrp_peginfo";
    }
}
