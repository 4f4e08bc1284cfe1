/*
 * Builds purchase and outsourcing forecast entries from the MRP supply details of one planning run
 * and writes them to the database. innerExecute reads the plan program's date-set settings and
 * collects every material id. It then scans all materials once to find the earliest effective date
 * and builds date columns (days, weeks, months) from that date in wrapperPurParam. Each material's
 * effective details are grouped by PurForecastSumKey and summed into per-column quantities plus
 * waste-stock quantity, giving one 17-slot row per group. mergeValue doubles every row into a
 * pair, the head record is saved, the rows are batch-inserted and may be auto-released. The
 * calendar field is shared and mutated by both column building and quantity bucketing, so
 * updateStartDate must run over every material before wrapperPurParam, and wrapperPurParam before
 * executeHandle.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.common.entity.forecast.PurParam;
import kd.mmc.mrp.common.enums.DateType;
import kd.mmc.mrp.common.operate.PurForecastOperate;
import kd.mmc.mrp.common.result.PurForecastOperationPram;
import kd.mmc.mrp.common.result.PurForecastOperationResult;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.common.util.SnapshotDataUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.struct.PurForecastSumKey;
import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;
import kd.mmc.mrp.mservice.fcast.PurForecastReleaseServiceImpl;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * MRP step that turns supply details into forecast rows. Protected hooks (release service,
 * supplier source, per-detail value update, insert fields, row size) let subclasses change
 * behaviour. getInsertEntryFields and getNewEntryValue must change together, because slot i of
 * every row binds to field i of the insert statement.
 */
public class MRPSavePurForecast extends AbstractMRPStep {

    /**
     * Tag passed to every DataSet query made by this step.
     */
    private final String algoKey = this.getClass().getName();
    private static final Log log = LogFactory.getLog(MRPSavePurForecast.class);
    private final ORM orm;
    /**
     * Single mutable calendar reused across the step; addDay, addWeek and addMonth continue from
     * wherever the previous call left it.
     */
    private final Calendar calendar;
    private final DBRoute dbRoute;
    private final String calculatelog;
    /**
     * Snapshot version resolved from the run log number; used for the material unit lookup and the
     * waste-stock query.
     */
    private final Long versionId;
    /**
     * Set in innerExecute: true unless the date set's sumdim is "B".
     */
    protected boolean isSumOnlyByMaterial;
    /**
     * Set in innerExecute: true unless forecast_inputtype is "B"; selects supply/adjust dates over
     * top_require_date.
     */
    protected boolean isConsiderLeadTime;
    protected boolean isauto_release;
    /**
     * Id of the matched mrp_dateset row, or 0 when none matched; drives column configuration and
     * is stored on the head.
     */
    private Long dataset;
    /**
     * Earliest effective date in epoch millis over all materials; stays null until updateStartDate
     * meets an effective detail.
     */
    private Long startDate;
    /**
     * Loaded from application parameters; isEffectData only keeps purchased-part details when this
     * is true.
     */
    private boolean ispurchasedpart;
    /**
     * Loaded from application parameters; isEffectData only keeps outsourced-part details when
     * this is true.
     */
    private boolean isexternalprocessinpart;
    //默认周期设置
    private static final int DAY = 28;
    /**
     * Used together with DAY when no date set is configured or its entries match no known type: 28
     * daily columns followed by 75 weekly columns.
     */
    private static final int WEEK = 75;

    /**
     * Captures the run log number, the snapshot version resolved from it, an ORM instance and the
     * "scm" route used for the entry batch insert.
     */
    public MRPSavePurForecast(IMRPEnvProvider ctx) {
        super(ctx);
        this.calculatelog = ctx.getRunLogNumber();
        this.versionId = SnapshotDataUtils.getVersionIdByRunLogNumber(ctx.getRunLogNumber());
        this.orm = kd.bos.orm.ORM.create();
        this.dbRoute = DBRoute.of("scm");
        this.calendar = Calendar.getInstance();
    }

    @Override
    protected void innerExecute() {
        // Throws NumberFormatException if the context plan id is not numeric.
        long planId = Long.parseLong(ctx.getPlanId());
        //1.计划汇总维度
        String sumdim = "A";
        //2.计划基于前置期
        String forecast_inputtype = "A";
        //默认不自动下达
        this.isauto_release = false;
        //取计划汇总维度和前置期和数据集依据
        this.dataset = 0l;
        // Only the first enabled date-set row for this plan org and plan program is read (row
        // limit 1). With no match, sumdim and forecast_inputtype keep "A", dataset stays 0 and
        // auto release stays off.
        QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(ctx.getPlanOrgId()));
        qFilter.and(new QFilter("mrpplanprogram", "=", planId));
        qFilter.and(new QFilter("enable", "=", "1"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            algoKey, "mrp_dateset", "id,sumdim,forecast_inputtype,isauto_release", new QFilter[] {qFilter},
            null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                sumdim = row.getString("sumdim");
                forecast_inputtype = row.getString("forecast_inputtype");
                this.dataset = row.getLong("id");
                this.isauto_release = row.getBoolean("isauto_release");
            }
        }
        //取不到计划程序配置中的计划汇总维度，就默认按照只按物料汇总
        this.isSumOnlyByMaterial = !StringUtils.equals(sumdim, "B");
        //取不到计划程序配置中的计划基于明细提前期，就默认按照明细提前期计算
        this.isConsiderLeadTime = !StringUtils.equals(forecast_inputtype, "B");
        //读取物料采购/委外计划控制参数
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", Long.valueOf(ctx.getPlanOrgId()));
        // The two casts below unbox the stored values, so the parameter map must contain both keys
        // with non-null boolean values.
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        this.ispurchasedpart = (boolean)mrpParam.get("ispurchasedpart");
        this.isexternalprocessinpart = (boolean)mrpParam.get("isexternalprocessinpart");
        // Union of required materials and every low-level-code level, so each material id appears
        // once.
        Set<String> materialIds = getAllMaterialIds();
        List<Object[]> values = Lists.newArrayListWithCapacity(materialIds.size());
        // 物料id - 基本单位id
        Map<String, Long> id2Unit = loadUnit(materialIds);
        //获取计划开始日期,然后获取起始日期
        for (String mid : materialIds) {
            // Must finish for all materials before wrapperPurParam, because the date columns start
            // at the earliest date found here.
            updateStartDate(mid);
        }
        //封装参数,表头和表体都用到的数据
        PurParam purParam = wrapperPurParam(planId);
        // Each material appends one row per summary key to values; materials without effective
        // details add nothing.
        for (String mid : materialIds) {
            executeHandle(mid, purParam, values, id2Unit);
        }
        // When no material produced a row, no head is saved, nothing is inserted and dataAmount is
        // unchanged.
        if (values.isEmpty()) {
            return;
        }
        // The head id is generated first so mergeValue can stamp it into every entry row as fid.
        long headId = orm.genLongId("mrp_pur_fctdata");
        String insertSql = getInsertSql();
        savePurHead(purParam, headId, planId, sumdim);
        List<Object> entryIds = new ArrayList<>(values.size() * 2);
        // Rows are doubled: for example 3 grouped rows become 6 entries, and entryIds receives all
        // 6 new ids in insert order.
        values = mergeValue(values, headId, entryIds);
        ForecastUtils.batchSave(dbRoute, insertSql, values);
        // Runs the "release" operation over every inserted entry id, saves the objects it returns,
        // then hands only the successful primary keys to the release service.
        if (this.isauto_release) {
            PurForecastOperationPram pram = PurForecastOperationPram.initPram("release");
            PurForecastOperationResult operationResult =
                PurForecastOperate.execute("release", new HashMap<>(0), entryIds, pram);
            SaveServiceHelper.update(operationResult.getData().toArray(new DynamicObject[0]));
            PurForecastReleaseService purForecastReleaseService = getPurForecastReleaseService();
            purForecastReleaseService.releaseForecast2pm(operationResult.getOperationResult().getSuccessPkIds());
        }
        // Counts inserted entries, which is twice the number of grouped rows.
        this.dataAmount += values.size();
    }

    /**
     * Hook returning the service that receives released entry ids; subclasses may supply another
     * implementation.
     */
    protected PurForecastReleaseService getPurForecastReleaseService() {
        return new PurForecastReleaseServiceImpl();
    }

    /**
     * Lowers startDate to the smallest date among this material's effective details. It uses
     * adjustdate when positive, otherwise supplydate, or top_require_date when lead time is not
     * considered. Missing values convert to 0, which then becomes the minimum.
     */
    private void updateStartDate(String materialId) {
        Iterator<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails2(ctx, materialId);
        while (materialDetails.hasNext()) {
            Map<String, Object> materialDetail = materialDetails.next();
            if (isEffectData(materialDetail, materialId)) {
                Long adjustDate = MRPUtil.convert(materialDetail.get("adjustdate"), 0L);
                Long supplyDate = MRPUtil.convert(materialDetail.get("supplydate"), 0L);
                supplyDate = adjustDate > 0 ? adjustDate : supplyDate;
                // 不考虑提前期，则取计划最大需求日期（计算起点日）
                if (!this.isConsiderLeadTime) {
                    supplyDate = MRPUtil.convert(materialDetail.get("top_require_date"), 0L);
                }
                // The first effective detail of the whole run seeds the value; later ones only
                // lower it.
                if (this.startDate == null) {
                    this.startDate = supplyDate;
                } else {
                    if (this.startDate > supplyDate) {
                        this.startDate = supplyDate;
                    }
                }
            }
        }
    }

    /**
     * 数据有效性判断
     */
    private boolean isEffectData(Map<String, Object> materialDetail, String materialId) {
        Object orgId = materialDetail.get("supplyorg");
        if (orgId == null) {
            return false;
        }
        // Passes only when getMaterialPlan finds plan info and its plan tag fits the run's
        // selected tags.
        Object[] mPlanInfo = getMaterialPlan(materialId, orgId.toString(), ctx.getAllPlanTags());
        if (mPlanInfo == null) {
            return false;
        }
        String adjust = (String)DataType.convertValue(DataType.StringType, materialDetail.get("adjustsuggest"));
        if (StringUtils.equals(BillAdjustStrategy.CANCEL.getAlias(), adjust)) {
            return false;
        }
        String supplyType = (String)DataType.convertValue(DataType.StringType, materialDetail.get("supplybillf7"));
        // Only these four supply bill types feed the forecast; any other type is rejected for both
        // attributes.
        boolean isCommonSupplyType = "mrp_planorder".equals(supplyType) || "pm_purorderbill".equals(supplyType)
                    || "pm_purapplybill".equals(supplyType) || "om_mftorder".equals(supplyType);
        String materialAttr = (String)DataType.convertValue(DataType.StringType, materialDetail.get("materialattr"));
        // 取采购类型的采购数据
        boolean isPur = "10040".equals(materialAttr) && isCommonSupplyType;
        // 取委外加工类型的采购数据
        boolean isExt = "10050".equals(materialAttr) && isCommonSupplyType;
        // A detail whose attribute matches neither code, or whose flag is off, is excluded.
        return (isPur && this.ispurchasedpart) || (isExt && this.isexternalprocessinpart);
    }

    /**
     * Groups the material's effective details by summary key (aux property, org, purchase org,
     * supplier) and builds one row per group into values. It also records whole-bill advance or
     * delay adjustments in adviseMap so setDateQty can count each one once.
     */
    private void executeHandle(String materialId, PurParam purParam, List<Object[]> values, Map<String, Long> id2Unit) {
        Iterator<Map<String, Object>> materialDetails = MRPCacheManager.getInst().getMaterialDetails2(ctx, materialId);
        // The iterator is consumed here, so a new one is fetched rather than reusing
        // updateStartDate's.
        if (!materialDetails.hasNext()) {
            return;
        }
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        Map<String, Object[]> adviseMap = new HashMap<>(16);
        // Falls back to 0 when bd_material returned no base unit for this id.
        Long unitId = id2Unit.getOrDefault(materialId, 0L);
        Map<PurForecastSumKey, List<Map<String, Object>>> sumKey2filteredDetails = Maps.newHashMapWithExpectedSize(8);
        Map<PurForecastSumKey, Map<Integer, Object[]>> sumKey2idx2Plan = Maps.newHashMapWithExpectedSize(8);
        while (materialDetails.hasNext()) {
            Map<String, Object> materialDetail = materialDetails.next();
            if (!isEffectData(materialDetail, materialId)) {
                continue;
            }
            String orgId = String.valueOf(materialDetail.get("supplyorg"));
            // getMaterialPlan builds a new array on each call, so writing the unit into slot 3
            // affects only this detail's plan info.
            Object[] mPlanInfo = getMaterialPlan(materialId, orgId, ctx.getAllPlanTags());
            if (mPlanInfo == null) {
                continue;
            }
            mPlanInfo[3] = unitId;
            String supplyType = (String)DataType.convertValue(DataType.StringType, materialDetail.get("supplybillf7"));
            // Split strategy per supply bill type; types missing from the strategy map are treated
            // as PART.
            BillSplitStrategy adjustType = ctx.strategys().getOrDefault(supplyType, BillSplitStrategy.PART);
            // 辅助属性id
            Long aux = MRPUtil.convert(materialDetail.get("supplyauxpty"), 0L);
            // 需求组织，映射采购组织
            long org = MRPUtil.convert(materialDetail.get("requireorg"), 0L);
            // A missing or non-positive requireorg falls back to the supply org before the
            // purchase org is looked up.
            if (org <= 0) {
                org = MRPUtil.convert(materialDetail.get("supplyorg"), 0L);
            }
            long purOrg = cacheDatas.getPurOrgBySupplyOrg(org);
            long supplier =
                isSumOnlyByMaterial ? 0 : getSupplier(materialDetail);
            PurForecastSumKey purForecastSumKey = new PurForecastSumKey(this.isSumOnlyByMaterial);
            purForecastSumKey.setAux(aux);
            purForecastSumKey.setOrg(org);
            purForecastSumKey.setPurOrg(purOrg);
            purForecastSumKey.setSupplier(supplier);
            List<Map<String, Object>> filteredDetails =
                sumKey2filteredDetails.computeIfAbsent(purForecastSumKey, k -> new ArrayList<>());
            Map<Integer, Object[]> idx2Plan = sumKey2idx2Plan.computeIfAbsent(purForecastSumKey, k -> new HashMap<>());
            filteredDetails.add(materialDetail);
            // The index equals the detail's position in filteredDetails, which lets setDateQty
            // pair each detail with its plan info by index.
            idx2Plan.put(filteredDetails.size() - 1, mPlanInfo);
            String adjust = (String)DataType.convertValue(DataType.StringType, materialDetail.get("adjustsuggest"));
            // For whole-bill strategies only advance or delay suggestions store the adjusted
            // quantity and date, keyed by bill type, bill id and entry id.
            if (BillSplitStrategy.WHOLE == adjustType && (StringUtils.equals(BillAdjustStrategy.ADVANCE.getAlias(), adjust)
                || StringUtils.equals(BillAdjustStrategy.DELAY.getAlias(), adjust))) {
                // 整单异动需要修正日期和数量，非建议行则修正日期为0
                BigDecimal adjustQty = MRPUtil.toBigDecimal(materialDetail.get("adjustqty"));
                Long adjustDate = MRPUtil.convert(materialDetail.get("adjustdate"), 0L);
                adviseMap.put(getAdviseKey(materialDetail), new Object[] {adjustQty, adjustDate});
            }
        }
        if (sumKey2filteredDetails.isEmpty()) {
            return;
        }
        for (Map.Entry<PurForecastSumKey, List<Map<String, Object>>> entry : sumKey2filteredDetails.entrySet()) {
            PurForecastSumKey key = entry.getKey();
            List<Map<String, Object>> filteredDetails = entry.getValue();
            Map<Integer, Object[]> idx2Plan = sumKey2idx2Plan.get(key);
            // One row per summary key; HashMap iteration order decides the order rows are
            // appended.
            values.add(handle(materialId, idx2Plan, filteredDetails, purParam, adviseMap, key));
        }
    }

    /**
     * Hook for the supplier in the summary key; the default reads supplysupplier, with 0 when
     * absent.
     */
    protected Long getSupplier(Map<String, Object> materialDetail) {
        return MRPUtil.convert(materialDetail.get("supplysupplier"), 0L);
    }

    /**
     * Joins supply bill type, bill id and entry id with a fixed separator; String.valueOf turns a
     * missing id into "null".
     */
    private String getAdviseKey(Map<String, Object> materialDetail) {
        String supplyType = (String)DataType.convertValue(DataType.StringType, materialDetail.get("supplybillf7"));
        String billId = String.valueOf(materialDetail.get("supplybillid"));
        String billEntryId = String.valueOf(materialDetail.get("supplybillentryid"));
        return String.format("%s@@##%s@@##%s", supplyType, billId, billEntryId);
    }

    /**
     * Fills a row in three steps: key fields and zeroed quantities, then date buckets and total,
     * then waste stock added into slot 8.
     */
    private Object[] handle(String materialId, Map<Integer, Object[]> idx2Plan,
        List<Map<String, Object>> filteredDetails, PurParam purParam, Map<String, Object[]> adviseMap, PurForecastSumKey key) {
        Object[] value = initValue(materialId, key);
        setDateQty(filteredDetails, idx2Plan, value, purParam, adviseMap);
        setWasteQty(value, purParam, key.getAux());
        return value;
    }

    /**
     * Adds baseqty of every snapshot balance row matching the material in slot 3, the group's aux
     * property, the waste warehouses and the waste orgs into slot 8; with no matching rows it
     * stays 0.
     */
    private void setWasteQty(Object[] value, PurParam purParam, Long aux) {
        QFilter materialFilter = new QFilter("material", "=", value[3]);
        QFilter auxFilter = new QFilter("auxpty", "=", aux);
        QFilter warehouseFilter = new QFilter("warehouse", "in", purParam.getWarehouseIds());
        QFilter orgFilter = new QFilter("org", "in", purParam.getOrgIds());
        Long dataVersionId = purParam.getVersionId();
        try (DataSet dataSet = SnapshotDataUtils.queryDataSet(algoKey, dataVersionId, "im_inv_realbalance", "baseqty",
            new QFilter[] {materialFilter, auxFilter, warehouseFilter, orgFilter})) {
            for (Row row : dataSet) {
                value[8] = ((BigDecimal)value[8]).add(row.getBigDecimal("baseqty"));
            }
        }
    }

    /**
     * Buckets every detail's quantity into date columns, then writes the total to slot 9 and the
     * JSON map to slot 10. For example {colA: 10, colB: 5} gives a total of 15.
     */
    private void setDateQty(List<Map<String, Object>> materialDetails, Map<Integer, Object[]> idx2Plan, Object[] value,
        PurParam purParam, Map<String, Object[]> adviseMap) {
        Map<String, BigDecimal> summaryDateQtyMap = new HashMap<>(16);
        // Shared across this group's details, so a whole-bill adjustment is counted once per
        // grouped row even if several details carry the same bill key.
        Set<String> adviseKeySet = new HashSet<>(adviseMap.size());
        for (int i = 0; i < materialDetails.size(); i++) {
            Map<String, Object> materialDetail = materialDetails.get(i);
            Object[] materialPlan = idx2Plan.get(i);
            // 提前期,后处理时间,arr[3]的值是物料单位，arr[4]是计划标识
            if (i == 0) {
                // Unit, operator and plan tag of the row come only from the first detail's plan
                // info in the group.
                value[4] = materialPlan[3];
                value[5] = materialPlan[2];
                value[12] = materialPlan[4];
            }

            // 统计物料明细
            summaryQtyByDate(materialPlan, summaryDateQtyMap, materialDetail, purParam, adviseMap, adviseKeySet);

            // 判断是否复赋值字段
            updateValue(value, materialDetail);
        }
        BigDecimal totalQty = getTotalQty(summaryDateQtyMap);
        value[10] = SerializationUtils.toJsonString(summaryDateQtyMap);
        value[9] = totalQty;
    }

    /**
     * Empty hook called once per detail after bucketing; subclasses can fill extra row slots from
     * the detail.
     */
    protected void updateValue(Object[] value, Map<String, Object> materialDetail) {
    }

    /**
     * Sums all bucket quantities; an empty map gives zero.
     */
    private BigDecimal getTotalQty(Map<String, BigDecimal> summaryDateQtyMap) {
        BigDecimal totalQty = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : summaryDateQtyMap.entrySet()) {
            BigDecimal qty = entry.getValue();
            totalQty = totalQty.add(qty);
        }
        return totalQty;
    }

    /**
     * Chooses a date and quantity for one detail and adds the quantity to the date column that
     * contains it. Details with a null or non-positive quantity add nothing.
     */
    private void summaryQtyByDate(Object[] materialPlan, Map<String, BigDecimal> summaryDateQtyMap,
        Map<String, Object> materialDetail, PurParam purParam, Map<String, Object[]> adviseMap, Set<String> adviseKeySet) {
        Long date;
        BigDecimal qty;
        String supplyType = (String)DataType.convertValue(DataType.StringType, materialDetail.get("supplybillf7"));
        BillSplitStrategy adjustType = ctx.strategys().getOrDefault(supplyType, BillSplitStrategy.PART);
        String adjust = (String)materialDetail.get("adjustsuggest");
        BigDecimal supplyQty = MRPUtil.toBigDecimal(materialDetail.get("supplyqty"));
        Long supplyDate = MRPUtil.convert(materialDetail.get("supplydate"), 0L);
        MRPUtil.toBigDecimal(materialDetail.get("adjustqty"));
        Long adjustDate = MRPUtil.convert(materialDetail.get("adjustdate"), 0L);
        // PART uses the adjust date for advance or delay (case-insensitive) and always the supply
        // quantity. WHOLE takes the stored adjusted pair the first time its key is seen and skips
        // later repeats. Details with no stored pair, and other strategies, use supply date and
        // quantity.
        switch (adjustType) {
            case PART:
                date = BillAdjustStrategy.ADVANCE.getAlias().equalsIgnoreCase(adjust)
                    || BillAdjustStrategy.DELAY.getAlias().equalsIgnoreCase(adjust) ? adjustDate : supplyDate;
                qty = supplyQty;
                break;
            case WHOLE:
                String key = getAdviseKey(materialDetail);
                Object[] data = adviseMap.get(key);
                if (data != null) {
                    if (adviseKeySet.add(key)) {
                        date = (Long)data[1];
                        qty = (BigDecimal)data[0];
                    } else {
                        date = 0L;
                        qty = null;
                    }
                } else {
                    date = supplyDate;
                    qty = supplyQty;
                }
                break;
            default:
                date = supplyDate;
                qty = supplyQty;
                break;
        }
        // Skips repeats of a whole-bill adjustment and any zero or negative quantity.
        if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        String operateDateStr;
        // With lead time considered the chosen date moves back by the post-processing days in slot
        // 1; for example day 10 with 2 days becomes day 8. Otherwise top_require_date replaces the
        // chosen date.
        if (this.isConsiderLeadTime) {
            calendar.setTimeInMillis(date);
            // 提前期,后处理时间,arr[1]的值是物料后处理时间
            int afterProgressCount = (int)materialPlan[1];
            calendar.add(Calendar.DATE, -afterProgressCount);
        } else {
            date = MRPUtil.convert(materialDetail.get("top_require_date"), 0L);
            calendar.setTimeInMillis(date);
        }
        Date processedDate = calendar.getTime();
        operateDateStr = DateUtils.formatDate(processedDate);
        List<String> dateCols = purParam.getDateCols();
        Map<String, String> firstDay2DateCol = purParam.getFirstDay2DateCol();
        boolean isFind = false;
        // Looks for consecutive columns with start[i-1] <= date < start[i] and maps the date to
        // column i-1's label. For example a date between columns B and C lands in B.
        for (int i = 1; i < dateCols.size(); i++) {
            String startDate = dateCols.get(i - 1);
            String endDate = dateCols.get(i);
            if (operateDateStr.compareTo(startDate) >= 0 && operateDateStr.compareTo(endDate) < 0) {
                isFind = true;
                operateDateStr = firstDay2DateCol.get(startDate);
                break;
            }
        }
        // A date on or before the first column start goes to the first label; any other unmatched
        // date goes to the last column's label.
        if (!isFind) {
            operateDateStr = operateDateStr.compareTo(dateCols.get(0)) <= 0 ? firstDay2DateCol.get(dateCols.get(0))
                : firstDay2DateCol.get(dateCols.get(dateCols.size() - 1));
        }
        // Accumulates per label, so several details in the same column sum together.
        BigDecimal summary = summaryDateQtyMap.computeIfAbsent(operateDateStr, k -> BigDecimal.ZERO);
        summaryDateQtyMap.put(operateDateStr, summary.add(qty));
    }

    /**
     * Fills the key slots 3 and 13 to 16 and the defaults: published false, splited "N", zero
     * waste and total so later additions start from 0. Slots 0 to 2 and 11 are set in mergeValue.
     */
    private Object[] initValue(String materialId, PurForecastSumKey key) {
        Object[] value = getNewEntryValue();
        value[3] = Long.valueOf(materialId);
        value[13] = key.getAux();
        value[14] = key.getOrg();
        value[15] = key.getPurOrg();
        value[16] = key.getSupplier();
        value[6] = false;
        value[7] = "N";
        // 初始化物料的总需求量默认为0
        value[9] = BigDecimal.ZERO;
        // 废料仓库合计数量默认0
        value[8] = BigDecimal.ZERO;
        return value;
    }

    /**
     * Returns a new 5-slot array described by the comment below, or null when plan info is missing
     * or the plan tag is filtered out.
     */
    private Object[] getMaterialPlan(String materialId, String orgId, List<Long> allPlanTags) {
        // 0: 固定提前期,1: 后处理时间,2: 手工采购计划员,3: 基本单位Id,4: 计划标识id
        Map<String, Object> info = ctx.getMaterialPlanInfo(materialId, orgId);
        if (info == null) {
            log.warn(String.format("mrprunner-PurForecast-get-null-material-planinfo, ctxid: %s, mid: %s",
                ctx.getMRPContextId(), materialId));
            return null;
        }
        Long tag = MRPUtil.getLong(info, "plantags");
        // With no selected tags only materials without a positive tag pass; otherwise the tag must
        // be in the selected list.
        if (allPlanTags.isEmpty()) {
            if (tag != null && tag > 0) { // 当未指定计划标识时,也要过滤掉计划标识不为空的物料
                return null;
            }
        } else {
            if (!allPlanTags.contains(tag)) {
                return null;
            }
        }
        Object[] value = new Object[5];
        value[0] = MRPUtil.getInt(info, "fixedleadtime");
        value[1] = MRPUtil.getInt(info, "postprocessingtime");
        value[2] = MRPUtil.getLong(info, "operator");
        // Placeholder; executeHandle writes the material's base unit here.
        value[3] = 0L;
        value[4] = tag;
        return value;
    }

    /**
     * Reads base units from the snapshot material table; ids absent from the result have no entry,
     * and callers default them to 0.
     */
    private Map<String, Long> loadUnit(Set<String> materials) {
        // 物料id - 基本单位id
        Map<String, Long> id2Unit = Maps.newHashMapWithExpectedSize(materials.size());
        // Long.valueOf throws if any material id is not numeric.
        Set<Long> mids = stringToLong(materials);
        QFilter qFilter = new QFilter("id", "in", mids);
        try (DataSet dataSet =
            SnapshotDataUtils.queryDataSet(algoKey, versionId, "bd_material", "id,baseunit", new QFilter[] {qFilter})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                Long unit = row.getLong("baseunit");
                id2Unit.put(id, unit);
            }
        }
        return id2Unit;
    }

    private Set<Long> stringToLong(Set<String> strings) {
        Set<Long> sets = new HashSet<>(strings.size());
        for (String str : strings) {
            sets.add(Long.valueOf(str));
        }
        return sets;
    }

    /**
     * Collects data shared by all rows. The start time comes from the run log. Columns start at
     * startDate when one was found, otherwise at the Monday of the log start week. Waste
     * warehouses, orgs and the snapshot version are looked up once.
     */
    private PurParam wrapperPurParam(long planId) {
        PurParam purParam = new PurParam();
        Date startDateTime = ctx.createLogRecorder().getLogStartDate();
        this.calendar.setTime(startDateTime);
        Date mondayDate = DateUtils.getMondayDateOfWeek(startDateTime);
        // startDate is used as is, not moved to a Monday, so the first column may start mid-week.
        Tuple<List<String>, Map<String, String>> dateTuple = getDateInfoAndDayMap(this.startDate == null ? mondayDate
            : new Date(this.startDate));
        Tuple<Set<Long>, Set<Long>> wasteTuple = ForecastUtils.getWasteStockIdsAndOrgIds(orm, planId);

        purParam.setStartDateTime(startDateTime);
        purParam.setDateCols(dateTuple.item1);
        purParam.setFirstDay2DateCol(dateTuple.item2);
        purParam.setWarehouseIds(wasteTuple.item1);
        purParam.setOrgIds(wasteTuple.item2);
        purParam.setVersionId(versionId);
        // Column labels in column order, later stored on the head as JSON.
        purParam.setDateInfo(getDateInfo(dateTuple));

        return purParam;
    }

    /**
     * Maps each column start to its display label in column order, dropping starts that have no
     * label.
     */
    private List<String> getDateInfo(Tuple<List<String>, Map<String, String>> dateTuple) {
        List<String> dateCols = dateTuple.item1;
        Map<String, String> firstDay2DateCol = dateTuple.item2;
        List<String> dateInfo = Lists.newArrayListWithCapacity(dateCols.size());
        for (String date : dateCols) {
            String value = firstDay2DateCol.get(date);
            if (value == null) {
                continue;
            }
            dateInfo.add(value);
        }
        return dateInfo;
    }

    /**
     * Builds column starts in order: day columns, then single days up to the next Monday when
     * weeks are natural, then week columns. Next comes filler up to month end when months are
     * natural and the calendar is not on the 1st, then month columns. Each start string is a list
     * entry and the dayMap key of its label.
     */
    private Tuple<List<String>, Map<String, String>> getDateInfoAndDayMap(Date mondayDate) {
        Map<String, String> dayMap = Maps.newHashMapWithExpectedSize(103);
        List<String> dateInfoList = Lists.newArrayListWithCapacity(103);
        // A null set id means no configured date set, so the defaults apply.
        Object setId = ForecastUtils.getDateSetId(this.dataset);
        int day = 0;
        int week = 0;
        int month = 0;

        boolean isWeek = false;
        boolean isMonth = false;

        if (setId == null) {
            // 默认计算周期：日28、周75
            day = DAY;
            week = WEEK;
        } else {
            QFilter qFilter = new QFilter("id", "=", setId);
            DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_dateset",
                "entryentity.type type, entryentity.num num, entryentity.isnatural isnatural", new QFilter[] {qFilter},
                null);
            try {
                // Cleared by any entry of day, month or week type; if none matched, the defaults
                // replace the values read. A repeated type keeps its last row.
                boolean isNull = true;
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String type = row.getString("type");
                    int num = row.getInteger("num");
                    boolean isnatural = row.getBoolean("isnatural");
                    if (StringUtils.equals(type, DateType.DAY.getValue())) {
                        day = num;
                        isNull = false;
                    } else {
                        if (StringUtils.equals(type, DateType.MONTH.getValue())) {
                            month = num;
                            isMonth = isnatural;
                            isNull = false;
                        } else {
                            if (StringUtils.equals(type, DateType.WEEK.getValue())) {
                                week = num;
                                isWeek = isnatural;
                                isNull = false;
                            }
                        }
                    }
                }
                if (isNull) {
                    // 默认计算周期：日28、周75
                    day = DAY;
                    week = WEEK;
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        // Every later add continues from the calendar position left by the previous one.
        calendar.setTime(mondayDate);
        // 天
        addDay(dateInfoList, dayMap, calendar, day);
        // 自然周
        if (week > 0 && isWeek) {
            // Days until the next Monday: Calendar counts Sunday as 1, remapped to 8, so (9 -
            // index) % 7 gives Wednesday (4) 5 days, Monday 0 and Sunday 1.
            int index = calendar.get(Calendar.DAY_OF_WEEK);
            if (index == 1) {
                index = 8;
            }
            index = (9 - index) % 7;
            addDay(dateInfoList, dayMap, calendar, index);
        }
        // 周
        addWeek(dateInfoList, dayMap, calendar, week, false);
        // 自然月
        if (month > 0 && isMonth) {
            // With natural months, the month in progress is filled first: clipped week columns
            // when weeks exist, else daily columns to month end, else one column keyed by the
            // month's first day.
            if (calendar.get(Calendar.DATE) != 1) {
                Date lastDayOfMonth = DateUtils.getLastDayOfMonth(calendar.getTime());
                Date firstDayOfMonth = DateUtils.getFirstDayOfMonth(calendar.getTime());
                if (week > 0) {
                    addWeek(dateInfoList, dayMap, calendar, 0, true);
                } else {
                    if (day > 0) {
                        long diffMillis = lastDayOfMonth.getTime() - calendar.getTime().getTime();
                        // Day count to month end inclusive, e.g. a calendar on the 28th of a
                        // 30-day month gives 2 + 1 = 3 daily columns.
                        int dayOfMonth = (int)(diffMillis / (1000 * 60 * 60 * 24)) + 1;
                        addDay(dateInfoList, dayMap, calendar, dayOfMonth);
                    } else {
                        String startStr = DateUtils.formatDate(firstDayOfMonth);
                        String endStr = DateUtils.formatDate(lastDayOfMonth);
                        dateInfoList.add(startStr);
                        dayMap.put(startStr, DateUtils.formatMonthDate(firstDayOfMonth));
                        // Moves the calendar to the 1st of the next month so addMonth starts on a
                        // whole month.
                        calendar.setTime(lastDayOfMonth);
                        calendar.add(Calendar.DATE, 1);
                    }
                }
            }
        }
        // 月
        addMonth(dateInfoList, dayMap, calendar, month);
        return Tuple.create(dateInfoList, dayMap);
    }

    /**
     * Adds one column per day, with label equal to the date, and advances the calendar one day
     * each time; a count of 0 adds nothing.
     */
    private void addDay(List<String> dateInfoList, Map<String, String> dayMap, Calendar calendar, int day) {
        for (int i = 0; i < day; i++) {
            String dateStr = DateUtils.formatDate(calendar.getTime());
            dateInfoList.add(dateStr);
            dayMap.put(dateStr, dateStr);
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Each column runs from the calendar date to that week's Sunday, so the first may be partial.
     * With isUnitToEndMonth the count is ignored and columns continue until one reaches the month
     * end, which clips it. Example: starting Thursday gives Thursday..Sunday, then weeks from
     * Monday.
     */
    private void addWeek(List<String> dateInfoList, Map<String, String> dayMap, Calendar calendar, int week,
        boolean isUnitToEndMonth) {

        Date start = null;
        Date end = null;
        String startStr = null;
        String endStr = null;
        boolean isBreak = false;
        // Computed once from the starting position, so the clipping limit is the month the loop
        // starts in.
        Date lastDayOfMonth = DateUtils.getLastDayOfMonth(calendar.getTime());
        for (int i = 0; i < week || isUnitToEndMonth; i++) {
            start = calendar.getTime();
            end = DateUtils.getSundayDateOfWeek(start);
            if (isUnitToEndMonth) {
                if (end.compareTo(lastDayOfMonth) >= 0) {
                    end = lastDayOfMonth;
                    isBreak = true;
                }
            }
            startStr = DateUtils.formatDate(start);
            endStr = DateUtils.formatDate(end);
            dateInfoList.add(startStr);
            // The first column's label starts at that week's Monday while its key stays at the
            // real start date.
            if (i == 0) {
                String startStrWeek = DateUtils.formatDate(DateUtils.getMondayDateOfWeek(start));
                dayMap.put(startStr, appendDateStr(startStrWeek, endStr));
            } else {
                dayMap.put(startStr, appendDateStr(startStr, endStr));
            }
            calendar.setTime(end);
            calendar.add(Calendar.DATE, 1);
            if (isBreak) {
                break;
            }
        }
    }

    /**
     * Each column runs from the calendar date to the last day of its month, so a mid-month start
     * gives a partial first month; the label is the month form of the start.
     */
    private void addMonth(List<String> dateInfoList, Map<String, String> dayMap, Calendar calendar, int month) {
        Date start = null;
        Date end = null;
        String startStr = null;
        String endStr = null;
        for (int i = 0; i < month; i++) {
            start = calendar.getTime();
            end = DateUtils.getLastDayOfMonth(start);
            startStr = DateUtils.formatDate(start);
            endStr = DateUtils.formatDate(end);
            dateInfoList.add(startStr);
            dayMap.put(startStr, DateUtils.formatMonthDate(start));
            calendar.setTime(end);
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Week label "start-end" built from two formatted dates.
     */
    private String appendDateStr(String startStr, String endStr) {
        return String.format("%s-%s", startStr, endStr);
    }

    /**
     * Union of required materials and all materials in every low-level-code set.
     */
    private Set<String> getAllMaterialIds() {
        List<Set<String>> llcMaterialIds = this.ctx.bomDatas().getLLC();
        Set<String> requireMaterialIds = this.ctx.bomDatas().getRequireMaterials();
        Set<String> materialIds = new HashSet<>(requireMaterialIds);
        for (Set<String> ids : llcMaterialIds) {
            materialIds.addAll(ids);
        }
        return materialIds;
    }

    /**
     * Builds a parameterized insert with one placeholder per field, e.g. 17 fields give 17 "?" in
     * the same order as the value slots.
     */
    private String getInsertSql() {
        StringBuilder sb = new StringBuilder("insert into t_mrp_pur_fctentry (");
        List<String> fields = getInsertEntryFields();
        for (int i = 0; i < fields.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(fields.get(i));
        }
        sb.append(") values (");
        for (int i = 0; i < fields.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Field order fixes slot binding: slot 0 is fid, slot 11 fdatatype, slot 16 fsupplier.
     * Subclasses adding fields must enlarge getNewEntryValue to match.
     */
    protected List<String> getInsertEntryFields() {
        List<String> fields = new ArrayList<>(18);
        fields.add("fid");
        fields.add("fentryid");
        fields.add("fseq");
        fields.add("fmaterialid");
        fields.add("funitid");
        fields.add("foperator");
        fields.add("fpublished");
        fields.add("fsplited");
        fields.add("fwasteqty");
        fields.add("ftotalqty");
        fields.add("fdateqty_tag");
        fields.add("fdatatype");
        fields.add("fplantag");
        fields.add("fauxpty");
        fields.add("forg");
        fields.add("fpurorg");
        fields.add("fsupplier");
        return fields;
    }

    /**
     * Row size must equal the number of insert fields.
     */
    protected Object[] getNewEntryValue() {
        return new Object[17];
    }

    /**
     * Saves the head with run log, creation time, column labels as JSON, plan, sum dimension, date
     * set and start date. Only called when rows exist, and rows need effective details, so
     * startDate is set by then.
     */
    private void savePurHead(PurParam purParam, long headId, long planId, String sumdim) {
        DynamicObject dynamicObject = orm.newDynamicObject("mrp_pur_fctdata");
        dynamicObject.set("id", headId);
        dynamicObject.set("caculatelog", calculatelog);
        dynamicObject.set("createdate", purParam.getStartDateTime());
        dynamicObject.set("dateinfo_tag", SerializationUtils.toJsonString(purParam.getDateInfo()));
        dynamicObject.set("plangram", planId);
        dynamicObject.set("sumdim", sumdim);
        dynamicObject.set("dataset", this.dataset);
        dynamicObject.set("planstartdate", new Date(this.startDate));
        dynamicObject.set("is_latest_data", true);
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }

    /**
     * Turns each row into a pair: the original tagged SYSOUTPUT and a copy tagged PUBLISHQTY. Each
     * gets its own new id and a consecutive 1-based seq; for example 2 rows give seq 1 to 4 and 4
     * ids in entryIds.
     */
    private List<Object[]> mergeValue(List<Object[]> values, long headId, List<Object> entryIds) {
        // Twice the row count, one id per entry of each pair.
        int totalCount = values.size() << 1;
        long[] newEntryIds = ID.genLongIds(totalCount);
        int seq = 0;
        List<Object[]> allValues = Lists.newArrayListWithExpectedSize(totalCount);
        for (Object[] value : values) {
            value[0] = headId;
            value[1] = newEntryIds[seq++];
            entryIds.add(value[1]);
            // seq was already incremented when the id was taken, so numbering starts at 1.
            value[2] = seq;
            value[11] = kd.mmc.mrp.common.enums.DataType.SYSOUTPUT.getValue();
            allValues.add(value);

            Object[] copyValue = getNewEntryValue();
            // Copies slots 3 onward so the pair shares material, quantities and key fields; the
            // data type in slot 11 is overwritten right after.
            System.arraycopy(value, 3, copyValue, 3, value.length - 3);
            copyValue[0] = headId;
            copyValue[1] = newEntryIds[seq++];
            entryIds.add(copyValue[1]);
            copyValue[2] = seq;
            copyValue[11] = kd.mmc.mrp.common.enums.DataType.PUBLISHQTY.getValue();
            allValues.add(copyValue);
        }
        return allValues;
    }

    @Override
    public String getStepDesc(Locale locale) {
        // Localized step description shown for this MRP step.
        return Tips.getSavePurforecast();
    }

    @Override
    public String getAssociateForm() {
        // Report form opened for the results of this step.
        return "mrp_pur_forecast_rpt";
    }
}
