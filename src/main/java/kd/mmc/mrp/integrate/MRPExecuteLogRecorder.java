/*
 * Buffers run-log header fields, step entries and sub-step entries in memory and rewrites them
 * onto the mrp_caculate_log record on every save. createStepLog, endStepLog, initMRPRunLog and
 * saveStepLog save at once. updateRunLog, updateStepLog and the sub-step calls only change the
 * buffers and wait for the next save. Step-relative calls find their step through a per-thread
 * index set by createStepLog, so a thread must open a step before it updates or ends one.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;

/**
 * 运算日志记录器：一次运算共用一个；每个线程写入它最近登记的步骤分录（entrystepseq）。
 * 保存时在最新的运算日志上写入本次运算更新的表头字段与全部步骤分录，其余表头字段（如用户置的运算状态）保持不变。
 */
public class MRPExecuteLogRecorder implements IMRPExecuteLogRecorder {

    private static final String RUN_LOG = "mrp_caculate_log";
    private static final String ENTRY = "entryentity";

    private final Object runLogId;
    /**
     * Each thread's most recently created step index; empty until that thread calls createStepLog.
     */
    private final ThreadLocal<Integer> currentStep = new ThreadLocal<>();
    private final Map<String, Object> runFields = new HashMap<>();
    /**
     * TreeMap, so entries are written in ascending step index.
     */
    private final Map<Integer, Map<String, Object>> steps = new TreeMap<>();
    /**
     * Keyed by the list [step, sub-step], which compares by content; insertion order is the order
     * written.
     */
    private final Map<List<Integer>, Map<String, Object>> subSteps = new LinkedHashMap<>();

    public MRPExecuteLogRecorder(Object runLogId) {
        this.runLogId = runLogId;
    }

    @Override
    public synchronized void initMRPRunLog() {
        // Only step entries are dropped; header fields and sub-steps stay buffered and are written
        // by this save.
        steps.clear();
        save();
    }

    @Override
    public synchronized void deleteRunLog() {
        DeleteServiceHelper.delete(RUN_LOG, new QFilter[] { new QFilter("id", "=", runLogId) });
    }

    @Override
    public synchronized void createStepLog(int stepIdx, String stepName) {
        currentStep.set(stepIdx);
        // Creating an existing index keeps that step's other fields and overwrites just its name.
        steps.computeIfAbsent(stepIdx, k -> new HashMap<>()).put("entrystepname", stepName);
        save();
    }

    /**
     * 步骤结束：记录处理数据量与耗时（分钟）；结果只在步骤自己未记录时写入
     */
    @Override
    public synchronized void endStepLog(int processData, BigDecimal operatMin, String result) {
        Map<String, Object> step = currentStepLog();
        // A thread with no current step ends nothing and does not save.
        if (step == null) {
            return;
        }
        step.put("entryprocessdata", processData);
        step.put("entryoperatmin", operatMin);
        // putIfAbsent keeps a result the step already wrote through updateStepLog.
        step.putIfAbsent("entryresult", result);
        save();
    }

    @Override
    public synchronized void updateRunLog(String field, Object value) {
        runFields.put(field, value);
    }

    @Override
    public synchronized void updateStepLog(String field, Object value) {
        Map<String, Object> step = currentStepLog();
        if (step != null) {
            step.put(field, value);
        }
    }

    @Override
    public synchronized void saveStepLog(boolean isFinal) {
        save();
        if (isFinal) {
            // After a final save, this thread's later step updates are dropped until it creates
            // another step.
            currentStep.remove();
        }
    }

    @Override
    public synchronized Date getLogStartDate() {
        return BusinessDataServiceHelper.loadSingle(runLogId, RUN_LOG).getDate("startdate");
    }

    @Override
    public synchronized void createSubStepLog(int subIdx, String desc, int stepIdx) {
        // Uses the explicit step index, while updateSubStepLog uses the thread's step: after
        // createSubStepLog(2, name, 5), an update for sub-step 2 lands only from a thread whose
        // current step is 5.
        Map<String, Object> subStep = subSteps.computeIfAbsent(Arrays.asList(stepIdx, subIdx), k -> new HashMap<>());
        subStep.put("substepname", desc);
    }

    @Override
    public synchronized void updateSubStepLog(int subIdx, String field, Object value) {
        Integer stepIdx = currentStep.get();
        Map<String, Object> subStep = stepIdx == null ? null : subSteps.get(Arrays.asList(stepIdx, subIdx));
        if (subStep != null) {
            subStep.put(field, value);
        }
    }

    private Map<String, Object> currentStepLog() {
        Integer stepIdx = currentStep.get();
        return stepIdx == null ? null : steps.get(stepIdx);
    }

    private void save() {
        // The record is reloaded each time, so header fields not held in runFields keep their
        // stored values.
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(runLogId, RUN_LOG);
        runFields.forEach(runLog::set);
        DynamicObjectCollection entries = runLog.getDynamicObjectCollection(ENTRY);
        // Entries are cleared and rebuilt from the buffers, so the saved entries mirror the
        // in-memory state after each save.
        entries.clear();
        for (Map.Entry<Integer, Map<String, Object>> step : steps.entrySet()) {
            DynamicObject entry = entries.addNew();
            entry.set("entrystepseq", step.getKey());
            step.getValue().forEach(entry::set);
        }
        DynamicObjectCollection subEntries = runLog.getDynamicObjectCollection("subentryentity");
        subEntries.clear();
        for (Map.Entry<List<Integer>, Map<String, Object>> subStep : subSteps.entrySet()) {
            DynamicObject entry = subEntries.addNew();
            entry.set("stepseq", subStep.getKey().get(0));
            entry.set("substepseq", subStep.getKey().get(1));
            subStep.getValue().forEach(entry::set);
        }
        SaveServiceHelper.save(new DynamicObject[] { runLog });
    }

    @Override
    public int getLogIdx() {
        Integer stepIdx = currentStep.get();
        // Returns 0 when the calling thread has no current step.
        return stepIdx == null ? 0 : stepIdx;
    }
}
