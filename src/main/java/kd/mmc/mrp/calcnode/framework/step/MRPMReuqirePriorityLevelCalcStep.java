/*
 * Assigns the __PRIORITY_LEVEL__ of each requirement row from its date, ranking distinct dates. In
 * inherit mode, rows that already have a level keep it. Then every row whose SUPPLYBILLID equals
 * another row's BILLENTRYID is given that row's level. Reads and writes only the context's
 * requirement table.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.util.Iterator;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/**
 * 需求优先级（__PRIORITY_LEVEL__，数值大的在先）：重算时按需求日期，日期早的优先级高；
 * 继承时单据需求保留已有的优先级（没有时按日期），单据的相关需求（SUPPLYBILLID 为单据分录）取单据需求的优先级
 */
public class MRPMReuqirePriorityLevelCalcStep {

    private final IMRPEnvProvider ctx;
    /**
     * False recomputes every level from dates; true keeps existing levels and then copies each
     * bill row's level onto its dependent rows.
     */
    private final boolean inherit;

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx) {
        this(ctx, false);
    }

    public MRPMReuqirePriorityLevelCalcStep(IMRPEnvProvider ctx, boolean inherit) {
        this.ctx = ctx;
        this.inherit = inherit;
    }

    public void execute() {
        RequirementDataTable reqs = ctx.requireDatas();
        String levelCol = RequireField.__PRIORITY_LEVEL__.getName();
        ColumnDatas dates = reqs.getCol(RequireField.DATE.getName());
        int level = 0;
        // Walks distinct dates from latest to earliest, and all rows on the same date share a
        // level. For example, dates D1 < D2 < D3 get levels 3, 2 and 1, so the earliest date has
        // the largest level.
        for (Iterator<Comparable<?>> it = dates.descendingIterator(); it.hasNext();) {
            level++;
            for (Integer row : dates.get(it.next())) {
                // In inherit mode a non-null level is left as it is, while the date counter still
                // advances so later dates keep their rank.
                if (!inherit || reqs.getValue(levelCol, row) == null) {
                    reqs.updateValue(levelCol, row, level);
                }
            }
        }
        if (inherit) {
            // The SUPPLYBILLID column groups row indexes by value, so one lookup finds every row
            // whose SUPPLYBILLID equals a given bill entry id.
            ColumnDatas orders = reqs.getCol(RequireField.SUPPLYBILLID.getName());
            for (int i = 0; i < reqs.size(); i++) {
                // Rows with no bill entry id have no dependents to update.
                if (reqs.getValue(RequireField.BILLENTRYID.getName(), i) == null) {
                    continue;
                }
                List<Integer> children = orders.get(reqs.getValue(RequireField.BILLENTRYID.getName(), i));
                for (Integer child : children) {
                    // Overwrites the dependent row's level, including any level it already held
                    // from the date pass.
                    reqs.updateValue(levelCol, child, reqs.getValue(levelCol, i));
                }
            }
        }
    }
}
