/*
 * Data-init step that has the environment context build the raw requirement data and takes its
 * step text from Tips.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * 获取原始需求数据
 */
public class MRPMGetRequirementData extends AbstractPMRPMDataInitStep<RequirementDataTable> {

    public MRPMGetRequirementData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public String getStepDesc(Locale locale) {
        return Tips.getGetRequireDatas();
    }

    @Override
    protected RequirementDataTable pumpDatas() {
        // dataAmount takes whatever the context reports, and the returned table is the inherited
        // field, which this method does not reassign.
        dataAmount = ctx.createRequireDatas(lr);
        return table;
    }

}
