/*
 * Provides two helpers for dependent-requirement handling, both working on one requirement row and
 * the run context. findBOM searches the context's BOM table for the requirement's material and
 * configured code. calcDate derives an order date from the requirement date, the material's fixed
 * lead time and the organisations' working calendar. Neither helper reads the qty argument.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 相关需求：需求物料的BOM，计划订单的下单日期
 */
public class MRPMDependentReqNewStep {

    private final IMRPEnvProvider ctx;

    public MRPMDependentReqNewStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 需求物料（及其配置号，标准BOM为0）在BOM表中的第一行，没有时小于0 */
    public int findBOM(RequireRowData req, BigDecimal qty) {
        // A null BOM table is treated like an empty one, so the search returns -1.
        BOMStructDataTable bom = ctx.bomDatas();
        Long material = req.getLong(RequireField.MATERIAL.getName());
        Long code = req.getLong(RequireField.CONFIGUREDCODE.getName());
        for (int i = 0; bom != null && i < bom.size(); i++) {
            if (Objects.equals(material, bom.getValue(BOMField.MATERIAL.getName(), i))
                    && Objects.equals(code, MRPUtil.convert(bom.getValue(BOMField.CONFIGUREDCODE.getName(), i), 0L))) {
                // Returns the first matching row by index; any later rows for the same material
                // and code are not considered.
                return i;
            }
        }
        return -1;
    }

    /** 下单日期：需求日期按物料的固定提前期，在供应组织（没有时为需求组织）的工作日历上往前推，写入 __ORDER_DATE__ */
    public void calcDate(RequireRowData req, BigDecimal qty) {
        // Organisation ids are passed as strings, and both the plan-info lookup and the calendar
        // lookup are keyed by these strings.
        String requireOrg = String.valueOf(req.getLong(RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyOrg = String.valueOf(req.getLong(RequireField.SUPPLYORGUNIT.getName()));
        Map<String, Object> info = ctx.getMaterialPlanInfo(req.getString(RequireField.MATERIAL.getName()), requireOrg);
        // Falls back to a lead time of 0 when the material has no plan info for the requiring
        // organisation or no usable fixedleadtime.
        int leadTime = info == null ? 0 : MRPUtil.convert(info.get("fixedleadtime"), 0);
        Long date = req.getValue(RequireField.DATE.getName());
        // The calendar result is stored as epoch milliseconds, which is the same form the DATE
        // column is read in.
        req.update(RequireField.__ORDER_DATE__.getName(),
                ctx.dateManager().get(supplyOrg, requireOrg).getDate(new Date(date), true, leadTime).getTimeInMillis());
    }
}
