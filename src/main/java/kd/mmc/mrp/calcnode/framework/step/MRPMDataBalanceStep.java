/*
 * Allocates supplies to requirements for the current MRP run using the context's requirement,
 * supply and balance tables. Requirement rows and supply rows are wrapped and sorted, then each
 * requirement with a positive quantity takes quantity from matching supplies in supply order. Each
 * such requirement adds one RSMapping to the balance table. execute returns only the number of
 * requirements and supplies taken part, and the allocation itself is left in the updated rows and
 * the balance table.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * 供需平衡：需求按日期（有优先级时优先级在先：未设优先级的在最前，其余数值大的在先）依次使用同物料（同配置号）的空闲供给，库存在先、日期早的在先；
 * 供给晚于所满足的需求时建议提前，非库存供给早于它满足的第一个需求时建议延后（调整日期为该需求日期，调整数量为供给数量）。
 * 需求、供给的数量减为未满足、未使用的数量，结果记入 calcBalanceDetails()（对应中的供给为使用时的副本，数量为本需求使用的数量）
 */
public class MRPMDataBalanceStep {

    private final IMRPEnvProvider ctx;

    public MRPMDataBalanceStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public Object execute() {
        RequirementDataTable reqs = ctx.requireDatas();
        SupplymentDataTable sups = ctx.supplyDatas();
        DataBalanceTable balance = ctx.calcBalanceDetails();
        List<RequireRowData> requires = new ArrayList<>();
        // Wraps every requirement row, including rows whose quantity is zero or negative; those
        // rows are sorted but skipped during allocation.
        for (int i = 0; i < reqs.size(); i++) {
            requires.add(new RequireRowData(reqs.getSrcDatas(), i, reqs.getColIdx(), reqs.getSrcDatas().getRow(i)));
        }
        // Priority levels are compared in reverse, with a null level sorting before any number.
        // For example, levels null, 3 and 1 order as null, 3, 1, and equal levels fall back to the
        // earlier date.
        requires.sort(Comparator.comparing((RequireRowData r) -> r.<Integer>getValue(RequireField.__PRIORITY_LEVEL__.getName()),
                Comparator.nullsFirst(Comparator.reverseOrder())).thenComparing(r -> r.getLong(RequireField.DATE.getName())));
        List<RowData> supplys = new ArrayList<>();
        for (int i = 0; i < sups.size(); i++) {
            RowData s = new RowData(sups.getSrcDatas(), sups.getColIdx(), sups.getSrcDatas().getRow(i), i, ResType.SUPPLY);
            // Saves each supply's original quantity before QTY is reduced by allocation, so the
            // starting amount can still be read after balancing.
            s.update(SupplyField.__ADJUST_QTY__.getName(), s.getBigDecimal(SupplyField.QTY.getName()));
            supplys.add(s);
        }
        // The key is negated so storage supplies, whose key is false, sort before all others;
        // within each group, earlier dates come first.
        supplys.sort(Comparator.comparing((RowData s) -> !Boolean.TRUE.equals(s.getValue(SupplyField.ISSTORAGEDATA.getName())))
                .thenComparing(s -> s.getLong(SupplyField.DATE.getName())));
        for (RequireRowData req : requires) {
            BigDecimal need = req.getBigDecimal(RequireField.QTY.getName());
            // A requirement with no positive need gets no RSMapping and keeps its quantity
            // unchanged.
            if (need.signum() <= 0) {
                continue;
            }
            DataBalanceTable.RSMapping mapping = new DataBalanceTable.RSMapping(req);
            // Worked case: a need of 10 dated D5 meets stock of 4, which leaves 6, then an order
            // of 8 dated D7. The order gives 6 with an ADVANCE suggestion and keeps 2 free for a
            // later requirement, and the requirement ends at 0.
            for (RowData supply : supplys) {
                BigDecimal free = supply.getBigDecimal(SupplyField.QTY.getName());
                // Uses continue rather than break, so the rest of the supply list is still scanned
                // after the need reaches zero, but nothing more is taken.
                if (need.signum() <= 0 || free.signum() <= 0 || !matches(req, supply)) {
                    continue;
                }
                BigDecimal used = need.min(free);
                // The occupied flag is read before it is set just below, so suggest runs only on
                // the first requirement a supply serves in this run.
                if (!Boolean.TRUE.equals(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()))) {
                    suggest(req, supply);
                }
                supply.update(SupplyField.__IS_OCCUPIED__.getName(), Boolean.TRUE);
                supply.update(SupplyField.QTY.getName(), free.subtract(used));
                // The clone is made after QTY has been reduced but before the adjust flag is
                // cleared. It therefore carries any suggestion just made, and its quantity is then
                // replaced with the amount used.
                RowData usedSupply = new RowData(null, sups.getColIdx(), supply.getData().clone(), supply.getRowIdx(), ResType.SUPPLY);
                usedSupply.update(SupplyField.QTY.getName(), used);
                // 调整建议只记在供给首次使用的明细上
                supply.update(SupplyField.__ADJUST_FLAG__.getName(), null);
                mapping.addSupply(usedSupply, used);
                req.addOccupy(usedSupply);
                need = need.subtract(used);
            }
            // Writes back the unmet quantity. The mapping is added even when no supply matched,
            // and in that case its remaining quantity equals the original need.
            req.update(RequireField.QTY.getName(), need);
            mapping.setrQty(need);
            balance.getMappings().add(mapping);
        }
        // Both counts are the full list sizes, including requirements skipped for a non-positive
        // quantity and supplies that were never used.
        return new MRPDataBalanceResult(requires.size(), supplys.size());
    }

    /**
     * Objects.equals treats two null values as equal, so a requirement and a supply with no
     * configured code on either side still match on material alone.
     */
    private static boolean matches(RequireRowData req, RowData supply) {
        return Objects.equals(req.getLong(RequireField.MATERIAL.getName()), supply.getLong(SupplyField.MATERIAL.getName()))
                && Objects.equals(req.getLong(RequireField.CONFIGUREDCODE.getName()), supply.getLong(SupplyField.CONFIGUREDCODE.getName()));
    }

    /** 非库存供给首次使用时，与它满足的需求日期比较给出提前、延后建议 */
    private static void suggest(RequireRowData req, RowData supply) {
        Long supplyDate = supply.getValue(SupplyField.DATE.getName());
        Long requireDate = req.getValue(RequireField.DATE.getName());
        // Storage supplies, supplies or requirements missing a date, and matching dates all leave
        // the adjust fields untouched.
        if (Boolean.TRUE.equals(supply.getValue(SupplyField.ISSTORAGEDATA.getName())) || supplyDate == null || requireDate == null
                || supplyDate.equals(requireDate)) {
            return;
        }
        // For example, a supply dated D7 serving a requirement dated D5 gets ADVANCE, and a supply
        // dated D3 gets DELAY; both get D5 as the planned date.
        supply.update(SupplyField.__ADJUST_FLAG__.getName(),
                (supplyDate > requireDate ? BillAdjustStrategy.ADVANCE : BillAdjustStrategy.DELAY).getValue());
        supply.update(SupplyField.__ADJUST_PLAN_DATE__.getName(), requireDate);
    }
}
