/*
 * Reads, deletes and creates reserve records that link a demand bill entry to the supply bill
 * entry reserved for it. Records travel as Object arrays laid out by COLUMNS, or as maps keyed by
 * the same column names, and getReserveColIndex gives each column's position.
 * createCPSReserveDatas collects one map per kitting detail row, and createReserveRecord saves the
 * maps as records marked with the MRP data source. The release methods delete records by material
 * or by bill, either all of them or only the MRP ones.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

/**
 * 预留记录（msmod_reserverecord）
 */
public class ReserveUtil {

    /**
     * This one layout serves the query rows, the column index map and the fields copied on save,
     * so changing its order changes every index derived from it.
     */
    private static final String[] COLUMNS = { "id", "bill_id", "billentry_id", "bal_id", "bal_entryid", "material", "base_qty" };

    /** 物料的预留记录，按物料分组，每行的值按 COLUMNS 排列 */
    public static Map<String, List<Object[]>> getReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> materialIds) {
        Map<String, List<Object[]>> rows = new HashMap<>();
        for (DynamicObject record : QueryServiceHelper.query("msmod_reserverecord", String.join(",", COLUMNS),
                new QFilter[] { new QFilter("material", "in", MRPUtil.setStringParseLong(materialIds)) })) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                row[i] = record.get(COLUMNS[i]);
            }
            // Rows are grouped under the material read back as a string, so a material with no
            // records has no key rather than an empty list.
            rows.computeIfAbsent(record.getString("material"), k -> new ArrayList<>()).add(row);
        }
        return rows;
    }

    /** 删除这些单据的预留记录 */
    public static void reserveRemoveByBillId(Set<Long> billIds, String runLogNumber) {
        // An empty set skips the delete call.
        if (!billIds.isEmpty()) {
            DeleteServiceHelper.delete("msmod_reserverecord", new QFilter[] { new QFilter("bill_id", "in", billIds) });
        }
    }

    /** 释放方式：释放物料的全部预留记录 */
    private static final String RELEASE_ALL = "A";
    /** 数据来源：MRP运算 */
    private static final String DATASOURCE_MRP = "B";

    /**
     * 释放（删除）物料的预留记录：释放方式 A 释放全部，其他只释放MRP运算生成的；返回释放的记录数
     */
    public static int releaseReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> materialIds, String releaseMode) {
        if (materialIds.isEmpty()) {
            return 0;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("material", "in", MRPUtil.setStringParseLong(materialIds)));
        // Any mode other than A, including null, adds the MRP data source condition, so records
        // from other sources are kept.
        if (!RELEASE_ALL.equals(releaseMode)) {
            filters.add(new QFilter("datasource", "=", DATASOURCE_MRP));
        }
        return DeleteServiceHelper.delete("msmod_reserverecord", filters.toArray(new QFilter[0]));
    }

    /** 预留记录行（getReserveRecordByMaterials）的列 -> 列序 */
    public static Map<String, Integer> getReserveColIndex() {
        Map<String, Integer> idx = new HashMap<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            idx.put(COLUMNS[i], i);
        }
        return idx;
    }

    public static int releaseReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> materialIds, String releaseMode, String x) {
        return releaseReserveRecordByMaterials(ctx, materialIds, releaseMode);
    }

    /** 释放（删除）这些需求单据的预留记录：释放方式 A 释放全部，其他只释放MRP运算生成的；返回释放的记录数 */
    public static int releaseReserveRecordByBillIds(IMRPEnvProvider ctx, Set<Long> billIds, String releaseMode, String x) {
        // Empty input returns 0 without running a delete.
        if (billIds.isEmpty()) {
            return 0;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("bill_id", "in", billIds));
        if (!RELEASE_ALL.equals(releaseMode)) {
            filters.add(new QFilter("datasource", "=", DATASOURCE_MRP));
        }
        return DeleteServiceHelper.delete("msmod_reserverecord", filters.toArray(new QFilter[0]));
    }

    /**
     * 预留方案：齐套明细行（需求使用供给的数量）记一条预留：顶层需求单据分录预留供给单据分录
     */
    public static void createCPSReserveDatas(PlanModel plan, List<Map<String, Object>> reserveList,
            Map<String, String> reserveTypeByRegister, RequireRowData requireData,
            RowData supply, Map<String, Object> detailRow, RequireRowData topRequire) {
        // Nothing is recorded when the plan does not reserve or there is no top-level demand; the
        // reservation goes on the top demand entry, not on requireData.
        if (!plan.isReserve() || topRequire == null) {
            return;
        }
        Map<String, Object> reserve = new HashMap<>();
        reserve.put("bill_id", topRequire.getValue(RequireField.BILLID.getName()));
        reserve.put("billentry_id", topRequire.getValue(RequireField.BILLENTRYID.getName()));
        reserve.put("bal_id", supply.getValue(SupplyField.BILLID.getName()));
        reserve.put("bal_entryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        reserve.put("material", supply.getValue(SupplyField.MATERIAL.getName()));
        // The reserved quantity is the detail row's supplyqty, and it is written as both qty and
        // base_qty.
        BigDecimal qty = MRPUtil.toBigDecimal(detailRow.get("supplyqty"));
        reserve.put("qty", qty);
        reserve.put("base_qty", qty);
        reserveList.add(reserve);
    }

    /** 保存预留记录（数据来源MRP运算），行的键为预留记录字段 */
    public static void createReserveRecord(IMRPEnvProvider ctx, List<Map<String, Object>> rows, Set<?> x) {
        List<DynamicObject> records = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_reserverecord");
            for (String col : COLUMNS) {
                // id is never copied from the row, and null values leave the field unset.
                if (!"id".equals(col) && row.get(col) != null) {
                    record.set(col, row.get(col));
                }
            }
            record.set("datasource", DATASOURCE_MRP);
            records.add(record);
        }
        // All the records are saved in one call.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
