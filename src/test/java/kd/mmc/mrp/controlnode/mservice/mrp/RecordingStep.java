package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * A graph node for the tests: records that it ran (by node name) and which plan model the run had; a node whose name
 * starts with "fail" throws, one that starts with "stop" asks for a manual stop and works on until the run stops it.
 */
public class RecordingStep extends AbstractMRPStep {

    /**
     * Shared by every instance and never cleared in this class, so each run adds to what earlier
     * runs left. It is synchronized because steps may add from different threads.
     */
    static final List<String> EXECUTED = Collections.synchronizedList(new ArrayList<>());
    static volatile Class<?> planModelType;
    /** Runs inside the step, with the run's environment, when set. */
    public static volatile Consumer<IMRPEnvProvider> probe;

    private String name;

    public RecordingStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public void setStepDescByNodeName(String nodeName) {
        super.setStepDescByNodeName(nodeName);
        // innerExecute reads name, so this must be called before the step runs, or startsWith
        // throws a NullPointerException.
        name = nodeName;
    }

    @Override
    protected void innerExecute() {
        // This check comes first, so a failing node never runs the probe and never records itself.
        if (name.startsWith("fail")) {
            throw new IllegalStateException("step " + name + " failed");
        }
        if (name.startsWith("stop")) {
            requestStopAndWork();
        }
        if (probe != null) {
            probe.accept(ctx);
        }
        // This is recorded after the probe, so a probe that throws keeps the node out of EXECUTED.
        planModelType = ctx.getService(PlanModel.class).getClass();
        EXECUTED.add(name);
        dataAmount = 1;
    }

    /** The user sets the run log's status to manual stop; the step saves its progress and works on, checking the run. */
    private void requestStopAndWork() {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(ctx.getRunLog().getPkValue(), "mrp_caculate_log");
        runLog.set("calculatestatus", MRPExecuteStatus.MANU_STOP.getValue());
        SaveServiceHelper.save(new DynamicObject[] { runLog });
        // Bounded at 50 rounds of 100 ms, about 5 s, for testEnvStatus to end the step. If it
        // doesn't, the node records itself like any other.
        for (int i = 0; i < 50; i++) {
            lr.updateStepLog("entrydetailmsg", "working " + i);
            lr.saveStepLog(false);
            ctx.testEnvStatus();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller. Returning here still lets
                // innerExecute record the node.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public String getStepDesc(Locale locale) {
        return "recording";
    }
}
