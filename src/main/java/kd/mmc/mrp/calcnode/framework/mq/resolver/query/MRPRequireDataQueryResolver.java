/*
 * Loads the rows of one MRP data source and caches them per material for a calculation run.
 * execute first decides from the plan whether the model is a requirement or a supply source. It
 * then queries the source bill through the data-source query module and lays each result row out
 * in the matching calc table with newRow. It fills the fixed columns, converts types and groups
 * the rows by material, dropping rows that have no material or fall outside the select-bill scope.
 * cache and cacheRows write the grouped rows, per-material key lists and counters under one lock,
 * and execute records the row count and elapsed minutes for the model.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 按一个MRP数据源取需求或供给数据（同步执行）：行按运算数据表的列排列，按物料写入运算缓存
 * （分组 require-物料 / supply-物料，子键为 数据源#来源单据#），并记录各物料的行数；选单运算只取选中单据行及其相关需求
 * （调用方给出筛选条件 KEY_RES_CUSTOM_FILTER 时按该条件取数，可为 QFilter 或其序列化文本）
 */
public class MRPRequireDataQueryResolver implements IEventResolver {

    /** 即时库存：供给中的库存数据 */
    private static final String INVENTORY = "im_inv_realbalance";

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        long start = System.currentTimeMillis();
        String modelId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
        // A model ID listed among the plan's enabled requirements is a requirement source, and
        // every other ID is read as supply.
        boolean isRequire = ctx.getService(PlanModel.class).getEnabledRequires().contains(modelId);
        AbstractResModelDataTable table = isRequire ? ctx.requireDatas() : ctx.supplyDatas();
        DynamicObject source = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "mrp_resource_dataconfig");
        Object customFilter = event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER);
        // A String filter is deserialized and anything else is cast to QFilter, so a null filter
        // stays null and the model's own query applies.
        FetchDataQueryModule module = DataSourceUtil.getQueryModuleByModel(Long.valueOf(modelId), customFilter instanceof String
                ? QFilter.fromSerializedString((String) customFilter) : (QFilter) customFilter);
        // The module's main entity serves as the queried entity, as the bill entity column and as
        // part of the cache data key.
        String srcBill = module.getMt();
        Map<String, Integer> colIdx = table.getColIdx();
        int materialIdx = colIdx.get(isRequire ? RequireField.MATERIAL.getName() : SupplyField.MATERIAL.getName());
        // Select-bill scope applies only to requirement sources without a caller filter, so supply
        // sources and custom-filtered queries keep every row.
        Predicate<Object[]> selected = isRequire && customFilter == null && ctx.getService(CacheDatas.class).isSelectBillPlan()
                ? selectBillScope(ctx, modelId, colIdx) : null;
        // 齐套计划方案的在制单据（供应转需求字段的来源单据）：其供给为在制
        DynamicObject wipFields = ctx instanceof KDCloudCPSEnv ? ctx.getService(PlanModel.class).getPlan().getDynamicObject("wipbillfields") : null;
        // wipBill stays null outside the CPS environment, so ISONWORK is then false for every
        // supply row.
        String wipBill = wipFields == null ? null : wipFields.getString("srcbill");
        Map<String, List<Object[]>> rowsByMaterial = new LinkedHashMap<>();
        int count = 0;
        try (DataSet ds = DataSourceUtil.getDataSetByModel(module,
                QueryServiceHelper.queryDataSet(getClass().getSimpleName(), srcBill, module.getOql(), module.getqFilters(), null))) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                Object[] row = newRow(table, names, r);
                // The model number column gets the data source's name, not its ID.
                row[colIdx.get(CommonField.__MODEL_NUMBER__.getName())] = source.getString("name");
                if (isRequire) {
                    row[colIdx.get(RequireField.BILL_ENTITY.getName())] = srcBill;
                } else {
                    row[colIdx.get(SupplyField.BILL_ENTITY.getName())] = srcBill;
                    // ORIGINQTY starts equal to the queried quantity.
                    row[colIdx.get(SupplyField.ORIGINQTY.getName())] = row[colIdx.get(SupplyField.QTY.getName())];
                    row[colIdx.get(SupplyField.ISSTORAGEDATA.getName())] = INVENTORY.equals(srcBill);
                    // Only inventory rows without a date get the plan date, and other supply rows
                    // keep a null date.
                    if (INVENTORY.equals(srcBill) && row[colIdx.get(SupplyField.DATE.getName())] == null) {
                        // 库存在计划日期可用
                        row[colIdx.get(SupplyField.DATE.getName())] = ctx.getPlanDate();
                    }
                    row[colIdx.get(SupplyField.ISONWORK.getName())] = srcBill.equals(wipBill);
                    // Every supply row starts unoccupied with priority level 0.
                    row[colIdx.get(SupplyField.__IS_OCCUPIED__.getName())] = Boolean.FALSE;
                    row[colIdx.get(SupplyField.__PRIORITY_LEVEL__.getName())] = 0;
                }
                // Types are converted before the material check so that the Long cast below reads
                // the converted value.
                for (int i = 0; i < row.length; i++) {
                    row[i] = AbstractResModelDataTable.convert(table.getColType(i), row[i]);
                }
                // Rows with a null or zero material are dropped, as are rows the scope predicate
                // rejects, so count includes only kept rows.
                if (row[materialIdx] == null || (Long) row[materialIdx] == 0L || selected != null && !selected.test(row)) {
                    continue;
                }
                // Rows are grouped by the material ID's string form, for example 123 becomes
                // "123", which also names the cache group.
                rowsByMaterial.computeIfAbsent(String.valueOf(row[materialIdx]), k -> new ArrayList<>()).add(row);
                count++;
            }
        }
        cache(ctx, event, modelId, srcBill, isRequire, rowsByMaterial);
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), String.valueOf(count));
        // Elapsed milliseconds are divided by 60000 to get minutes at four decimals, rounded half
        // up: 90000 ms gives 1.5000 and 45 ms gives 0.0008.
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
                BigDecimal.valueOf(System.currentTimeMillis() - start).divide(BigDecimal.valueOf(60000L), 4, BigDecimal.ROUND_HALF_UP).toString());
    }

    /** 数据集的一行按列名（大写即运算表列名）放入运算表的新行 */
    public static Object[] newRow(AbstractResModelDataTable table, String[] names, Row r) {
        // Table columns absent from the dataset keep the values from table.newRow, and dataset
        // fields with no matching column are ignored.
        Object[] row = table.newRow();
        for (int i = 0; i < names.length; i++) {
            // Locale.ENGLISH keeps upper-casing independent of the server locale, where a Turkish
            // locale for example would map i to a dotted capital.
            Integer idx = table.getColIdx().get(names[i].toUpperCase(Locale.ENGLISH));
            if (idx != null) {
                row[idx] = r.get(i);
            }
        }
        return row;
    }

    /**
     * 选单运算的需求：选中的单据行（单据ID-分录ID，分录ID为0时整张单据），按依赖需求展开的数据源中母件为选单物料的相关需求；
     * 其他需求数据源不取数
     */
    private static Predicate<Object[]> selectBillScope(IMRPEnvProvider ctx, String modelId, Map<String, Integer> colIdx) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        String ctxId = ctx.getMRPContextId();
        // Selected bills recorded for this model take precedence over the dependent-requirement
        // rule below.
        String bills = cache.getSubDataMap(ctx, "selectbills").get(MRPRuntimeConsts.getSelectBillDataKey(ctxId, Long.valueOf(modelId)));
        if (bills != null) {
            Set<String> keys = new HashSet<>();
            for (Object[] bill : JSON.parseArray(bills, Object[].class)) {
                keys.add(bill[0] + "-" + bill[1]);
            }
            int billIdx = colIdx.get(RequireField.BILLID.getName());
            int entryIdx = colIdx.get(RequireField.BILLENTRYID.getName());
            // A row matches by its billId-entryId key, or by billId-0 when the whole bill was
            // selected.
            return row -> keys.contains(row[billIdx] + "-" + row[entryIdx]) || keys.contains(row[billIdx] + "-0");
        }
        String depends = cache.getData(ctx, MRPRuntimeConsts.getIsDependRequireDataSourceKey(ctxId));
        String materials = cache.getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctxId));
        // Without selected bills, a model listed as a dependent-requirement data source keeps the
        // rows whose parent product is one of the selected materials.
        if (depends != null && materials != null && JSON.parseArray(depends, String.class).contains(modelId)) {
            Set<String> parents = new HashSet<>(JSON.parseArray(materials, String.class));
            int productIdx = colIdx.get(RequireField.PRODUCT.getName());
            return row -> parents.contains(String.valueOf(row[productIdx]));
        }
        // Any other requirement source gets a predicate that rejects every row, so nothing from it
        // is cached.
        return row -> false;
    }

    private static void cache(IMRPEnvProvider ctx, MRPEvent event, String modelId, String srcBill, boolean isRequire,
            Map<String, List<Object[]>> rowsByMaterial) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        // All materials of this model share one data key built from the model ID, the source bill
        // and an empty third part.
        String dataKey = MRPRuntimeConsts.getDataKey(modelId, srcBill, "");
        rowsByMaterial.forEach((materialId, rows) -> cacheRows(ctx, dataKey, materialId, rows, isRequire));
        // The model ID maps to the event ID, and the separate key lists the material IDs this
        // event produced.
        cache.putData(ctx, modelId, event.getEventId());
        cache.putData(ctx, MRPRuntimeConsts.getSeparateKey(event.getEventId(), modelId), JSON.toJSONString(rowsByMaterial.keySet()));
    }

    /**
     * 物料的需求（isRequire）或供给行写入运算缓存：分组 require-物料 / supply-物料 的子键 dataKey，
     * 物料的数据键列表，各物料的行数；需求物料另记入 getRequireMaterialKey
     */
    public static void cacheRows(IMRPEnvProvider ctx, String dataKey, String materialId, List<Object[]> rows, boolean isRequire) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        String ctxId = ctx.getMRPContextId();
        // The class lock serializes the read-modify-write of each material's data key list across
        // threads in this JVM, so two resolvers cannot both read the list and lose one addition.
        synchronized (MRPRequireDataQueryResolver.class) {
            cache.putSubData(ctx, (isRequire ? "require-" : "supply-") + materialId, dataKey, JSON.toJSONString(rows));
            String keysKey = isRequire ? MRPRuntimeConsts.getMaterialKey4Require(ctxId, materialId)
                    : MRPRuntimeConsts.getMaterialKey4Supply(ctxId, materialId);
            String keys = cache.getData(ctx, keysKey);
            List<String> dataKeys = keys == null ? new ArrayList<>() : JSON.parseArray(keys, String.class);
            // A data key is appended only once, so a second call with the same key leaves the list
            // unchanged.
            if (!dataKeys.contains(dataKey)) {
                dataKeys.add(dataKey);
                cache.putData(ctx, keysKey, JSON.toJSONString(dataKeys));
            }
            // The summary count grows by the row count on every call, even when the data key was
            // already listed, and requirement calls also add to the requirement material counter.
            MRPCacheManager.getDStore(ctxId).mapIncrement(MRPRuntimeConsts.getSummarizeKey(ctxId), materialId, rows.size());
            if (isRequire) {
                MRPCacheManager.getDStore(ctxId).mapIncrement(MRPRuntimeConsts.getRequireMaterialKey(ctxId), materialId, rows.size());
            }
        }
    }
}
