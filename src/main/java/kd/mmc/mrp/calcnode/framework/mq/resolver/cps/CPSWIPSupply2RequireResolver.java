/*
 * Turns one material's in-process supply rows from a single bill entity into requirement rows for
 * kit analysis. execute reads the supply rows cached under supply-<material> and keeps those whose
 * data key names the entity. In select-bill runs it further keeps only the selected bill lines,
 * and it keys the kept rows by entry ID. toRequires queries those entries through the plan's
 * supply-to-requirement field mapping and takes quantity and model number from the matching supply
 * row. The resulting rows are cached as requirements, and the entry IDs are stored under the
 * event's order key even when there are none.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 齐套分析的在制转需求：一个物料（KEY_MATERIAL_ID）在单据实体（KEY_ENTITY_NUMBER）的供给中，选中的单据行
 * （选单运算时为选中单据，否则全部）按方案的供应转需求字段（wipbillfields）取单据数据，各成一行需求：
 * 数量为供给的未完成数量，日期为映射的开工日期，标记为在制（__ISONWORK__）且参与齐套（__IS_CALC_REQUIRE__），
 * 写入运算缓存 require-物料；这些单据的分录ID记在 getCPSOrderEntryIds(事件ID) 下，供取其用料清单需求
 */
public class CPSWIPSupply2RequireResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        String entity = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER));
        // With the flag off, the selected set stays empty and is never consulted, so every supply
        // row of the entity is taken.
        boolean isSelectBillPlan = MRPUtil.convert(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN), Boolean.FALSE);
        MRPCacheManager cache = MRPCacheManager.getInst();
        Set<String> selected = new HashSet<>();
        if (isSelectBillPlan) {
            // Each selectbills sub-entry is a JSON array of [billId, entryId] pairs, turned into
            // keys such as 1001-7, or 1001-0 when the entry ID is 0.
            for (String bills : cache.getSubDataMap(ctx, "selectbills").values()) {
                for (Object[] bill : JSON.parseArray(bills, Object[].class)) {
                    selected.add(bill[0] + "-" + bill[1]);
                }
            }
        }
        // 选中单据行的供给：分录ID -> 供给行
        Map<String, Integer> supplyIdx = ctx.supplyDatas().getColIdx();
        // LinkedHashMap keeps the cached row order, and a repeated entry ID keeps the last supply
        // row seen for it.
        Map<Long, Object[]> orders = new LinkedHashMap<>();
        String dataKey = null;
        for (Map.Entry<String, String> data : cache.getSubDataMap(ctx, "supply-" + materialId).entrySet()) {
            // The second part of the split data key is the source bill entity, so supply rows
            // cached from other bills are skipped.
            if (!entity.equals(MRPRuntimeConsts.splitDataKey(data.getKey())[1])) {
                continue;
            }
            // dataKey ends up holding the key of the last matching entry, and all collected
            // requirement rows are cached under that key.
            dataKey = data.getKey();
            for (Object[] supply : JSON.parseArray(data.getValue(), Object[].class)) {
                Object billId = supply[supplyIdx.get(SupplyField.BILLID.getName())];
                Object entryId = supply[supplyIdx.get(SupplyField.BILLENTRYID.getName())];
                // A key of billId-0 means the whole bill was selected, so every entry of that bill
                // passes.
                if (!isSelectBillPlan || selected.contains(billId + "-" + entryId) || selected.contains(billId + "-0")) {
                    // The entry ID is converted to long with 0 as the fallback, matching how
                    // toRequires converts the queried entry ID when it looks the supply row back
                    // up.
                    orders.put(MRPUtil.convert(entryId, 0L), supply);
                }
            }
        }
        // When nothing matched, no query runs and no requirement rows are cached, which also keeps
        // a null dataKey from reaching cacheRows.
        if (!orders.isEmpty()) {
            MRPRequireDataQueryResolver.cacheRows(ctx, dataKey, materialId, toRequires(ctx, entity, orders, supplyIdx), true);
        }
        // Written even when empty, as a JSON array of longs such as [501,502] or [].
        cache.putData(ctx, MRPRuntimeConsts.getCPSOrderEntryIds(event.getEventId()), JSON.toJSONString(orders.keySet()));
    }

    /** 按供应转需求字段（需求字段 -> 单据字段）查询单据行，转为需求行 */
    private static List<Object[]> toRequires(IMRPEnvProvider ctx, String entity, Map<Long, Object[]> orders, Map<String, Integer> supplyIdx) {
        AbstractResModelDataTable table = ctx.requireDatas();
        Map<String, Integer> colIdx = table.getColIdx();
        // The map runs from requirement column to bill field expression, and each pair becomes a
        // select item "(expr) AS column" so result names line up with requirement columns.
        Map<String, Object> fields = ctx.getService(PlanModel.class).getWipSupply2Require();
        List<String> selFields = new ArrayList<>();
        fields.forEach((target, src) -> selFields.add("(" + src + ") AS " + target));
        // The bill field mapped to the lowercase requirement entry ID column limits the query to
        // exactly the collected entry IDs.
        String entryField = (String) fields.get(RequireField.BILLENTRYID.getName().toLowerCase(Locale.ENGLISH));
        FetchDataQueryModule module = new FetchDataQueryModule(entity, selFields,
                new QFilter[] { new QFilter(entryField, "in", new ArrayList<>(orders.keySet())) });
        List<Object[]> requires = new ArrayList<>();
        try (DataSet ds = DataSourceUtil.getDataSetByModel(module,
                QueryServiceHelper.queryDataSet(CPSWIPSupply2RequireResolver.class.getSimpleName(), entity, module.getOql(), module.getqFilters(), null))) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                Object[] row = MRPRequireDataQueryResolver.newRow(table, names, r);
                // The queried entry ID finds its supply row, and quantity and model number come
                // from supply rather than from the bill.
                Object[] supply = orders.get(MRPUtil.convert(row[colIdx.get(RequireField.BILLENTRYID.getName())], 0L));
                row[colIdx.get(RequireField.QTY.getName())] = supply[supplyIdx.get(SupplyField.QTY.getName())];
                row[colIdx.get(RequireField.BILL_ENTITY.getName())] = entity;
                row[colIdx.get(CommonField.__MODEL_NUMBER__.getName())] = supply[supplyIdx.get(CommonField.__MODEL_NUMBER__.getName())];
                row[colIdx.get(RequireField.__ISONWORK__.getName())] = Boolean.TRUE;
                row[colIdx.get(RequireField.__IS_CALC_REQUIRE__.getName())] = Boolean.TRUE;
                // Conversion runs after all assignments so the values set above also take each
                // column's declared type.
                for (int i = 0; i < row.length; i++) {
                    row[i] = AbstractResModelDataTable.convert(table.getColType(i), row[i]);
                }
                requires.add(row);
            }
        }
        return requires;
    }
}
