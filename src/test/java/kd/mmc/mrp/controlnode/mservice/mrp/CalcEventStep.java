package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * A graph node for the tests: sends three events to the calculation side, each to the resolver its node name chooses
 * ("fail..." throws, any other name replies a count of 2), waits for the replies and logs the summed count.
 */
public class CalcEventStep extends AbstractMRPStep {

    private String name;

    public CalcEventStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public void setStepDescByNodeName(String nodeName) {
        super.setStepDescByNodeName(nodeName);
        // The node name is kept because it chooses the resolver. The "fail" prefix selects Fail.
        name = nodeName;
    }

    @Override
    protected void innerExecute() {
        IMRPEventManager mq = ctx.getMQManager();
        for (int i = 0; i < 3; i++) {
            MRPEvent event = new MRPEvent();
            event.setMrpContextId(ctx.getMRPContextId());
            // Only the resolver class name travels with the event; the calculation side creates
            // and runs it.
            event.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, (name.startsWith("fail") ? Fail.class : Count.class).getName());
            mq.publishCalcEvent(event);
        }
        // Blocks until all three replies are in. Only then are the counts summed, 3 × 2 = 6.
        mq.wait4Response();
        dataAmount = (int) ((DefaultOnResponse) mq.getOnResponse()).getStatsCount("TEST_COUNT");
    }

    @Override
    public String getStepDesc(Locale locale) {
        return "calc events";
    }

    public static class Count implements IEventResolver {

        @Override
        public void execute(MRPEvent event, IMRPEnvProvider ctx) {
            event.addReplyCount("TEST_COUNT", 2);
        }
    }

    public static class Fail implements IEventResolver {

        @Override
        public void execute(MRPEvent event, IMRPEnvProvider ctx) {
            // The message carries the run log number; the tests expect "resolver failed in run
            // RL-1".
            throw new IllegalStateException("resolver failed in run " + ctx.getRunLogNumber());
        }
    }
}
