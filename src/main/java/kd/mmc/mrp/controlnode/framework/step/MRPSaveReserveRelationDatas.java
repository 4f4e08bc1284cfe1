/*
 * Runs as an MRP step that dispatches a reserve-relation save event tagged "reserve" and counts
 * the returned amount toward this step's data total.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.DispatchMRPSaveReserveRelationDataEvent;

public class MRPSaveReserveRelationDatas extends AbstractMRPStep{

    public MRPSaveReserveRelationDatas(final IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        final IDispatchEvent iDispatchEvent = new DispatchMRPSaveReserveRelationDataEvent(this.ctx,"reserve");
        // Adds to any amount already counted rather than replacing it.
        this.dataAmount += iDispatchEvent.dispatchEvent();
    }

    @Override
    public String getStepDesc(final Locale locale) {
        return Tips.getSaveReserveRelationDatas();
    }
}
