/*
 * A calculation step whose execute in AbstractMRPStep ends the log entry that createStepLog
 * opened, so createStepLog must come first.
 */
package kd.mmc.mrp.framework.step;

/**
 * 运算步骤
 */
public interface IMRPStep {

    void createStepLog(int stepIdx, int percent);

    void execute();

    default void setStepDescByNodeName(String nodeName) {
    }
}
