/*
 * Initialises the work calendars through the environment provider, records the returned amount in
 * dataAmount, and describes itself with the work-calendar tip text.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * @描述: 初始化工作日历
 */
public class MRPMCalculateDateRange extends AbstractMRPStep {

    public MRPMCalculateDateRange(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        this.dataAmount = ctx.initWorkCalendars();
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getInitWorkcalendar();
    }

}
