package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;

/**
 * A graph node for the tests: records that it ran (by node name) and which plan model the run had; a node whose name
 * starts with "fail" throws.
 */
public class RecordingStep extends AbstractMRPStep {

    static final List<String> EXECUTED = Collections.synchronizedList(new ArrayList<>());
    static volatile Class<?> planModelType;

    private String name;

    public RecordingStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public void setStepDescByNodeName(String nodeName) {
        super.setStepDescByNodeName(nodeName);
        name = nodeName;
    }

    @Override
    protected void innerExecute() {
        if (name.startsWith("fail")) {
            throw new IllegalStateException("step " + name + " failed");
        }
        planModelType = ctx.getService(PlanModel.class).getClass();
        EXECUTED.add(name);
        dataAmount = 1;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return "recording";
    }
}
