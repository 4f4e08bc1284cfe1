/*
 * Net-demand step that differs from its parent only in the event it emits: createEvent builds an
 * MRPDataBalanceNewEvent carrying the context id and the low-level code under KEY_LLC.
 */
package kd.mmc.mrp.controlnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceNewEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPMCalcNetDemandData extends MRPMCalcNetDemand {

    public MRPMCalcNetDemandData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    protected MRPEvent createEvent(int llc) {
        MRPEvent ret = new MRPDataBalanceNewEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_LLC, llc);
        return ret;
    }

}
