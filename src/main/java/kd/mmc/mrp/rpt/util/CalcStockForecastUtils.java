/*
 * Builds the stock-preparation forecast in stages that the caller chains together. Query helpers
 * produce per-material quantity sets for on-hand supply, dull supply, and next-week and next-month
 * demand, and relateDataSet left-joins them onto the calculation detail. dealPbomDatas gathers the
 * production-BOM children of the detail materials into a shared map. createNewDataSet pivots the
 * joined rows into one row per material and supply org, with a demand/supply column pair per
 * report period, and adds derived child rows. createStockDatas saves the result as one
 * mrp_stockforecast bill.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * 备料预测：非外购件的计算明细关联物料、物料计划、库存、在库供应、近期需求、呆滞量，按报表方案的时间段汇总需求与供应，并按生产BOM
 * 展开子项（需求、供应 x 单位用量），生成备料预测单（mrp_stockforecast）
 */
public class CalcStockForecastUtils {

    /**
     * Order matters: 0 material, 1 parent, 2 ispbom, 3 supplyorg, 7 isdemandmaterial, 8 stock qty.
     * createNewDataSet writes by these indexes, and FIX_TYPES must stay aligned with them.
     */
    private static final String[] FIX_FIELDS = {"material", "parentmaterial", "ispbom", "supplyorg", "demandmodel", "operator",
        "isserviceuse", "isdemandmaterial", "qty", "instockqty", "weekqty", "monthqty", "dullqty"};
    private static final DataType[] FIX_TYPES = {DataType.LongType, DataType.LongType, DataType.BooleanType, DataType.LongType,
        DataType.StringType, DataType.LongType, DataType.StringType, DataType.BooleanType, DataType.BigDecimalType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};
    /** 从关联结果取值的固定字段（下标 3 起） */
    private static final String[] ROW_FIELDS = {"entryentity.supplyorg", "demandmodel", "operator", "isserviceuse", null, "qty",
        "instockqty", "weekqty", "monthqty", "dullqty"};
    /**
     * Row layout of the week and month demand builders: material id and quantity.
     */
    private static final DataType[] QTY_TYPES = {DataType.LongType, DataType.BigDecimalType};

    public static DataSet dealDatasWithResource(DataSet detail) {
        return RptUtils.markDemandMaterial(detail, "entryentity.");
    }

    public static DataSet queryMaterialPlanInfo(String algoKey, Set<Long> materialIds, Set<Long> orgIds) {
        return CalcProductionForecastUtils.queryMaterialPlanInfo(algoKey, materialIds, orgIds);
    }

    public static DataSet queryMaterialInventory(String algoKey, Set<Long> materialIds, Set<Long> storageOrgs, Set<Long> warehouses,
        Set<Long> locations, RptSchemeInfo info) {
        return CalcProductionForecastUtils.queryMaterialInventory(algoKey, null, materialIds, storageOrgs, warehouses, locations, info);
    }

    /** 在库供应量：明细中由即时库存供应的数量，按物料：material, instockqty */
    public static DataSet getInvQtyDataSet(DataSet detail) {
        // Counts only supply rows whose supply bill is the real-time inventory balance.
        return sumSupplyQty(detail.filter("entryentity.supplybillf7 == 'im_inv_realbalance'"), "instockqty");
    }

    /** 呆滞量：明细中建议延后、建议取消的供应数量，按物料：material, dullqty */
    public static DataSet getDullQtyDataSet(DataSet detail) {
        // Supply flagged for delay or cancellation counts as dull stock.
        return sumSupplyQty(detail.filter(String.format("entryentity.adjustsuggest == '%s' or entryentity.adjustsuggest == '%s'",
            BillAdjustStrategy.DELAY.getAlias(), BillAdjustStrategy.CANCEL.getAlias())), "dullqty");
    }


    private static DataSet sumSupplyQty(DataSet detail, String alias) {
        // The second output column takes the alias name, because relateDataSet reads a quantity
        // set's second field name as the column to bring in.
        return detail.groupBy("entryentity.material").sum("entryentity.supplyqty").finish()
            .select("entryentity.material material, entryentity.supplyqty " + alias);
    }

    /** 最近一周需求：报表方案各需求来源中需求日期在今天起七天内的数量，按物料：material, weekqty */
    public static DataSet queryWeekQty(String algoKey, RptSchemeInfo info) {
        return querySourceQty(algoKey, info, Calendar.WEEK_OF_YEAR, "weekqty");
    }

    /** 最近一个月需求：报表方案各需求来源中需求日期在今天起一个月内的数量，按物料：material, monthqty */
    public static DataSet queryMonthQty(String algoKey, RptSchemeInfo info) {
        return querySourceQty(algoKey, info, Calendar.MONTH, "monthqty");
    }

    private static DataSet querySourceQty(String algoKey, RptSchemeInfo info, int calendarField, String alias) {
        Calendar cal = Calendar.getInstance();
        OrgBasedCalendarModel.nomalize(cal);
        Date from = cal.getTime();
        // The window runs from today's midnight up to, but not including, the same moment one week
        // or one month later.
        cal.add(calendarField, 1);
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(new String[] {"material", alias}, QTY_TYPES));
        for (Long sourceId : info.getSource()) {
            String dateField = DataSourceUtil.getSrcMaterialField(BusinessDataServiceHelper.loadSingleFromCache(sourceId, "mrp_resource_dataconfig"),
                "entryentity.date");
            // Sources whose data config maps no date field are skipped.
            if (dateField.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter(dateField, ">=", from);
            filter.and(new QFilter(dateField, "<", cal.getTime()));
            FetchDataQueryModule module = DataSourceUtil.getQueryModuleByModel(sourceId, filter);
            // Each source's DataSet is closed once its rows are copied into the builder.
            try (DataSet ds = DataSourceUtil.getDataSetByModel(module,
                QueryServiceHelper.queryDataSet(algoKey, module.getMt(), module.getOql(), module.getqFilters(), null))) {
                for (Row row : ds) {
                    builder.append(row.getLong("entryentity.material"), row.getBigDecimal("entryentity.qty"));
                }
            }
        }
        // Grouping runs across all sources, so a material's quantity is its total from every
        // source.
        return builder.build().groupBy("material").sum(alias).finish();
    }

    /** 明细关联：isserviceuse（物料），operator、demandmodel（物料计划），qty（库存），instockqty、weekqty、monthqty、dullqty */
    public static DataSet relateDataSet(DataSet calDetail, DataSet materialBase, DataSet materialPlan, DataSet materialInv, DataSet invQty,
        DataSet weekQty, DataSet monthQty, DataSet dullQty) {
        // fields tracks the running column list: each join keeps all columns so far and adds new
        // ones, so the list must grow in the same order.
        List<String> fields = new ArrayList<>(Arrays.asList(calDetail.getRowMeta().getFieldNames()));
        DataSet ds = calDetail.leftJoin(materialBase).on("entryentity.material", "id")
            .select(fields.toArray(new String[0]), new String[] {"isserviceuse"}).finish();
        fields.add("isserviceuse");
        // Plan info is matched by material and by the detail's supply org.
        ds = ds.leftJoin(materialPlan).on("entryentity.material", "masterid").on("entryentity.supplyorg", "createorg")
            .select(fields.toArray(new String[0]), new String[] {"operator", "demandmodel"}).finish();
        fields.addAll(Arrays.asList("operator", "demandmodel"));
        // Quantity sets join on material only; each needs a material column and its value in the
        // second position.
        for (DataSet qty : new DataSet[] {materialInv, invQty, weekQty, monthQty, dullQty}) {
            String name = qty.getRowMeta().getFieldNames()[1];
            ds = ds.leftJoin(qty).on("entryentity.material", "material").select(fields.toArray(new String[0]), new String[] {name}).finish();
            fields.add(name);
        }
        return ds;
    }

    /**
     * 明细物料在供应组织的生产BOM子项记入 pbomDatas（键 母件|子项|组织：parent、child、org、unitqty 单位用量 = 分子 / 分母、qty 子项在这些组织的库存）
     */
    public static DataSet dealPbomDatas(String algoKey, DataSet ds, Set<Long> orgIds, Map<String, Map<String, Object>> pbomDatas) {
        Set<Long> parents = new HashSet<>();
        // Iterates a copy so that ds can still be returned and read.
        for (Row row : ds.copy()) {
            parents.add(row.getLong("entryentity.material"));
        }
        QFilter filter = new QFilter("materialid", "in", parents);
        filter.and(new QFilter("createorg", "in", orgIds));
        Set<Long> children = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", "materialid parent, createorg org, entryentity.entrymaterialid child, "
            + "entryentity.entryqtynumerator numerator, entryentity.entryqtydenominator denominator", new QFilter[] {filter})) {
            BigDecimal denominator = row.getBigDecimal("denominator");
            Map<String, Object> pbom = new HashMap<>(8);
            pbom.put("parent", row.getLong("parent"));
            pbom.put("child", row.getLong("child"));
            pbom.put("org", row.getLong("org"));
            // Unit usage is numerator / denominator at 10 decimals, rounded half up, with a zero
            // denominator treated as 1. Example: 3 / 4 gives 0.7500000000, and 5 / 0 gives
            // 5.0000000000.
            pbom.put("unitqty", row.getBigDecimal("numerator").divide(denominator.signum() == 0 ? BigDecimal.ONE : denominator, 10,
                RoundingMode.HALF_UP));
            // Key is parent|child|org; the first entry for a key is kept and later duplicates are
            // ignored.
            pbomDatas.putIfAbsent(row.getLong("parent") + "|" + row.getLong("child") + "|" + row.getLong("org"), pbom);
            children.add(row.getLong("child"));
        }
        Map<Long, BigDecimal> childQty = new HashMap<>(8);
        // Reads the children's stock in the same orgs; if a child has several inventory rows, the
        // last one read is kept.
        try (DataSet inv = queryMaterialInventory(algoKey, children, orgIds, null, null, null)) {
            for (Row row : inv) {
                childQty.put(row.getLong("material"), row.getBigDecimal("qty"));
            }
        }
        // Every entry in the map, including ones added by earlier calls, gets qty, which is 0 when
        // its child has no inventory row.
        pbomDatas.values().forEach(pbom -> pbom.put("qty", childQty.getOrDefault((Long) pbom.get("child"), BigDecimal.ZERO)));
        return ds;
    }

    /**
     * 按物料、供应组织一行（固定字段与各时间段的 demandqty0, supplyqty0, ...：需求按需求日期，供应按调整日期或需求日期），
     * 其后每个有生产BOM子项的行加该供应组织BOM的子项行：需求、供应为母件的 x 单位用量，库存为子项的
     */
    public static DataSet createNewDataSet(String algoKey, Map<String, Object> params, DataSet ds, Map<String, Map<String, Object>> pbomDatas) {
        int periods = RptUtils.getColumns(params).size();
        // The row holds 13 fixed columns plus a demand/supply pair per period. With 3 periods the
        // width is 19, demand sits at 13, 15, 17 and supply at 14, 16, 18.
        int width = FIX_FIELDS.length + periods * 2;
        Map<String, Object[]> rows = new LinkedHashMap<>();
        for (Row row : ds) {
            // Detail rows with the same material and supply org merge into one row, whose fixed
            // values come from the first such row.
            Object[] values = rows.computeIfAbsent(row.getLong("entryentity.material") + "|" + row.getLong("entryentity.supplyorg"), k -> {
                Object[] v = new Object[width];
                v[0] = row.getLong("entryentity.material");
                v[2] = Boolean.FALSE;
                for (int i = 0; i < ROW_FIELDS.length; i++) {
                    // ROW_FIELDS fills columns 3 to 12; its null slot falls on column 7
                    // (isdemandmaterial), which starts false.
                    v[i + 3] = ROW_FIELDS[i] == null ? Boolean.FALSE : row.get(ROW_FIELDS[i]);
                }
                return v;
            });
            // Once any merged detail row is marked '1', the row stays a demand material.
            values[7] = (Boolean) values[7] || "1".equals(row.getString("isdemandmaterial"));
            BigDecimal qty = row.getBigDecimal("entryentity.demandqty");
            Date demandDate = row.getDate("entryentity.demanddate");
            Date adjustDate = row.getDate("entryentity.adjustdate");
            CalcProductionForecastUtils.addQty(values, FIX_FIELDS.length, 2, RptUtils.getPeriodIndex(params, demandDate), qty);
            // Supply goes into the period of the adjusted date when there is one, otherwise the
            // demand date; demand always uses the demand date.
            CalcProductionForecastUtils.addQty(values, FIX_FIELDS.length + 1, 2,
                RptUtils.getPeriodIndex(params, adjustDate == null ? demandDate : adjustDate), row.getBigDecimal("entryentity.supplyqty"));
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows.values()) {
            result.add(values);
            for (Map<String, Object> pbom : pbomDatas.values()) {
                // Child rows come from the BOMs of this row's material in this row's supply org,
                // and each is placed right after its parent row.
                if (!pbom.get("parent").equals(values[0]) || !pbom.get("org").equals(values[3])) {
                    continue;
                }
                Object[] child = new Object[width];
                child[0] = pbom.get("child");
                child[1] = values[0];
                child[2] = Boolean.TRUE;
                child[3] = values[3];
                child[7] = Boolean.FALSE;
                // Child stock comes from dealPbomDatas; columns 4 to 6 and 9 to 12 stay null, and
                // ispbom is true.
                child[8] = pbom.get("qty");
                for (int i = FIX_FIELDS.length; i < width; i++) {
                    // Each period quantity is the parent's times the unit usage, with trailing
                    // zeros stripped, and empty periods stay null. Example: parent demand 10 ×
                    // 0.5000000000 gives 5.
                    child[i] = values[i] == null ? null : ((BigDecimal) values[i]).multiply((BigDecimal) pbom.get("unitqty")).stripTrailingZeros();
                }
                result.add(child);
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(FIX_FIELDS));
        List<DataType> types = new ArrayList<>(Arrays.asList(FIX_TYPES));
        // Column names and types follow the same layout as the value arrays.
        for (int i = 0; i < periods; i++) {
            fields.addAll(Arrays.asList("demandqty" + i, "supplyqty" + i));
            types.addAll(Arrays.asList(DataType.BigDecimalType, DataType.BigDecimalType));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(
            RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0])));
        result.forEach(builder::append);
        return builder.build();
    }

    /** 保存运算的备料预测单：每行一条分录，各时间段的需求、供应数量按列名记在 demandqty_tag、supplyqty_tag */
    public static void createStockDatas(DataSet ds, String runLogNumber, Map<String, Object> params) {
        // All rows go into one bill, which is saved once at the end.
        DynamicObject bill = RptUtils.newBill("mrp_stockforecast", runLogNumber, params);
        for (Row row : ds) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            for (String field : FIX_FIELDS) {
                // Fixed fields copy by name, except the stock qty column, which is stored as
                // invqty.
                entry.set("qty".equals(field) ? "invqty" : field, row.get(field));
            }
            Object[] qtys = CalcProductionForecastUtils.periodQtys(row, RptUtils.getColumns(params).size());
            // Within each period pair, demand is at offset 0 and supply at offset 1.
            entry.set("demandqty_tag", RptUtils.toDateQty(params, qtys, 0, 2));
            entry.set("supplyqty_tag", RptUtils.toDateQty(params, qtys, 1, 2));
        }
        RptUtils.saveBill(bill);
    }
}
