/*
 * Database helpers for forecasting: a batch insert, a lookup of a plan program's waste warehouses
 * and their organizations, and a check that a date-set record exists. The queries run inside
 * try-with-resources, so each DataSet is closed even when a read throws.
 */
package kd.mmc.mrp.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 预测的公共方法
 */
public class ForecastUtils {

    /** 批量写入预测分录 */
    public static void batchSave(DBRoute route, String insertSql, List<Object[]> params) {
        // Runs insertSql once for each parameter array in params, on the given route.
        DB.executeBatch(route, insertSql, params);
    }

    /** 计划方案的废料仓库及其库存组织（wasteentryentity） */
    public static Tuple<Set<Long>, Set<Long>> getWasteStockIdsAndOrgIds(ORM orm, long planId) {
        // Both sets drop duplicates, so they do not line up by position: one warehouse listed
        // under two organizations adds one warehouse id and two organization ids.
        Set<Long> warehouseIds = new HashSet<>();
        Set<Long> orgIds = new HashSet<>();
        try (DataSet dataSet = orm.queryDataSet("ForecastUtils", "mrp_planprogram",
            "wasteentryentity.wastewarehouse warehouse, wasteentryentity.wasteorg org", new QFilter[] {new QFilter("id", "=", planId)})) {
            for (Row row : dataSet) {
                // Rows whose warehouse is null or 0 are skipped, and so is their organization. For
                // other rows the organization is added as read, so a null organization can enter
                // orgIds.
                if (row.getLong("warehouse") != null && row.getLong("warehouse") != 0L) {
                    warehouseIds.add(row.getLong("warehouse"));
                    orgIds.add(row.getLong("org"));
                }
            }
        }
        // The first item of the tuple holds the warehouse ids and the second holds the
        // organization ids.
        return Tuple.create(warehouseIds, orgIds);
    }

    /** 预测的时间段设置（mrp_dateset）；没有时为空，取缺省周期 */
    public static Object getDateSetId(Long datasetId) {
        // Returns null for a null or 0 id without running a query.
        if (datasetId == null || datasetId == 0L) {
            return null;
        }
        try (DataSet dataSet = ORM.create().queryDataSet("ForecastUtils", "mrp_dateset", "id",
            new QFilter[] {new QFilter("id", "=", datasetId)})) {
            // Returns the id it was given only when an mrp_dateset row with that id exists;
            // otherwise it returns null.
            return dataSet.hasNext() ? datasetId : null;
        }
    }
}
