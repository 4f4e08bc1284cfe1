/*
 * Wraps the parent step's BOM fetch so that a CPS environment whose type is "A" gets an empty BOM
 * table, while every other environment gets the parent's result unchanged.
 */
package kd.mmc.mrp.controlnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

/**
 * CPS运算获取BOM数据
 */
public class MRPMCPSGetBOMData extends MRPMGetBOMData {
    public MRPMCPSGetBOMData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * CPS运算获取BOM数据
     * @return
     */
    @Override
    protected BOMStructDataTable pumpDatas() {
        if (ctx instanceof KDCloudCPSEnv && "A".equals(((KDCloudCPSEnv) ctx).getCPSType())){
            // The parent still loads the full table first, then it is cleared, so callers receive
            // the same table object but with no rows.
            BOMStructDataTable bomDatas = super.pumpDatas();
            //CPS类型为A时返回空数据
            bomDatas.clear();
            return bomDatas;
        }
        return super.pumpDatas();
    }
}
