/*
 * Writes the run log: header fields through updateRunLog, one row per step through createStepLog,
 * updateStepLog, endStepLog and saveStepLog, and sub-step rows addressed by index under a step.
 * Calls that name no index act on the step that the current thread is running.
 */
package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 运算日志记录器：运算日志（mrp_caculate_log）的表头字段与每个步骤的分录行。
 * 步骤日志写入当前线程正在执行的步骤所对应的分录行。
 */
public interface IMRPExecuteLogRecorder {

    void initMRPRunLog();

    /**
     * 删除本次运算的运算日志（如申请方案互斥锁失败时）
     */
    void deleteRunLog();

    void createStepLog(int stepIdx, String stepName);

    /**
     * Closes the current thread's step row with a processed count, an elapsed amount and a result
     * text.
     */
    void endStepLog(int processData, BigDecimal operatMin, String result);

    void updateRunLog(String field, Object value);

    void updateStepLog(String field, Object value);

    /**
     * The flag tells the recorder whether this save is the last one for the step.
     */
    void saveStepLog(boolean isFinal);

    Date getLogStartDate();

    /** 当前步骤的子步骤（如低位码的一层） */
    void createSubStepLog(int subIdx, String desc, int stepIdx);

    void updateSubStepLog(int subIdx, String field, Object value);

    /** 当前线程正在执行的步骤序号 */
    int getLogIdx();
}
