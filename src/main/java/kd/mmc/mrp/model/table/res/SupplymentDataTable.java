/*
 * Holds supply rows with the standard supply columns, the model number column and caller-given
 * extra columns, and reorders lists of supply row indexes for allocation. sortByPriority puts
 * lower priority values first. sortSupplyByReserve acts only when the plan model enables
 * reservation: it reads reserve records from the MRP cache and moves the supplies reserved for the
 * given requirement entry to the front.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * 供给数据表：标准供给字段、数据来源编码，以及启用的数据源映射的其他字段
 */
public class SupplymentDataTable extends AbstractResModelDataTable {

    public SupplymentDataTable(Collection<String> extraCols) {
        for (DefaultField.SupplyField f : DefaultField.SupplyField.values()) {
            addColumn(f.getName(), f.getType());
        }
        addColumn(DefaultField.CommonField.__MODEL_NUMBER__.getName(), DefaultField.CommonField.__MODEL_NUMBER__.getType());
        extraCols.forEach(c -> addColumn(c, null));
    }

    /** 行号处的行（直接读写表中的行） */
    public RowData fetchRow(int rowIdx) {
        return new RowData(srcDatas, colIdx, srcDatas.getRow(rowIdx), rowIdx, ResType.SUPPLY);
    }

    /** 追加一行（行数组本身，值不转换），返回新行号 */
    public int fillNoIndex(RowData row) {
        // The returned index is what addRow reports for the appended array, so callers can keep it
        // to fetch the row later.
        return srcDatas.addRow(row.getData());
    }

    /** 供给按供给优先级（__SUPPLY_PRIORITY__，数值小的在先，未设置的在后）排列的副本 */
    public List<Integer> sortByPriority(String supplyOrgId, List<Integer> supplyIdxs, String planStrategyId) {
        List<Integer> sorted = new ArrayList<>(supplyIdxs);
        String col = DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName();
        // List.sort is stable, so supplies with equal or missing priority keep their input order;
        // e.g. rows 5, 6, 7 with priorities 3, none, 1 come out as 7, 5, 6.
        sorted.sort(Comparator.comparing(i -> this.<Integer>getValue(col, i), Comparator.nullsLast(Comparator.naturalOrder())));
        return sorted;
    }

    /** 预留方案：预留给该需求（单据分录）的供给排在前面，其余次序不变 */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplyIdxs, RequireRowData req) {
        if (!ctx.getService(PlanModel.class).isReserve()) {
            // Without reservation the caller's own list is returned, not a copy.
            return supplyIdxs;
        }
        int reqEntryIdx = ReserveUtil.getReserveColIndex().get("billentry_id");
        int supEntryIdx = ReserveUtil.getReserveColIndex().get("bal_entryid");
        Object reqEntryId = req.getValue(DefaultField.RequireField.BILLENTRYID.getName());
        Set<Object> reserved = new HashSet<>();
        for (String json : MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record").values()) {
            for (Object[] record : JSON.parseArray(json, Object[].class)) {
                // Both sides go through String.valueOf, so ids parsed from JSON as numbers still
                // match the requirement's entry id whatever its boxed type.
                if (String.valueOf(record[reqEntryIdx]).equals(String.valueOf(reqEntryId))) {
                    reserved.add(String.valueOf(record[supEntryIdx]));
                }
            }
        }
        List<Integer> sorted = new ArrayList<>(supplyIdxs);
        String col = DefaultField.SupplyField.BILLENTRYID.getName();
        // Sorting on the negated membership puts false (reserved) before true, and stability keeps
        // the rest in their prior order; e.g. rows 4, 8, 9 with only 9 reserved become 9, 4, 8.
        sorted.sort(Comparator.comparing(i -> !reserved.contains(String.valueOf((Object) getValue(col, i)))));
        return sorted;
    }
}
