/*
 * Builds production-forecast data from this MRP run's results. It loads the production-forecast
 * report scheme and stops if the scheme lists plans that exclude the current one. It then collects
 * fabricated-part result rows for every material in the BOM data and flags the lowest-level-code
 * row of each demand group as the demand material. Those rows are joined with material base info,
 * plan info and inventory, and the combined set goes to CalcProductionForecastUtils to compute and
 * create forecasts. queryMrpCalcDetail must run before the other queries because it fills
 * materialIds and supplyorgIds, which those queries read.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.rpt.enmus.RptTypeEnum;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.rpt.util.CalcProductionForecastUtils;
import kd.mmc.mrp.rpt.util.RptUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * @Description 生产预测生成
 */
public class MRPSaveProductionForecast extends AbstractMRPStep {
    private static final Log logger = LogFactory.getLog(MRPSaveProductionForecast.class);
    //报表方案的字段
    protected static final String[] fixFields = {"offeringid", "offeringno", "offeringname", "supplyorg", "demandmodel", "operator", "qty","isdemandmaterial"};
    protected static final DataType[] fixTypes = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType, DataType.BigDecimalType,DataType.BooleanType};
    /**
     * Column names of the dataset built in queryMrpCalcDetail. The values appended there must
     * follow this order.
     */
    protected static final String[] calcResultFields = {
            "entryentity.material", "entryentity.supplyorg", "entryentity.demanddate", "entryentity.demandqty", "entryentity.adjustdate",
            "entryentity.requireoperator", "entryentity.billentryseq", "entryentity.demandbilltype", "entryentity.billno", "entryentity.llc",
            "entryentity.reqsourcebillno", "entryentity.adjustqty"};
    /**
     * Paired by index with calcResultFields, so both arrays must change together and keep the same
     * length.
     */
    protected static final DataType[] calcResultTypes = {DataType.LongType, DataType.LongType, DataType.DateType, DataType.BigDecimalType, DataType.DateType, DataType.LongType, DataType.IntegerType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType};
    //物料计划参数信息
    protected static final String[] materialPlanFields = {"masterid", "createorg", "operator", "demandmodel"};
    protected static final DataType[] materialPlanTypes = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType};

    //物料库存信息
    protected static final String[] invFields = {"id", "material", "qty"};
    protected static final DataType[] invFieldsType = {DataType.LongType, DataType.LongType, DataType.BigDecimalType};
    //算法数据集的key
    private static final String algoKey = MRPSaveProductionForecast.class.getName();
    /**
     * Snapshot version resolved from the run log number, used by the base-info, plan-info and
     * inventory queries.
     */
    private final Long versionId;
    //用于存储所有的物料id
    private Set<Long> materialIds;
    //用于存储所有的供应组织id
    private Set<Long> supplyorgIds;

    /**
     * Both id sets start empty and are filled only by queryMrpCalcDetail. The local materialIds in
     * innerExecute is a separate Set<String> that hides the field.
     */
    public MRPSaveProductionForecast(IMRPEnvProvider ctx) {
        super(ctx);
        this.materialIds = new HashSet(8);
        this.supplyorgIds = new HashSet(8);
        this.versionId = SnapshotDataUtils.getVersionIdByRunLogNumber(ctx.getRunLogNumber());
    }

    protected void innerExecute() {
        // These two lines run before the try block, so a non-numeric plan id throws from this step
        // instead of being logged to the step log.
        long planId = Long.parseLong(this.ctx.getPlanId());
        String planNo = this.ctx.getRunLog().getString("number");
        try {
            //查询报表方案
            RptSchemeInfo rptSchemeInfo = RptUtils.getRptSchemeInfo(0L, RptTypeEnum.PRODUCTION_FORECAST.getValue());
            // The exception is caught by the handler below, so a missing scheme is only logged and
            // recorded in the step log; the step itself does not fail.
            if (rptSchemeInfo == null) {
                throw new KDBizException(ResManager.loadKDString("不存在审核且可用的报表方案。", "MRPSaveProductionForecast_0", "mmc-mrp-mservice-controlnode", new Object[0]));
            }
            List<Long> plan = rptSchemeInfo.getPlan();
            //方案指定了计划且不包含当前计划，则不执行
            if (plan.size() > 0 && !plan.contains(planId)) {
                // An empty plan list means the scheme applies to every plan. The finally block
                // still closes the datasets on this early return.
                return;
            }

            //查询出所有的计算结果物料ids
            Set<String> materialIds = getAllMaterialIds();
            //查询报表方案中的需求来源字段
            List<Long> source = rptSchemeInfo.getSource();
            //查询计算结果
            DataSet detailDataSet = queryMrpCalcDetail(materialIds, rptSchemeInfo);
            //统计历史最早日期和最晚日期
            Date historyEarlyDate = null;
            Date lastestDate = null;
            // Iterates a copy so detailDataSet is still available for createRefrenceDataSet. Rows
            // with demand days 5, 1 and 9 give an earliest of 1 and a latest of 9. With no rows,
            // both stay null.
            for (Row row : detailDataSet.copy()) {
                Date date = row.getDate("entryentity.demanddate");
                if (historyEarlyDate == null) {
                    historyEarlyDate = date;
                }
                if (lastestDate == null) {
                    lastestDate = date;
                }
                if (date != null && date.compareTo(historyEarlyDate) <= 0) {
                    historyEarlyDate = date;
                }
                if (date != null && date.compareTo(lastestDate) > 0) {
                    lastestDate = date;
                }
            }
            //构建报表参数
            Map<String, Object> params = RptUtils.createParams(rptSchemeInfo, historyEarlyDate, lastestDate);
            //查询物料基本信息
            DataSet materialBaseDataSet = CalcProductionForecastUtils.queryMaterialBaseInfo(algoKey, versionId, this.materialIds);
            //查询运行方案中物料计划
            DataSet materialPlanDataSet = CalcProductionForecastUtils.queryMaterialPlanInfo(algoKey, stringToLong(materialIds), supplyorgIds);
            //查询运行方案信息
            Map<String, Set<Long>> planInfo = CalcProductionForecastUtils.getPlanInfos(this.versionId, planId);
            //查询物料库存
            DataSet materialInvDataSet = CalcProductionForecastUtils.queryMaterialInventory(algoKey, this.versionId, this.materialIds
                    , planInfo.get("storageorg"), planInfo.get("warehouse"), planInfo.get("location"), rptSchemeInfo);
            //关联计算结果、物料基本信息、物料计划、物料库存的数据
            DataSet dataSet = CalcProductionForecastUtils.createRefrenceDataSet(detailDataSet, materialBaseDataSet, materialPlanDataSet, materialInvDataSet);
            //根据报表方案，生成出预测后的数据
            dataSet = CalcProductionForecastUtils.createNewDataSet(algoKey, params, dataSet,source);
            // Counts the rows through a copy, so dataSet is not consumed before
            // createForecastDatas reads it.
            dataSet.copy().forEach(row -> dataAmount++);
            //创建生产预测单
            CalcProductionForecastUtils.createForecastDatas(dataSet, planNo, params);
        } catch (Exception e) {
            // The error is written to the log and to both step-log fields, the message and the
            // stack trace, and then swallowed.
            logger.error("生产预测生产异常", e);
            lr.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString("生产预测生成异常：%s", "MRPSaveProductionForecast_1", "mmc-mrp-mservice-controlnode", new Object[0]), e.getMessage()));
            lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));
        } finally {
            // Releases every Algo dataset created during the step, on success, on an exception or
            // on the early return.
            Algo.closeAllDataSet();
        }

    }

    /**
     * Union of the required materials and every low-level-code layer. The HashSet drops ids that
     * appear in more than one layer.
     */
    private Set<String> getAllMaterialIds() {
        List<Set<String>> llcMaterialIds = ctx.bomDatas().getLLC();
        Set<String> requireMaterialIds = ctx.bomDatas().getRequireMaterials();
        Set<String> materialIds = new HashSet<>(requireMaterialIds);
        for (Set<String> ids : llcMaterialIds) {
            materialIds.addAll(ids);
        }
        return materialIds;
    }

    /**
     * 查询所有的计算结果
     *
     * @param materialIds         所有的计算结果物料ids
     * @param rptSchemeInfo       报表方案
     * @return DataSet  计算结果
     */
    private DataSet queryMrpCalcDetail(Set<String> materialIds, RptSchemeInfo rptSchemeInfo) {
        //过滤出需求来源
        List<Long> source = rptSchemeInfo.getSource();
        // Names of the data-config records listed as sources. When it stays empty, the demand bill
        // type is not filtered below.
        List<String> billType = new ArrayList<>(8);
        if (source != null && !source.isEmpty()) {
            DynamicObjectCollection dataConfigs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name", new QFilter[]{
                    new QFilter("id", "in", source)
            });
            dataConfigs.forEach(dataConfig -> billType.add(dataConfig.getString("name")));
        }
        RowMeta rowMeta = RowMetaFactory.createRowMeta(calcResultFields, calcResultTypes);
        Algo algo = Algo.create(algoKey);
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
        //遍历所有的物料id，收集计算结果
        for (String materialId : materialIds) {
            //查询自制件的计算结果
            List<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails(this.ctx, materialId);
            // A detail row is kept only if it is a fabricated part, is not suggested for
            // cancellation, is not supplied from inventory, and has nonzero supply and demand
            // quantities. Its bill type must also be in billType when billType is not empty.
            for (Map<String, Object> materialDetail : materialDetails) {
                String materialattr = String.valueOf(materialDetail.get("materialattr"));
                if (!StringUtils.equals(MaterialAttrEnum.FABRICATEDPART.getValue(), materialattr)) {
                    continue;
                }
                String adjustsuggest = (String) materialDetail.get("adjustsuggest");
                // Compares against the localized text returned by ResManager, so it matches only
                // when the cached value uses the same resource string.
                if (StringUtils.equals(ResManager.loadKDString("建议取消", "MRPSaveProductionForecast_3", "mmc-mrp-mservice-controlnode", new Object[0]), adjustsuggest)) {
                    continue;
                }
                //库存供应的计算结果过滤掉
                String supplybillf7 = (String) materialDetail.get("supplybillf7");
                if (supplybillf7 != null && supplybillf7.contains("inv")) {
                    continue;
                }
                BigDecimal supplyqty = (BigDecimal) materialDetail.get("supplyqty");
                // compareTo is used so that a value such as 0.00 also counts as zero.
                if (supplyqty == null || BigDecimal.ZERO.compareTo(supplyqty) == 0) {
                    continue;
                }
                BigDecimal demandqty = (BigDecimal) materialDetail.get("demandqty");
                if (demandqty != null && BigDecimal.ZERO.compareTo(demandqty) != 0) {
                    String demandbilltype = (String) materialDetail.get("demandbilltype");
                    if (!billType.isEmpty() && !billType.contains(demandbilltype)) {
                        continue;
                    }
                    Long material = (Long) materialDetail.get("material");
                    Object supplyorg = materialDetail.get("supplyorg");
                    // Normalizes to Long: null becomes 0L and an Integer is converted. Other types
                    // pass through unchanged and are cast to Long when added to supplyorgIds.
                    supplyorg = supplyorg == null ? 0L : (supplyorg instanceof Integer ? Long.valueOf(String.valueOf(supplyorg)) : supplyorg);
                    //将需求时间long，转换成date
                    Long demanddate = (Long) materialDetail.get("demanddate");
                    // Dates are cached as epoch milliseconds and converted here to fit the
                    // DateType column.
                    Date demandDate = demanddate == null ? null : new Date(demanddate);
                    Long adjustdate = (Long) materialDetail.get("adjustdate");
                    Long requireoperator = (Long) materialDetail.get("requireoperator");
                    Integer billentryseq = (Integer) materialDetail.get("billentryseq");
                    String billno = (String) materialDetail.get("billno");
                    String llc = (String) materialDetail.get("llc");
                    String reqsourcebillno = (String) materialDetail.get("reqsourcebillno");
                    BigDecimal adjustqty = (BigDecimal) materialDetail.get("adjustqty");
                    // Null operator and entry sequence default to 0 and null adjust quantity to
                    // zero. Demand and adjust dates stay null.
                    dataSetBuilder.append(new Object[]{material, supplyorg, demandDate, demandqty,
                            adjustdate == null ? null : new Date(adjustdate), requireoperator == null ? 0L : requireoperator, billentryseq == null ? 0 : billentryseq,
                            demandbilltype, billno, llc, reqsourcebillno, adjustqty == null ? BigDecimal.ZERO : adjustqty});
                    // Records the ids that the base-info, plan and inventory queries use later.
                    this.materialIds.add(material);
                    this.supplyorgIds.add((Long) supplyorg);
                }
            }
        }
        DataSet dataSet = dataSetBuilder.build();
        // Rows without a source bill number are grouped by entry sequence, bill type and bill
        // number. The other rows are handled further down by source bill number.
        DataSet noResourceDataSet = dataSet.copy().filter("entryentity.reqsourcebillno ==null or entryentity.reqsourcebillno ==''");
        // Takes the numeric minimum llc per group and flags it '1'. For example, llc values "2",
        // "0" and "1" give 0, turned into llcStr "0".
        DataSet filterMinSet = noResourceDataSet.groupBy(new String[]{"entryentity.billentryseq", "entryentity.demandbilltype", "entryentity.billno"})
                .min("cast(entryentity.llc as Integer)", "llc").finish();
        filterMinSet = filterMinSet.addField("'1'", "isdemandmaterial");
        //将llc 转换成string
        filterMinSet = filterMinSet.addField("cast(llc as String)", "llcStr");
        // The left join keeps every row. Only rows whose llc equals the group minimum get '1'; the
        // others receive null isdemandmaterial.
        noResourceDataSet = noResourceDataSet.leftJoin(filterMinSet).on("entryentity.billentryseq", "entryentity.billentryseq")
                .on("entryentity.demandbilltype", "entryentity.demandbilltype")
                .on("entryentity.billno", "entryentity.billno").on("entryentity.llc", "llcStr")
                .select(noResourceDataSet.getRowMeta().getFieldNames(), new String[]{" isdemandmaterial"}).finish();
        // Rebuilds the select list with every column except isdemandmaterial, which is re-added
        // with null replaced by '0'.
        String[] fieldNames = noResourceDataSet.getRowMeta().getFieldNames();
        StringBuilder select = new StringBuilder();
        for (String fieldName : fieldNames) {
            if (!"isdemandmaterial".equals(fieldName)) {
                select.append(fieldName).append(',');
            }
        }
        select.append(" case when isdemandmaterial !=null then isdemandmaterial else  '0' end as isdemandmaterial");
        noResourceDataSet = noResourceDataSet.select(select.toString());
        // 根据 entryentity.reqsourcebillno 分组,取llc最小的记录，作为isdemandmaterial为true
        DataSet resourceDataSet = dataSet.copy().filter("entryentity.reqsourcebillno != null and entryentity.reqsourcebillno != ''");
        // Same flagging as above, but each source bill number forms one group regardless of entry
        // or bill number.
        DataSet reqSourceFilterSet = resourceDataSet.groupBy(new String[]{"entryentity.reqsourcebillno"})
                .min("cast(entryentity.llc as Integer)", "llc").finish();
        reqSourceFilterSet = reqSourceFilterSet.addField("'1'", "isdemandmaterial");
        //将llc 转换成string
        reqSourceFilterSet = reqSourceFilterSet.addField("cast(llc as String)", "llcStr");
        resourceDataSet = resourceDataSet.leftJoin(reqSourceFilterSet).on("entryentity.reqsourcebillno", "entryentity.reqsourcebillno")
                .on("entryentity.llc", "llcStr")
                .select(resourceDataSet.getRowMeta().getFieldNames(), new String[]{" isdemandmaterial"}).finish();
        fieldNames = resourceDataSet.getRowMeta().getFieldNames();
        select = new StringBuilder();
        for (String fieldName : fieldNames) {
            if (!"isdemandmaterial".equals(fieldName)) {
                select.append(fieldName).append(',');
            }
        }
        select.append(" case when isdemandmaterial !=null then isdemandmaterial else  '0' end as isdemandmaterial");
        resourceDataSet = resourceDataSet.select(select.toString());
        // The two filters are complementary, so each built row ends up in exactly one part of the
        // union.
        dataSet = noResourceDataSet.union(resourceDataSet);

        return dataSet;
    }

    /**
     * A non-numeric id makes Long.valueOf throw. Because this runs inside innerExecute's try, the
     * error is only logged.
     */
    private Set<Long> stringToLong(Set<String> strings) {
        Set<Long> sets = new HashSet<>(strings.size());
        for (String str : strings) {
            sets.add(Long.valueOf(str));
        }
        return sets;
    }

    /**
     * Returns the step description from Tips; the locale argument is not used.
     */
    public String getStepDesc(Locale locale) {
        return Tips.getSaveProductionforecast();
    }
}
