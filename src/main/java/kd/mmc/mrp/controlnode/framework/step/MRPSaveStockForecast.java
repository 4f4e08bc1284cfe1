/*
 * Builds stock forecast report data after an MRP run for the current plan, provided an audited
 * report scheme exists and covers that plan. Material IDs come from the run's BOM data. Cached
 * material details become a detail DataSet, and its demand dates give the report's date range.
 * That detail is then joined with material base, plan, inventory, dull-stock and recent-demand
 * datasets before stock data is written for the run log. The supplyOrgIds set is filled while the
 * detail rows are built, so that step must run before the plan-info and PBOM steps that read it.
 * Failures go to the step log instead of propagating, and all Algo datasets are closed at the end.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.rpt.enmus.RptTypeEnum;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.rpt.util.CalcProductionForecastUtils;
import kd.mmc.mrp.rpt.util.CalcStockForecastUtils;
import kd.mmc.mrp.rpt.util.RptUtils;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPSaveStockForecast extends AbstractMRPStep {

    /**
     * Class name used as the Algo key for every DataSet built or queried in this step.
     */
    private final String algoKey = this.getClass().getName();
    private static final Log log = LogFactory.getLog(MRPSaveStockForecast.class);
    /**
     * Column layout of the detail DataSet; name order must match fieldType and the 18 value
     * positions filled in createCalDeatailDataSet.
     */
    private static final String[] fields = { "entryentity.material", "entryentity.supplyqty",
        "entryentity.supplyorg", "entryentity.demanddate", "entryentity.demandqty",
        "entryentity.adjustdate", "entryentity.adjustqty", "entryentity.demandbillf7",
        "entryentity.supplybillf7", "entryentity.adjustsuggest", "entryentity.billno",
        "entryentity.requireoperator", "entryentity.billentryseq", "entryentity.demandbilltype",
        "entryentity.reqsourcebillno", "entryentity.billid", "entryentity.billentryid", "entryentity.llc"};
    private static final DataType[] fieldType =
        { DataType.LongType, DataType.BigDecimalType, DataType.LongType, DataType.DateType, DataType.BigDecimalType,
            DataType.DateType, DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType,
            DataType.LongType, DataType.LongType, DataType.StringType};

    /**
     * Column layout of the per-material plan rows from createMaterialMap, paired index by index
     * with planFieldsType.
     */
    private static final String[] planFields = { "masterid", "createorg", "operator", "demandmodel" };
    private static final DataType[] planFieldsType =
        { DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType };
    /**
     * Reused log-message buffer; callers reset its length before appending.
     */
    private final StringBuilder sb;
    private final Long versionId;
    /**
     * Collects the supply org of each detail row kept by createCalDeatailDataSet; read later by
     * queryMaterialPlanInfo and dealPbomDatas.
     */
    private Set<Long> supplyOrgIds;

    public MRPSaveStockForecast(IMRPEnvProvider ctx) {
        super(ctx);
        // Snapshot version of this run, used for the plan-info and bd_material snapshot queries.
        versionId = SnapshotDataUtils.getVersionIdByRunLogNumber(ctx.getRunLogNumber());
        sb = new StringBuilder();
        supplyOrgIds = new HashSet<Long>();
    }

    @Override
    protected void innerExecute() {
        try {
            // A non-numeric plan ID throws here and ends up in the catch block below.
            long planId = Long.parseLong(ctx.getPlanId());
            String logNumber = ctx.getRunLogNumber();
            // 判断此方案是否已勾选
            RptSchemeInfo rptSchemeInfo = RptUtils.getRptSchemeInfo(0L, RptTypeEnum.STOCK_FORECAST.getValue());
            if (rptSchemeInfo == null) {
                throw new KDBizException(ResManager.loadKDString("不存在审核且可用的报表方案。", "MRPSaveStockForecast_0",
                    "mmc-mrp-mservice-controlnode", new Object[0]));
            }
            // Scheme plan list drives scope: empty means every plan, otherwise only listed plans.
            // For example, list [101, 102] with planId 103 returns here without building any data.
            List<Long> plan = rptSchemeInfo.getPlan();
            // 为空，说明不过滤方案，所有方案都生成数据
            if (plan.size() > 0) {
                // 过滤方案后，若本方案不在方案列表中，说明不用生成数据
                if (!plan.contains(planId)) {
                    return;
                }
            }
            Set<String> allMaterialIds = getAllMaterialIds();
            List<Long> allPlanTags = ctx.getAllPlanTags();
            // 所有物料的plantags
            Map<String, Object> materialMap = createMaterialMap(allMaterialIds, allPlanTags);
            DataSet materialBaseDataSet = (DataSet)materialMap.get("base");
            // Besides building rows, this call fills supplyOrgIds, which later queries depend on.
            DataSet detailDataSet = createCalDeatailDataSet(allMaterialIds, rptSchemeInfo);
            DataSet calDetailDataSet = CalcStockForecastUtils.dealDatasWithResource(detailDataSet);
            Date historyEarlyDate = null;
            Date lastestDate = null;
            // Iterates a copy so calDetailDataSet is still available for the join in
            // relateDataSet.
            for (Row row : calDetailDataSet.copy()) {
                Date date = row.getDate("entryentity.demanddate");
                // 计算最早日期和最晚日期
                if (historyEarlyDate == null) {
                    historyEarlyDate = date;
                }
                if (lastestDate == null) {
                    lastestDate = date;
                }
                // Using <= for the earliest and > for the latest means equal dates leave the
                // result unchanged either way.
                if (date != null && date.compareTo(historyEarlyDate) <= 0) {
                    historyEarlyDate = date;
                }
                if (date != null && date.compareTo(lastestDate) > 0) {
                    lastestDate = date;
                }
            }
            // 方案的库存信息
            Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(versionId, planId);
            DataSet materialPlanDataSet = CalcStockForecastUtils.queryMaterialPlanInfo(algoKey, stringToLong(allMaterialIds), supplyOrgIds);
            // 库存量
            DataSet materialInvDataSet =
                CalcStockForecastUtils.queryMaterialInventory(algoKey, stringToLong(allMaterialIds), planInfo.get("storageorg"),
                    planInfo.get("warehouse"), planInfo.get("location"), rptSchemeInfo);
            // 有效库存量
            DataSet invQtyDataSet = CalcStockForecastUtils.getInvQtyDataSet(detailDataSet);
            // 呆滞库存量
            DataSet dullQtyDataSet = CalcStockForecastUtils.getDullQtyDataSet(detailDataSet);
            // 最近一周需求
            DataSet weekQtyDataSet = CalcStockForecastUtils.queryWeekQty(algoKey, rptSchemeInfo);
            // 最近一个月需求
            DataSet monthQtyDataSet = CalcStockForecastUtils.queryMonthQty(algoKey, rptSchemeInfo);
            // Combines detail rows with material attributes, plan settings, stock levels and
            // demand totals into one dataset.
            DataSet dataSet = CalcStockForecastUtils.relateDataSet(calDetailDataSet, materialBaseDataSet, materialPlanDataSet,
                materialInvDataSet, invQtyDataSet, weekQtyDataSet, monthQtyDataSet, dullQtyDataSet);
            // Filled by dealPbomDatas and then read by createNewDataSet; insertion order is
            // preserved.
            Map<String, Map<String, Object>> pbomDatas = new LinkedHashMap<>(8);
            dataSet = CalcStockForecastUtils.dealPbomDatas(algoKey, dataSet, supplyOrgIds, pbomDatas);
            // The report parameters carry the demand date range computed above.
            Map<String, Object> params = RptUtils.createParams(rptSchemeInfo, historyEarlyDate, lastestDate);
            dataSet = CalcStockForecastUtils.createNewDataSet(algoKey, params, dataSet, pbomDatas);
            // Counts rows on a copy so the dataset itself can still be consumed by
            // createStockDatas.
            dataSet.copy().forEach(row -> dataAmount++);
            CalcStockForecastUtils.createStockDatas(dataSet, logNumber, params);
        } catch (Exception e) {
            log.error("备料预测生成异常", e);
            lr.updateStepLog("entrydetailmsg",
                String.format(ResManager.loadKDString("备料预测生成异常：%s", "MRPSaveStockForecast_1", "mmc-mrp-mservice-controlnode", new Object[0]),
                    e.getMessage()));
            lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));
        } finally {
            // Runs on success, early return and failure alike, so datasets opened here do not
            // outlive the step.
            Algo.closeAllDataSet();
        }
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSaveStockforecast();
    }

    /**
     * Union of required materials and every low-level-code layer; the HashSet drops IDs that
     * appear in several layers.
     */
    private Set<String> getAllMaterialIds() {
        List<Set<String>> llcMaterialIds = ctx.bomDatas().getLLC();
        Set<String> requireMaterialIds = ctx.bomDatas().getRequireMaterials();
        // 把所有物料Id放在一个set里
        Set<String> materialIds =
            new HashSet<>(requireMaterialIds);
        for (Set<String> ids : llcMaterialIds) {
            materialIds.addAll(ids);
        }
        return materialIds;
    }

    /**
     * 创建计算用的明细表
     */
    private DataSet createCalDeatailDataSet(Set<String> materialIds, RptSchemeInfo rptSchemeInfo) {
        // The selected data-config IDs are mapped to their names, which become the allowed demand
        // bill types.
        List<Long> source = rptSchemeInfo.getSource();
        DynamicObjectCollection dataConfigs =
            QueryServiceHelper.query("mrp_resource_dataconfig", "id,name", new QFilter[] {new QFilter("id", "in", source)});
        List<String> billType = new ArrayList<>(8);
        // If no configs are found, billType stays empty and the bill-type filter below is skipped,
        // so every type is kept.
        if (!(dataConfigs == null || dataConfigs.size() == 0)) {
            dataConfigs.forEach(dataConfig -> {
                billType.add(dataConfig.getString("name"));
            });
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fields, fieldType);
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);

        // Materials with no cached details are logged and contribute no rows.
        for (String materialId : materialIds) {
            List<Map<String, Object>> materialDetails =
                MRPCacheManager.getInst().getMaterialDetails(ctx, materialId);
            if (materialDetails.isEmpty()) {
                sb.setLength(0);
                sb.append("[StockForecast][").append(materialId).append("] get null from cache");
                log.info(sb.toString());
                continue;
            }
            // A detail is skipped if it is a purchased part, or if demand or supply quantity is
            // null or zero. For example, demandqty 10 with supplyqty 0 is dropped.
            for (Map<String, Object> materialDetail : materialDetails) {
                String materialAttr = (String)DataType.convertValue(DataType.StringType, materialDetail.get("materialattr"));
                if (StringUtils.equals(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr)) {
                    continue;
                }
                BigDecimal demandQty = MRPUtil.toBigDecimal(materialDetail.get("demandqty"));
                if (demandQty == null || BigDecimal.ZERO.compareTo(demandQty) == 0) {
                    continue;
                }
                BigDecimal supplyQty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
                if (supplyQty == null || BigDecimal.ZERO.compareTo(supplyQty) == 0) {
                    continue;
                }
                Object requiretype = materialDetail.get("demandbilltype");
                // Rows whose bill type is null pass the filter even when a type list is
                // configured.
                if (requiretype != null && !billType.isEmpty()) {
                    if (!billType.contains(requiretype.toString())) {
                        continue;
                    }
                }
                Date demandDate = null;
                if (materialDetail.get("demanddate") != null) {
                    // Cached dates are converted to epoch milliseconds; a missing demand date
                    // stays null in the row.
                    demandDate = new Date((Long)DataType.convertValue(DataType.LongType, materialDetail.get("demanddate")));
                }
                // Unboxed to long, so each kept detail needs a supplyorg value.
                long supplyOrg = (Long)DataType.convertValue(DataType.LongType, materialDetail.get("supplyorg"));
                supplyOrgIds.add(supplyOrg);
                // Positions follow the fields array, so value[0] is the material and value[17] is
                // llc.
                Object[] value = new Object[18];
                value[0] = Long.parseLong(materialId);
                value[1] = supplyQty;
                value[2] = supplyOrg;
                value[3] = demandDate;
                value[4] = demandQty;
                if (materialDetail.get("adjustdate") == null) {
                    value[5] = null;
                } else {
                    value[5] =
                        new Date((Long)DataType.convertValue(DataType.LongType, materialDetail.get("adjustdate")));
                }
                value[6] = materialDetail.get("adjustqty");
                value[7] = materialDetail.get("demandbillf7");
                value[8] = materialDetail.get("supplybillf7");
                value[9] = materialDetail.get("adjustsuggest");
                value[10] = materialDetail.get("billno");
                value[11] = materialDetail.get("requireoperator");
                value[12] = materialDetail.get("billentryseq");
                value[13] = requiretype;
                value[14] = materialDetail.get("reqsourcebillno");
                value[15] = materialDetail.get("billid");
                value[16] = materialDetail.get("billentryid");
                value[17] = materialDetail.get("llc");
                dataSetBuilder.append(value);
            }
        }
        return dataSetBuilder.build();
    }

    /**
     * Returns two datasets. "plan" holds material, create org, operator and demand model for
     * materials that pass the plan-tag filter. "base" holds each of those materials with a
     * service-use flag from the snapshot.
     */
    private Map<String, Object> createMaterialMap(Set<String> materialIds, List<Long> allPlanTags) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(planFields, planFieldsType);
        Algo algo = Algo.create(algoKey);
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
        // key:生产策略组id，value:计划模式
        Map<Long, String> groupToStrategy = new HashMap<>(8);
        // Rows arrive ordered by group id and then entry priority, and put overwrites earlier
        // entries. For a group with priority 1 → "A" and priority 2 → "B", the map ends up holding
        // "B".
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_manustrategy_group",
            "id,createorg,entryentity.strategynumber,entryentity.strategynumber.demandmodel", null,
            "id,entryentity.priority")) {
            dataSet.forEach(row -> {
                groupToStrategy.put(row.getLong("id"), row.getString("entryentity.strategynumber.demandmodel"));
            });
        }
        // 获取“MPDM策略”中编码为“MTS10”的数据，取记录的需求策略（非系统字段）字段的值
        DynamicObject strategyObj = QueryServiceHelper.queryOne("mpdm_manustrategy", "id,demandmodel",
            new QFilter[] {new QFilter("number", "=", "MTS10")});
        if (strategyObj == null) {
            throw new KDBizException(ResManager.loadKDString("不存在编码为MTS10的计划模式。", "MRPSaveStockForecast_2",
                "mmc-mrp-mservice-controlnode", new Object[0]));
        }
        String defaultDemandModel = strategyObj.getString("demandmodel");
        Set<String> mids = new LinkedHashSet<String>(materialIds.size());
        for (String mid : materialIds) {
            // Per-material plan info comes from the "mpList" map in this context's Redis store.
            // Missing entries are warned about and left out of both datasets.
            String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(), mid);
            MRPRedisStore dstore = MRPCacheManager.getDStore(ctx.getMRPContextId());
            HashMap<String, Object> info = (HashMap<String, Object>)dstore.mapGet("mpList", cacheKey);
            if (info == null) {
                log.warn(String.format("mrprunner-StockForecast-get-null-material-planinfo, ctxid: %s, cacheKey: %s, mid: %s",
                    ctx.getMRPContextId(), cacheKey, mid));
                continue;
            }
            Long tag = MRPUtil.getLong(info, "plantags");
            // With no plan tags in scope, only materials whose tag is null or not positive are
            // kept; otherwise the tag must be in the list. For example, tags [3] with tag 5 skip
            // the material.
            if (allPlanTags.isEmpty() ? tag != null && tag > 0 : !allPlanTags.contains(tag)) { // 过滤掉不需要在本次计算范围内的物料信息
                continue;
            }
            mids.add(mid);
            // The manufacture group is unboxed to long before looking up its strategy.
            long manufacturegroup = MRPUtil.getLong(info, "manufacturegroup");
            String demandModel = groupToStrategy.get(manufacturegroup);
            // A group with no mapped or an empty demand model falls back to the MTS10 model.
            if (StringUtils.isEmpty(demandModel)) {
                demandModel = defaultDemandModel;
            }
            Object[] value = new Object[4];
            value[0] = Long.valueOf(mid);
            value[1] = MRPUtil.getLong(info, "createorg");
            value[2] = MRPUtil.getLong(info, "operator");
            value[3] = demandModel;
            dataSetBuilder.append(value);
        }
        DataSet materialPlanDataSet = dataSetBuilder.build();

        String[] materialFields = {"id", "isserviceuse"};
        DataType[] materialTypes = {DataType.LongType, DataType.StringType};
        rowMeta = RowMetaFactory.createRowMeta(materialFields, materialTypes);
        dataSetBuilder = algo.createDataSetBuilder(rowMeta);
        // The base query is limited to materials kept by the tag filter and read from this run's
        // snapshot version.
        QFilter qFilter = new QFilter("id", "in", mids);
        try (DataSet dataSet = SnapshotDataUtils.queryDataSet(algoKey, versionId, "bd_material", "id,materialtype", new QFilter[] {qFilter})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] value = new Object[2];
                long id = row.getLong("id");
                String materialtype = row.getString("materialtype");
                String isserviceuse = "N";
                // Material type "9" sets the flag to "Y"; every other type, including null, gives
                // "N".
                if ("9".equals(materialtype)) {
                    isserviceuse = "Y";
                }
                value[0] = id;
                value[1] = isserviceuse;
                dataSetBuilder.append(value);
            }
        }
        DataSet materialBaseDataSet = dataSetBuilder.build();
        Map<String, Object> datas = new HashMap<>();
        datas.put("plan", materialPlanDataSet);
        datas.put("base", materialBaseDataSet);
        return datas;
    }

    /**
     * Converts IDs with Long.valueOf, so a non-numeric ID throws NumberFormatException; equal
     * values collapse into one entry.
     */
    private Set<Long> stringToLong(Set<String> strings) {
        Set<Long> sets = new HashSet<Long>(strings.size());
        for (String str : strings) {
            sets.add(Long.valueOf(str));
        }
        return sets;
    }

}
