package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;

/**
 * 运算日志记录器：一次运算共用一个；每个线程写入它最近登记的步骤分录（entrystepseq）
 */
public class MRPExecuteLogRecorder implements IMRPExecuteLogRecorder {

    private static final String RUN_LOG = "mrp_caculate_log";
    private static final String ENTRY = "entryentity";
    private static final String STEP_SEQ = "entrystepseq";

    private final Object runLogId;
    private final ThreadLocal<Integer> currentStep = new ThreadLocal<>();
    private DynamicObject runLog;

    public MRPExecuteLogRecorder(Object runLogId) {
        this.runLogId = runLogId;
    }

    @Override
    public synchronized void initMRPRunLog() {
        runLog().getDynamicObjectCollection(ENTRY).clear();
        save();
    }

    @Override
    public synchronized void createStepLog(int stepIdx, String stepName) {
        currentStep.set(stepIdx);
        DynamicObject entry = findEntry(stepIdx);
        if (entry == null) {
            entry = runLog().getDynamicObjectCollection(ENTRY).addNew();
            entry.set(STEP_SEQ, stepIdx);
        }
        entry.set("entrystepname", stepName);
        save();
    }

    /**
     * 步骤结束：记录处理数据量与耗时（分钟）；结果只在步骤自己未记录时写入
     */
    @Override
    public synchronized void endStepLog(int processData, BigDecimal operatMin, String result) {
        DynamicObject entry = currentEntry();
        if (entry == null) {
            return;
        }
        entry.set("entryprocessdata", processData);
        entry.set("entryoperatmin", operatMin);
        String oldResult = entry.getString("entryresult");
        if (oldResult == null || oldResult.isEmpty()) {
            entry.set("entryresult", result);
        }
        save();
    }

    @Override
    public synchronized void updateRunLog(String field, Object value) {
        runLog().set(field, value);
    }

    @Override
    public synchronized void updateStepLog(String field, Object value) {
        DynamicObject entry = currentEntry();
        if (entry != null) {
            entry.set(field, value);
        }
    }

    @Override
    public synchronized void saveStepLog(boolean isFinal) {
        save();
        if (isFinal) {
            currentStep.remove();
        }
    }

    @Override
    public synchronized Date getLogStartDate() {
        return runLog().getDate("startdate");
    }

    private DynamicObject runLog() {
        if (runLog == null) {
            runLog = BusinessDataServiceHelper.loadSingle(runLogId, RUN_LOG);
        }
        return runLog;
    }

    private DynamicObject currentEntry() {
        Integer stepIdx = currentStep.get();
        return stepIdx == null ? null : findEntry(stepIdx);
    }

    private DynamicObject findEntry(int stepIdx) {
        for (DynamicObject entry : runLog().getDynamicObjectCollection(ENTRY)) {
            if (entry.getInt(STEP_SEQ) == stepIdx) {
                return entry;
            }
        }
        return null;
    }

    private void save() {
        DynamicObjectCollection entries = runLog().getDynamicObjectCollection(ENTRY);
        entries.sort(Comparator.comparingInt(entry -> entry.getInt(STEP_SEQ)));
        SaveServiceHelper.save(new DynamicObject[] { runLog() });
    }
}
