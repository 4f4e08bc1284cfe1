/*
 * Fans the net-demand calculation out by material. For each required material in the BOM data, it
 * publishes a data-balance event that names MRPAllocDataBalanceResolver as the handler class, then
 * blocks until the MQ manager has all the responses.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import java.util.Locale;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPMAllocCalcNetDemand extends AbstractMRPStep
{

    public MRPMAllocCalcNetDemand(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        // dataAmount stays 0, since this step only dispatches events.
        dataAmount = 0;
        Set<String> materialIds = ctx.bomDatas().getRequireMaterials();
        for(String materialID : materialIds){
            MRPEvent event = createEvent();
            event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
            // Each event carries the total number of materials; for example, 12 materials give 12
            // events, each holding 12 as the reply count.
            event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, materialIds.size());
            event.setRecorder(lr);
            this.calc(event);
        }
        // Keeps the step from returning before every published event has been answered.
        ctx.getMQManager().wait4Response();
    }
    
    @Override
    protected MRPEvent createEvent() {
        MRPEvent ret = new MRPDataBalanceEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, MRPAllocDataBalanceResolver.class.getName());
        return ret;
    }
    
    @Override
    public void calc(MRPEvent event) {
        this.ctx.getMQManager().publishCalcEvent(event);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getCalcNetdemands();
    }

}
