/*
 * Fills in the supply organisation on each requirement row in the context's requirement table when
 * it has none. A null or zero value is replaced by the row's production organisation. Rows that
 * already have a supply organisation are left unchanged.
 */
package kd.mmc.mrp.calcnode.framework.step;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * 需求的供应组织：未指定供应组织的需求由需求组织自己供应（与计划订单的供应组织相同）
 */
public class MRPCalQty4SupplyOrgStep {

    private final IMRPEnvProvider ctx;

    public MRPCalQty4SupplyOrgStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public void execute() {
        RequirementDataTable reqs = ctx.requireDatas();
        for (int i = 0; i < reqs.size(); i++) {
            Long supplyOrg = reqs.getValue(RequireField.SUPPLYORGUNIT.getName(), i);
            // The null check comes first because comparing with 0L unboxes the Long; for example,
            // a row with supply org 0 and production org 1001 ends up with 1001.
            if (supplyOrg == null || supplyOrg == 0L) {
                reqs.updateValue(RequireField.SUPPLYORGUNIT.getName(), i, reqs.getValue(RequireField.PRODUCTIONORGUNIT.getName(), i));
            }
        }
    }
}
