/*
 * Builds and saves the documents plan report. Callers first query the material plan, general
 * stock, good-warehouse stock and non-standard stock data sets, and flag top-level demand rows.
 * relateDataSet then joins these onto the calculation detail by supply material, adding supply org
 * for the material plan. createNewDataSet tags each row with the period of its demand date, and
 * createDocumentsDatas writes one bill entry per row. The joins rely on each quantity set having
 * material as its first column and its quantity as the second.
 */
package kd.mmc.mrp.rpt.util;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;

/**
 * 交单计划：非外购件的每条计算明细（需求单据、供应单据、日期、数量、业务员）关联物料计划、库存、良品库存、非标库存，生成交单计划（mrp_documentsplan）
 */
public class CalcDocumentsPlanUtils {

    /**
     * Column types shared by the two-column material/quantity sets built here: a long material id
     * and a decimal quantity.
     */
    private static final DataType[] QTY_TYPES = {DataType.LongType, DataType.BigDecimalType};

    public static DataSet queryMaterialPlanInfo(String algoKey, Set<Long> materialIds, Set<Long> orgIds) {
        // Delegates so both reports read material plans through the same query.
        return CalcProductionForecastUtils.queryMaterialPlanInfo(algoKey, materialIds, orgIds);
    }

    public static DataSet dealDatasWithResource(DataSet detail) {
        // An empty prefix means the detail columns are named without a prefix.
        return RptUtils.markDemandMaterial(detail, "");
    }

    /** 计划方案库存范围内的库存：material, invqty */
    public static DataSet queryMaterialInvQty(String algoKey, Set<Long> materialIds, Set<Long> storageOrgs, Set<Long> warehouses,
        Set<Long> locations, RptSchemeInfo info) {
        return CalcProductionForecastUtils.queryMaterialInventory(algoKey, null, materialIds, storageOrgs, warehouses, locations, info)
            .select("material, qty invqty");
    }

    /** 良品仓的库存：material, goodqty；计划方案没有良品仓时为空 */
    public static DataSet queryMaterialGoodInvQty(String algoKey, Set<Long> materialIds, Set<Long> storageOrgs, Set<Long> warehouses,
        Set<Long> locations, RptSchemeInfo info) {
        if (warehouses == null || warehouses.isEmpty()) {
            // An empty set with the same two columns keeps the later join in relateDataSet valid
            // and gives every row a null goodqty.
            return Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(new String[] {"material", "goodqty"}, QTY_TYPES)).build();
        }
        return CalcProductionForecastUtils.queryMaterialInventory(algoKey, null, materialIds, storageOrgs, warehouses, locations, info)
            .select("material, qty goodqty");
    }

    /** 非标库存（带配置号的即时库存）：material, nostandardqty；orgId 为 0 时不限组织 */
    public static DataSet queryMaterialNoStandardQty(String algoKey, long orgId, Set<Long> materialIds) {
        QFilter filter = new QFilter("material", "in", materialIds);
        // Only balances carrying a non-zero configuration code count as non-standard stock.
        filter.and(new QFilter("configuredcode", "!=", 0L));
        if (orgId != 0L) {
            filter.and(new QFilter("org", "=", orgId));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(new String[] {"material", "nostandardqty"}, QTY_TYPES));
        for (DynamicObject row : QueryServiceHelper.query("im_inv_realbalance", "material, baseqty", new QFilter[] {filter})) {
            builder.append(row.getLong("material"), row.getBigDecimal("baseqty"));
        }
        // Summing by material turns several balance rows for one material into a single row, so
        // the later join adds no duplicate detail rows.
        return builder.build().groupBy("material").sum("nostandardqty").finish();
    }

    /** 明细关联：planoperator、demandmodel（供应物料在供应组织的物料计划），invqty、goodqty、nostandardqty（供应物料的） */
    public static DataSet relateDataSet(DataSet calDetail, DataSet materialPlan, DataSet materialInv, DataSet materialGoodInv,
        DataSet materialNoStandard) {
        List<String> fields = new ArrayList<>(Arrays.asList(calDetail.getRowMeta().getFieldNames()));
        // Each finish() yields a new schema, so fields carries the growing list of column names
        // into the next select.
        DataSet ds = calDetail.leftJoin(materialPlan.select("masterid, createorg, operator planoperator, demandmodel"))
            .on("supmaterial", "masterid").on("supplyorg", "createorg")
            .select(fields.toArray(new String[0]), new String[] {"planoperator", "demandmodel"}).finish();
        fields.addAll(Arrays.asList("planoperator", "demandmodel"));
        for (DataSet qty : new DataSet[] {materialInv, materialGoodInv, materialNoStandard}) {
            // Index 1 picks the quantity column name (invqty, goodqty or nostandardqty), because
            // every input set has material first.
            String name = qty.getRowMeta().getFieldNames()[1];
            ds = ds.leftJoin(qty).on("supmaterial", "material").select(fields.toArray(new String[0]), new String[] {name}).finish();
            fields.add(name);
        }
        return ds;
    }

    /** 每条明细加字段 period：需求日期所在的报表时间段的列名 */
    public static DataSet createNewDataSet(String algoKey, Map<String, Object> params, DataSet ds) {
        List<String> fields = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        List<DataType> types = new ArrayList<>(Arrays.asList(ds.getRowMeta().getDataTypes()));
        fields.add("period");
        types.add(DataType.StringType);
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(
            RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0])));
        for (Row row : ds) {
            Object[] values = new Object[fields.size()];
            // Copies values by position, relying on the new row meta listing the source fields in
            // the same order with period appended last.
            for (int i = 0; i < values.length - 1; i++) {
                values[i] = row.get(i);
            }
            int period = RptUtils.getPeriodIndex(params, row.getDate("demanddate"));
            // A missing demand date, or one outside every period, leaves period null; otherwise
            // the index selects the column name, e.g. index 2 gives the third column.
            values[values.length - 1] = period < 0 ? null : RptUtils.getColumns(params).get(period);
            builder.append(values);
        }
        return builder.build();
    }

    /** 保存运算的交单计划：每条明细一条分录（supmaterial 记为物料，明细的 operator 为供应业务员，planoperator 为计划员） */
    public static void createDocumentsDatas(DataSet ds, String planNo, Map<String, Object> params) {
        DynamicObject bill = RptUtils.newBill("mrp_documentsplan", planNo, params);
        String[] fields = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            Map<String, ?> props = entry.getDataEntityType().getProperties();
            for (String field : fields) {
                // Renames supmaterial to material, operator to supplyoperator and planoperator to
                // operator; other fields keep their names, and any field without a matching entry
                // property is skipped.
                String name = "supmaterial".equals(field) ? "material" : "operator".equals(field) ? "supplyoperator"
                    : "planoperator".equals(field) ? "operator" : field;
                if (props.containsKey(name)) {
                    // isdemandmaterial arrives as the string '1' or '0' from markDemandMaterial
                    // and is stored as a boolean.
                    entry.set(name, "isdemandmaterial".equals(field) ? "1".equals(row.getString(field)) : row.get(field));
                }
            }
        }
        // A detail set with no rows produces no saved bill.
        RptUtils.saveBill(bill);
    }
}
