/*
 * Base for MRP steps that build one resource model table, which each subclass supplies by
 * implementing pumpDatas.
 */
package kd.mmc.mrp.controlnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;

public abstract class AbstractPMRPMDataInitStep<TableInst extends AbstractResModelDataTable> extends AbstractMRPStep {

    protected TableInst table;

    protected AbstractPMRPMDataInitStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected final void innerExecute() {
        // innerExecute is final, so subclasses implement only pumpDatas, and each run replaces any
        // table stored before.
        this.table = pumpDatas();
    }

    protected abstract TableInst pumpDatas();
}
