/*
 * Builds and saves the production forecast report. Reference data is gathered first: material
 * number and name, the material plan's operator and demand model per material and creating org,
 * and summed real-time stock. createRefrenceDataSet left-joins these onto the calculation detail.
 * createNewDataSet collapses the result into one row per material and supply org, spreading demand
 * and supply quantities over the report periods. createForecastDatas turns each row into a bill
 * entry with per-period quantities stored as JSON. Each aggregated row is FIX_FIELDS followed by
 * alternating demand and supply columns, and createNewDataSet, addQty and periodQtys all rely on
 * that layout.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;

/**
 * 生产预测：自制件的计算明细关联物料、物料计划、库存，按报表方案的时间段汇总需求与供应，生成生产预测单（mrp_prodforecast）
 */
public class CalcProductionForecastUtils {

    /**
     * Leading columns of an aggregated row; createNewDataSet writes positions 0 to 7 directly, so
     * this order and FIX_TYPES must stay aligned with it.
     */
    private static final String[] FIX_FIELDS = {"offeringid", "offeringno", "offeringname", "supplyorg", "demandmodel", "operator", "qty", "isdemandmaterial"};
    private static final DataType[] FIX_TYPES = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType,
        DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.BooleanType};
    /**
     * Schema of the material plan data set, which the documents plan report also joins.
     */
    private static final String[] PLAN_FIELDS = {"masterid", "createorg", "operator", "demandmodel"};
    private static final DataType[] PLAN_TYPES = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType};
    /**
     * Keys of the map returned by getPlanInfos; each is pre-filled with a set, possibly empty.
     */
    private static final String[] PLAN_INFO_KEYS = {"storageorg", "warehouse", "location", "goodwarehouse", "goodlocation"};

    /** 物料基本信息：id, number, name */
    public static DataSet queryMaterialBaseInfo(String algoKey, Long versionId, Set<Long> materialIds) {
        return SnapshotDataUtils.queryDataSet(algoKey, versionId, "bd_material", "id, number, name",
            new QFilter[] {new QFilter("id", "in", materialIds)});
    }

    /**
     * 供应组织已审核、可用的物料计划：masterid, createorg, operator, demandmodel（物料计划的制造策略组中优先的策略的需求模式，
     * 没有时取编码为 MTS10 的策略的）
     */
    public static DataSet queryMaterialPlanInfo(String algoKey, Set<Long> materialIds, Set<Long> orgIds) {
        Map<Long, String> groupToModel = new HashMap<>(8);
        // Ordering by group id, then entry priority, lets putIfAbsent keep for each group the
        // first entry with a non-empty demand model, i.e. the one with the lowest priority value.
        try (DataSet groups = QueryServiceHelper.queryDataSet(algoKey, "mpdm_manustrategy_group",
            "id, entryentity.strategynumber.demandmodel demandmodel", null, "id, entryentity.priority")) {
            for (Row row : groups) {
                if (row.getString("demandmodel") != null && !row.getString("demandmodel").isEmpty()) {
                    groupToModel.putIfAbsent(row.getLong("id"), row.getString("demandmodel"));
                }
            }
        }
        // Looked up once; it is null when no strategy numbered MTS10 exists, and then plans whose
        // group has no demand model get null.
        DynamicObject mts10 = QueryServiceHelper.queryOne("mpdm_manustrategy", "demandmodel", new QFilter[] {new QFilter("number", "=", "MTS10")});
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(PLAN_FIELDS, PLAN_TYPES));
        QFilter filter = new QFilter("masterid", "in", materialIds);
        filter.and(new QFilter("createorg", "in", orgIds));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialplan", "masterid, createorg, operator, manufacturegroup", new QFilter[] {filter})) {
            String demandModel = groupToModel.get(row.getLong("manufacturegroup"));
            builder.append(row.getLong("masterid"), row.getLong("createorg"), row.getLong("operator"),
                demandModel == null && mts10 != null ? mts10.getString("demandmodel") : demandModel);
        }
        return builder.build();
    }

    /**
     * 计划方案的库存范围：storageorg 供应组织，warehouse、location 计划组织分录的仓库、仓位，goodwarehouse、goodlocation 良品仓分录的仓库、仓位
     */
    public static Map<String, Set<Long>> getPlanInfos(Long versionId, long planId) {
        // Every key is pre-filled so callers can use the sets without null checks.
        Map<String, Set<Long>> infos = new HashMap<>(8);
        for (String key : PLAN_INFO_KEYS) {
            infos.put(key, new HashSet<>());
        }
        QFilter[] filters = {new QFilter("id", "=", planId)};
        // Organisation entries and good-warehouse entries are read by separate queries, one per
        // entry collection.
        for (DynamicObject row : QueryServiceHelper.query("mrp_planprogram", "orgentryentity.supplyorg storageorg, "
            + "orgentryentity.warehouse warehouse, orgentryentity.location location", filters)) {
            addIds(infos, row, "storageorg", "warehouse", "location");
        }
        for (DynamicObject row : QueryServiceHelper.query("mrp_planprogram",
            "goodentryentity.goodwarehouse goodwarehouse, goodentryentity.goodlocation goodlocation", filters)) {
            addIds(infos, row, "goodwarehouse", "goodlocation");
        }
        return infos;
    }

    private static void addIds(Map<String, Set<Long>> infos, DynamicObject row, String... keys) {
        for (String key : keys) {
            // Zero ids are skipped, so the sets hold only filled values.
            if (row.getLong(key) != 0L) {
                infos.get(key).add(row.getLong(key));
            }
        }
    }

    /** 即时库存（im_inv_realbalance）按物料汇总：material, qty；库存组织、仓库、仓位为空时不限 */
    public static DataSet queryMaterialInventory(String algoKey, Long versionId, Set<Long> materialIds, Set<Long> storageOrgs,
        Set<Long> warehouses, Set<Long> locations, RptSchemeInfo info) {
        QFilter filter = new QFilter("material", "in", materialIds);
        String[] fields = {"org", "warehouse", "location"};
        List<Set<Long>> ranges = Arrays.asList(storageOrgs, warehouses, locations);
        for (int i = 0; i < fields.length; i++) {
            // A null or empty range adds no condition for that column; e.g. if only warehouses are
            // given, the filter is material plus warehouse.
            if (ranges.get(i) != null && !ranges.get(i).isEmpty()) {
                filter.and(new QFilter(fields[i], "in", ranges.get(i)));
            }
        }
        // Grouping by material leaves one qty per material, so the later join does not multiply
        // detail rows.
        return SnapshotDataUtils.queryDataSet(algoKey, versionId, "im_inv_realbalance", "material, baseqty qty", new QFilter[] {filter})
            .groupBy("material").sum("qty").finish();
    }

    /** 计算明细关联物料编码名称（offeringno, offeringname）、物料计划（operator, demandmodel，按物料与供应组织）、库存（qty） */
    public static DataSet createRefrenceDataSet(DataSet detail, DataSet materialBase, DataSet materialPlan, DataSet materialInv) {
        List<String> fields = new ArrayList<>(Arrays.asList(detail.getRowMeta().getFieldNames()));
        // Each finish() yields a new schema, so fields carries the growing list of detail columns
        // into the next select.
        DataSet ds = detail.leftJoin(materialBase.select("id, number offeringno, name offeringname")).on("entryentity.material", "id")
            .select(fields.toArray(new String[0]), new String[] {"offeringno", "offeringname"}).finish();
        fields.addAll(Arrays.asList("offeringno", "offeringname"));
        // The material plan matches on both material and supply org, so the same material can get
        // a different operator and demand model per org.
        ds = ds.leftJoin(materialPlan).on("entryentity.material", "masterid").on("entryentity.supplyorg", "createorg")
            .select(fields.toArray(new String[0]), new String[] {"operator", "demandmodel"}).finish();
        fields.addAll(Arrays.asList("operator", "demandmodel"));
        // Stock is matched on material only, as summed over the whole queried range.
        return ds.leftJoin(materialInv).on("entryentity.material", "material").select(fields.toArray(new String[0]), new String[] {"qty"}).finish();
    }

    /**
     * 按物料、供应组织一行：物料、计划员、需求模式、库存、是否需求物料（任一明细是其来源单据的顶层需求），各时间段的需求（需求日期所在段）与
     * 供应（调整日期所在段，未调整时为需求日期）数量：字段 demandqty0, supplyqty0, demandqty1, ...；需求来源已在明细中筛选
     */
    public static DataSet createNewDataSet(String algoKey, Map<String, Object> params, DataSet ds, List<Long> source) {
        // Number of report periods; each aggregated row gets two quantity slots per period.
        int periods = RptUtils.getColumns(params).size();
        // LinkedHashMap keeps groups in the order their first detail row appears, and that becomes
        // the output row order.
        Map<String, Object[]> rows = new LinkedHashMap<>();
        for (Row row : ds) {
            // The key is material and supply org joined by '|'. The reference values (number,
            // name, demand model, operator, stock) come only from the first detail row of each
            // group.
            Object[] values = rows.computeIfAbsent(row.getLong("entryentity.material") + "|" + row.getLong("entryentity.supplyorg"), k -> {
                Object[] v = new Object[FIX_FIELDS.length + periods * 2];
                v[0] = row.getLong("entryentity.material");
                v[1] = row.getString("offeringno");
                v[2] = row.getString("offeringname");
                v[3] = row.getLong("entryentity.supplyorg");
                v[4] = row.getString("demandmodel");
                v[5] = row.getLong("operator");
                // Missing stock becomes zero.
                v[6] = row.get("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
                v[7] = Boolean.FALSE;
                return v;
            });
            // The flag is an OR over the group's detail rows: one '1' marks the whole row as a
            // demand material.
            values[7] = (Boolean) values[7] || "1".equals(row.getString("isdemandmaterial"));
            BigDecimal qty = row.getBigDecimal("entryentity.demandqty");
            Date demandDate = row.getDate("entryentity.demanddate");
            Date adjustDate = row.getDate("entryentity.adjustdate");
            // Demand goes into the slots after the fixed fields, at step 2; e.g. with 3 periods
            // the array has 8 + 6 = 14 slots, and a demand date in period 1 lands at 8 + 1 * 2 =
            // 10.
            addQty(values, FIX_FIELDS.length, 2, RptUtils.getPeriodIndex(params, demandDate), qty);
            // Supply uses the next slot and is keyed by the adjust date if set, else the demand
            // date; e.g. an adjust date in period 2 lands at 9 + 2 * 2 = 13.
            addQty(values, FIX_FIELDS.length + 1, 2, RptUtils.getPeriodIndex(params, adjustDate == null ? demandDate : adjustDate), qty);
        }
        List<String> fields = new ArrayList<>(Arrays.asList(FIX_FIELDS));
        List<DataType> types = new ArrayList<>(Arrays.asList(FIX_TYPES));
        // Column names interleave demandqty i and supplyqty i, matching the slot layout filled
        // above.
        for (int i = 0; i < periods; i++) {
            fields.addAll(Arrays.asList("demandqty" + i, "supplyqty" + i));
            types.addAll(Arrays.asList(DataType.BigDecimalType, DataType.BigDecimalType));
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0]));
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // Slots that no detail row touched stay null rather than zero.
        rows.values().forEach(builder::append);
        return builder.build();
    }

    /** values 中第 offset + index * step 个数量加上 qty（index 为 -1 时不计） */
    static void addQty(Object[] values, int offset, int step, int index, BigDecimal qty) {
        // Index -1 (a date outside the report periods) or a null qty is ignored, so that quantity
        // does not appear in the report.
        if (index >= 0 && qty != null) {
            BigDecimal old = (BigDecimal) values[offset + index * step];
            // The first amount for a slot replaces null; later amounts are added to it.
            values[offset + index * step] = old == null ? qty : old.add(qty);
        }
    }

    /** 保存运算的生产预测单：每行一条分录，各时间段的需求、供应数量按列名记在 demandqty_tag、supplyqty_tag */
    public static void createForecastDatas(DataSet ds, String planNo, Map<String, Object> params) {
        DynamicObject bill = RptUtils.newBill("mrp_prodforecast", planNo, params);
        for (Row row : ds) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            // offeringid holds the material id written at slot 0.
            entry.set("material", row.getLong("offeringid"));
            entry.set("supplyorg", row.getLong("supplyorg"));
            entry.set("demandmodel", row.getString("demandmodel"));
            entry.set("operator", row.getLong("operator"));
            entry.set("invqty", row.getBigDecimal("qty"));
            entry.set("isdemandmaterial", row.getBoolean("isdemandmaterial"));
            // Rebuilds the interleaved array, so offset 0 with step 2 reads demands and offset 1
            // with step 2 reads supplies.
            Object[] qtys = periodQtys(row, RptUtils.getColumns(params).size());
            entry.set("demandqty_tag", RptUtils.toDateQty(params, qtys, 0, 2));
            entry.set("supplyqty_tag", RptUtils.toDateQty(params, qtys, 1, 2));
        }
        RptUtils.saveBill(bill);
    }

    /** 行的各时间段数量：demandqty0, supplyqty0, demandqty1, ... */
    static Object[] periodQtys(Row row, int periods) {
        // Position i * 2 holds period i's demand and i * 2 + 1 its supply; e.g. period 2 uses
        // positions 4 and 5.
        Object[] qtys = new Object[periods * 2];
        for (int i = 0; i < periods; i++) {
            qtys[i * 2] = row.getBigDecimal("demandqty" + i);
            qtys[i * 2 + 1] = row.getBigDecimal("supplyqty" + i);
        }
        return qtys;
    }
}
