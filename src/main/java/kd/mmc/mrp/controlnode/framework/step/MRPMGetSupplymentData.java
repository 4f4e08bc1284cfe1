/*
 * Data-init step that has the environment context build the supply data and takes its step text
 * from Tips.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * 获取供给数据
 */
public class MRPMGetSupplymentData extends AbstractPMRPMDataInitStep<SupplymentDataTable> {

    public MRPMGetSupplymentData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public String getStepDesc(Locale locale) {
        return Tips.getGetSupplyDatas();
    }

    @Override
    protected SupplymentDataTable pumpDatas() {
        // dataAmount takes the context's result, and table is returned as inherited, unchanged by
        // this method.
        dataAmount = ctx.createSupplyDatas(lr);
        return table;
    }

}
