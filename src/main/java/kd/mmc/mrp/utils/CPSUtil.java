/*
 * Static helpers for the kit analysis run, sharing only the fixed "scm" database route. Entry rows
 * are written straight to their table by one batch insert, with sequence numbers continuing after
 * the header's current maximum. BOM child rows are grouped by replacement plan into one main
 * material and its replacements. Supply quantities are reduced by cached reservations held for
 * requirements outside the run. Requirement rows collect exception numbers and messages without
 * repeating a number.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * 齐套分析（CPS）的工具：明细分批保存、替代结构、预留映射、BOM异常标记
 */
public class CPSUtil {

    private static final DBRoute ROUTE = DBRoute.of("scm");

    /** BOM未找到的异常编号 */
    private static final String BOM_NOT_FOUND = "101";
    /** BOM没有子项的异常编号 */
    private static final String BOM_ENTRYS_NOT_FOUND = "102";

    /**
     * 明细行作为表头（headId）的分录（"实体.分录"）追加保存：分录字段取行中的同名键，未给的取字段的缺省值；
     * 保存后清空行列表，返回保存的行数
     */
    public static int batchExecuteSql(List<Map<String, Object>> rows, long headId, String entryEntity, boolean isDetail) {
        // The count is taken before the list is cleared at the end, so the caller gets the number
        // of rows written. An empty list returns 0 without loading metadata or touching the
        // database.
        int count = rows.size();
        if (count == 0) {
            return 0;
        }
        // A new object is created only to reach the entity type, which supplies the table name,
        // the field list and each field's column.
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(entryEntity).getDataEntityType();
        List<String> fields = new ArrayList<>(type.getFields().keySet());
        StringBuilder sql = new StringBuilder("insert into ").append(type.getTableName()).append(" (FENTRYID, FID, FSEQ");
        StringBuilder marks = new StringBuilder("?, ?, ?");
        // The column list and the placeholder list are built from the same field list. From the
        // fourth slot on, each row's values therefore line up with the columns in the same order.
        for (String field : fields) {
            sql.append(", ").append(type.getColumn(field));
            marks.append(", ?");
        }
        sql.append(") values (").append(marks).append(')');
        // Sequence numbers carry on after the rows already under the header: if its highest FSEQ
        // is 4, three new rows get 5, 6 and 7.
        int seq = nextSeq(type.getTableName(), headId);
        List<Object[]> params = new ArrayList<>(count);
        for (Map<String, Object> row : rows) {
            DynamicObject entry = new DynamicObject(type);
            for (String field : fields) {
                // Null values are skipped, so a key mapped to null gets the same value as a
                // missing key.
                if (row.get(field) != null) {
                    entry.set(field, row.get(field));
                }
            }
            Object[] values = new Object[3 + fields.size()];
            values[0] = ID.genLongId();
            values[1] = headId;
            values[2] = seq++;
            for (int i = 0; i < fields.size(); i++) {
                values[3 + i] = entry.get(fields.get(i));
            }
            params.add(values);
        }
        DB.executeBatch(ROUTE, sql.toString(), params);
        // The caller's list is emptied after the insert, so a list reused for batching starts the
        // next batch empty.
        rows.clear();
        return count;
    }

    private static int nextSeq(String table, long headId) {
        // The aggregate query yields one row, and the first row's maximum plus one is returned.
        // The fallback of 1 applies only when no row comes back.
        try (DataSet ds = DB.queryDataSet("CPSUtil", ROUTE, "select max(FSEQ) FSEQ from " + table + " where FID = ?", new Object[] { headId })) {
            for (Row row : ds) {
                return MRPUtil.convert(row.get(0), 0) + 1;
            }
        }
        return 1;
    }

    /** 明细每批保存的行数 */
    public static int getDetailSaveBatch(IMRPEnvProvider ctx) {
        return (int) ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
    }

    /**
     * 子项的替代结构，按替代方案：替代优先级最小（或标记为主料）的为主料，其余按优先级为替代料
     */
    public static Map<String, ReplaceStruct> getReplaceMap(KDCloudCPSEnv ctx, List<RequireRowData> bomEntrys) {
        // Rows with no replacement plan, or with plan 0, are left out. The linked map keeps plans
        // in the order they first appear in the BOM rows, and the result keeps that order.
        Map<String, List<RequireRowData>> byPlan = new LinkedHashMap<>();
        for (RequireRowData entry : bomEntrys) {
            Long plan = entry.getValue(RequireField.REPLACEPLAN.getName());
            if (plan != null && plan != 0L) {
                byPlan.computeIfAbsent(String.valueOf(plan), k -> new ArrayList<>()).add(entry);
            }
        }
        Map<String, ReplaceStruct> structs = new LinkedHashMap<>();
        byPlan.forEach((plan, entrys) -> {
            // The first sort key is the negated main-material flag, so flagged rows sort before
            // the rest (false before true), then by ascending priority. Example: A with priority
            // 2, B with priority 1 and flagged, and C with priority 1 sort as B, C, A. B is the
            // main material, and C and A are its replacements.
            entrys.sort(Comparator.comparing((RequireRowData r) -> !Boolean.TRUE.equals(r.getValue(RequireField.ISREPLACEPLANMM.getName())))
                    .thenComparing(r -> MRPUtil.convert(r.getValue(RequireField.REPLACEPRIORITY.getName()), 0)));
            List<ReplaceMaterialStruct> materials = new ArrayList<>();
            for (RequireRowData r : entrys) {
                materials.add(new ReplaceMaterialStruct(r, r.getValue(RequireField.MATERIAL.getName()), r.getValue(RequireField.REPLACEPRIORITY.getName())));
            }
            // A plan with a single row gets an empty replacement list. The replacements are a
            // subList view of the materials list.
            structs.put(plan, new ReplaceStruct(plan, materials.get(0), materials.subList(1, materials.size())));
        });
        return structs;
    }

    /**
     * 预留映射：运算缓存中保留的预留记录里，预留给本次运算以外的需求的供给数量不再可用，从供给的数量中扣除
     */
    public static void refreshReserveMapping(KDCloudCPSEnv ctx, RequirementDataTable requireTable, SupplymentDataTable supplyTable) {
        // The requirement entry ids of this run are kept as text, so they match ids read back from
        // JSON whatever numeric type each side holds.
        Set<String> requires = new HashSet<>();
        for (int i = 0; i < requireTable.size(); i++) {
            requires.add(String.valueOf((Object) requireTable.getValue(RequireField.BILLENTRYID.getName(), i)));
        }
        Map<String, Integer> cols = ReserveUtil.getReserveColIndex();
        for (String json : MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record").values()) {
            for (Object[] record : JSON.parseArray(json, Object[].class)) {
                // A reservation for a requirement in this run leaves the supply untouched.
                if (requires.contains(String.valueOf(record[cols.get("billentry_id")]))) {
                    continue;
                }
                // Every supply row with the reserved balance entry id is reduced, and several
                // records for one supply reduce it in turn.
                for (int i = 0; i < supplyTable.size(); i++) {
                    if (String.valueOf(record[cols.get("bal_entryid")]).equals(String.valueOf((Object) supplyTable.getValue(SupplyField.BILLENTRYID.getName(), i)))) {
                        BigDecimal qty = MRPUtil.toBigDecimal(supplyTable.getValue(SupplyField.QTY.getName(), i))
                                .subtract(MRPUtil.toBigDecimal(record[cols.get("base_qty")]));
                        // The result is floored at zero: supply 10 with a reservation of 4 becomes
                        // 6, and with a reservation of 15 it becomes 0.
                        supplyTable.updateValue(SupplyField.QTY.getName(), i, qty.max(BigDecimal.ZERO));
                    }
                }
            }
        }
    }

    /** 自制需求未找到BOM */
    public static void tagBOMNotFound(RequireRowData req) {
        tag(req, BOM_NOT_FOUND, ResManager.loadKDString("未找到BOM", "CPSUtil_0", "mmc-mrp-common"));
    }

    /** 自制需求的BOM没有子项 */
    public static void tagBOMEntrysNotFound(RequireRowData req) {
        tag(req, BOM_ENTRYS_NOT_FOUND, ResManager.loadKDString("BOM没有子项", "CPSUtil_1", "mmc-mrp-common"));
    }

    private static void tag(RequireRowData req, String number, String message) {
        // The first exception sets both the number and the message. Later ones append the number
        // after a comma and the message after a semicolon, so "101" followed by 102 gives
        // "101,102". A number already found in the text leaves both fields unchanged.
        String numbers = req.getString(RequireField.EXCEPTIONNUMBER.getName());
        if (numbers == null || numbers.isEmpty()) {
            req.update(RequireField.EXCEPTIONNUMBER.getName(), number);
            req.update(RequireField.EXCEPTIONMESSAGE.getName(), message);
        } else if (!numbers.contains(number)) {
            req.update(RequireField.EXCEPTIONNUMBER.getName(), numbers + "," + number);
            req.update(RequireField.EXCEPTIONMESSAGE.getName(), req.getString(RequireField.EXCEPTIONMESSAGE.getName()) + "; " + message);
        }
    }
}
