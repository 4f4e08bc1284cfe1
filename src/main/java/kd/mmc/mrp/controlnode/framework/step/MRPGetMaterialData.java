/*
 * MRP step that has the environment create the material table data, and gives a fixed tip as its
 * description whatever the locale.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Locale;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * MRP获取物料数据
 */
public class MRPGetMaterialData extends AbstractMRPStep {

    public MRPGetMaterialData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        // The environment's return value is kept in the inherited dataAmount field.
        this.dataAmount = this.ctx.createMaterialTableDatas();
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getGetMaterialTableData();
    }
}
