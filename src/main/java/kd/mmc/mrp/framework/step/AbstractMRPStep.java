/*
 * Wraps each calculation step so its work is bracketed by an entry in the run log. createStepLog
 * stores the step index and opens a log entry named by the node name or the step description.
 * execute then runs innerExecute, times it, and ends the entry with dataAmount, the elapsed
 * minutes and a result status. Subclasses set dataAmount and can use createEvent and calc to send
 * work to calc nodes through the context.
 */
package kd.mmc.mrp.framework.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * 运算步骤基类：在运算日志中登记步骤分录，执行innerExecute并记录处理数据量、耗时与结果
 */
public abstract class AbstractMRPStep implements IMRPStep {

    protected IMRPEnvProvider ctx;
    protected IMRPExecuteLogRecorder lr;
    protected int stepIdx;
    /**
     * Set by subclasses during innerExecute and written to the log as the processed data amount.
     */
    protected int dataAmount;
    private String nodeName;

    protected AbstractMRPStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
        // Each step asks the context for a recorder when it is constructed.
        this.lr = ctx.createLogRecorder();
    }

    protected abstract void innerExecute();

    public abstract String getStepDesc(Locale locale);

    @Override
    public void setStepDescByNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public void createStepLog(int stepIdx, int percent) {
        this.stepIdx = stepIdx;
        // A node name set through setStepDescByNodeName takes precedence over the description in
        // the default locale.
        lr.createStepLog(stepIdx, nodeName != null ? nodeName : getStepDesc(Locale.getDefault()));
    }

    @Override
    public void execute() {
        long start = System.currentTimeMillis();
        // Starts as ERROR_STOP, so any exception other than a manual stop is logged as an error.
        String result = MRPExecuteStatus.ERROR_STOP.getAlias();
        try {
            innerExecute();
            result = MRPExecuteStatus.FINISHED.getAlias();
        } catch (MRPManuStopException e) {
            result = MRPExecuteStatus.MANU_STOP.getAlias();
            // A manual stop is logged as MANU_STOP and still propagates to the caller.
            throw e;
        } finally {
            // Elapsed milliseconds become minutes with four decimals, rounded half up: 90,000 ms
            // gives 1.5000 and 100 ms gives 0.0017.
            BigDecimal minutes = BigDecimal.valueOf(System.currentTimeMillis() - start)
                    .divide(BigDecimal.valueOf(60000L), 4, RoundingMode.HALF_UP);
            // Runs on success and failure alike; with MRPExecuteLogRecorder the result is written
            // only if the step has not recorded one itself.
            lr.endStepLog(dataAmount, minutes, result);
        }
    }

    /**
     * 步骤结果所在的表单（实体），没有时为空
     */
    public String getAssociateForm() {
        return null;
    }

    /** 本步骤发往计算节点的事件：缺省为本运算的供需平衡事件 */
    protected MRPEvent createEvent() {
        // Stamped with this calculation's context id; subclasses can override this to return
        // another event type.
        MRPEvent event = new MRPDataBalanceEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        return event;
    }

    /** 把事件发往计算节点 */
    public void calc(MRPEvent event) {
        ctx.runTask(event);
    }
}
