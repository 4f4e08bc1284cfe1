/*
 * Balances one material for one calculation event. execute restores the material's cached
 * requirement and supply rows into a cloned context, stamps each requirement with the material's
 * attribute, and runs the balance step. It then walks the balance mappings to build calculation
 * detail rows: one per supply used, plus a plan order row for each shortage. passDependents
 * explodes shortages of made parts that have a BOM into requirements for the children. Each supply
 * with quantity left gets a cancel-suggestion row. Details and plan orders are cached per
 * material, and the counts are added to the event's reply.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 物料的供需平衡（计算节点，一个物料一个事件）：还原物料缓存的需求、供给，平衡后把缺口作为计划订单，
 * 自制且有BOM的物料按BOM把相关需求传给子项（下一低位码计算），并缓存计算明细与计划订单
 */
public class MRPDataBalanceResolver implements IEventResolver {

    /** 自制件 */
    private static final String MADE = "10030";
    /**
     * Entity part of the data key under which dependent requirement rows are cached.
     */
    private static final String PLAN_ORDER = "mrp_planorder";

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider actx) {
        // All restoring and balancing below goes to the value MRPUtil.clone returns, not to actx.
        IMRPEnvProvider ctx = MRPUtil.clone(actx);
        String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        // llc falls back to 0 when the event has none; it is written into every detail row.
        int llc = MRPUtil.convert(event.getParam(MultiThreadCacheKey.KEY_LLC), 0);
        MRPCacheManager cache = MRPCacheManager.getInst();
        // Requirement rows are restored first, then supply rows. Each cache is read under require-
        // or supply- plus the material id, and each data key is split into the two parts
        // restoreTableDatas takes.
        for (boolean isRequire : new boolean[] { true, false }) {
            cache.getSubDataMap(ctx, (isRequire ? "require-" : "supply-") + materialId).forEach((dataKey, json) -> {
                String[] keys = MRPRuntimeConsts.splitDataKey(dataKey);
                ctx.restoreTableDatas(keys[0], keys[1], materialId, JSON.parseArray(json, Object[].class), isRequire);
            });
        }
        RequirementDataTable reqs = ctx.requireDatas();
        Map<String, Object> planInfo = ctx.getMaterialPlanInfo(materialId, ctx.getRunLogPlanOrgId());
        // Every restored requirement gets materialattr from the material's plan info for the run
        // log's plan organization, or null when there is none. The made-part test below reads this
        // column.
        for (int i = 0; i < reqs.size(); i++) {
            reqs.getSrcDatas().getRow(i)[reqs.getColIdx().get(RequireField.MATERIALATTR.getName())] =
                    planInfo == null ? null : planInfo.get("materialattr");
        }
        MRPDataBalanceResult result = (MRPDataBalanceResult) new MRPMDataBalanceStep(ctx).execute();
        List<Map<String, Object>> details = new ArrayList<>();
        List<Map<String, Object>> planOrders = new ArrayList<>();
        int dependents = 0;
        MRPMDependentReqNewStep dependentStep = new MRPMDependentReqNewStep(ctx);
        Map<String, List<Object[]>> rowsByChild = new HashMap<>();
        // Each mapping pairs one requirement with the supplies it used (getSupplys, with matching
        // getSupplyQtys) and its remaining shortage (getrQty).
        for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            RequireRowData req = mapping.getRequire();
            BigDecimal shortage = mapping.getrQty();
            // Original demand is the shortage plus all supplied quantities. For example, supplies
            // of 30 and 20 with a shortage of 50 give 100, written as srcdemandqty on every row of
            // this mapping.
            BigDecimal srcQty = mapping.getSupplyQtys().stream().reduce(shortage, BigDecimal::add);
            // One detail row per supply used; the demand and supply quantities are both the part
            // this supply covered.
            for (int i = 0; i < mapping.getSupplys().size(); i++) {
                Map<String, Object> row = new HashMap<>();
                putRequire(ctx, row, req, false, llc);
                putSupply(ctx, row, mapping.getSupplys().get(i), llc);
                row.put("demandqty", mapping.getSupplyQtys().get(i));
                row.put("srcdemandqty", srcQty);
                row.put("supplyqty", mapping.getSupplyQtys().get(i));
                details.add(row);
            }
            // A positive shortage becomes a plan order row. calcDate runs on req before
            // putPlanOrder and passDependents read its __ORDER_DATE__.
            if (shortage.signum() > 0) {
                dependentStep.calcDate(req, shortage);
                Map<String, Object> row = new HashMap<>();
                putRequire(ctx, row, req, false, llc);
                row.put("srcdemandqty", srcQty);
                putPlanOrder(ctx, row, req, shortage);
                // The same map goes into both lists, so a plan order and its detail row are one
                // object.
                details.add(row);
                planOrders.add(row);
                // Dependents are passed only for made parts for which findBOM returns an index of
                // 0 or more.
                if (MADE.equals(req.getString(RequireField.MATERIALATTR.getName())) && dependentStep.findBOM(req, shortage) >= 0) {
                    dependents += passDependents(ctx, req, shortage, rowsByChild);
                }
            }
        }
        // 物料各缺口的相关需求按子项一次缓存
        rowsByChild.forEach((childId, rows) -> MRPRequireDataQueryResolver.cacheRows(ctx,
                MRPRuntimeConsts.getDataKey("dep" + event.getEventId(), PLAN_ORDER, ""), childId, rows, true));
        // The balanced QTY of each supply row is treated as the quantity no requirement took. Any
        // positive remainder gets a detail row suggesting cancellation of that quantity at the
        // supply's own date.
        for (int i = 0; i < ctx.supplyDatas().size(); i++) {
            RowData supply = new RowData(ctx.supplyDatas().getSrcDatas(), ctx.supplyDatas().getColIdx(),
                    ctx.supplyDatas().getSrcDatas().getRow(i), i, null);
            BigDecimal left = supply.getBigDecimal(SupplyField.QTY.getName());
            if (left.signum() > 0) {
                Map<String, Object> row = new HashMap<>();
                row.put("material", Long.valueOf(materialId));
                row.put("llc", String.valueOf(llc));
                putSupply(ctx, row, supply, llc);
                row.put("supplyqty", left);
                row.put("adjustsuggest", BillAdjustStrategy.CANCEL.getAlias());
                row.put("adjustqty", left);
                row.put("adjustdate", supply.getValue(SupplyField.DATE.getName()));
                details.add(row);
            }
        }
        if (ctx.getService(PlanModel.class).isReserve()) {
            cacheReserveRelations(ctx, materialId);
        }
        if (ctx.getService(CacheDatas.class).isSelectBillPlan()) {
            cacheSelectPlanDeleteIds(ctx, materialId);
        }
        // planOrders holds the same row objects as the plan order rows in details.
        cache.setMaterialDetails(ctx, materialId, details);
        cache.setPlanOrders(ctx, materialId, planOrders);
        // Counts travel back on the event that the consumer publishes as its reply.
        event.addReplyCount("REQUIRE_COUNT", result.getRequireCount());
        event.addReplyCount("SUPPLY_COUNT", result.getSupplyCount());
        event.addReplyCount("DETAIL_COUNT", details.size());
        event.addReplyCount("DEPENDENT_COUNT", dependents);
    }

    /** 预留方案：需求使用的每个供给记一条预留关系（需求单据预留供给单据的数量） */
    private static void cacheReserveRelations(IMRPEnvProvider ctx, String materialId) {
        List<Map<String, Object>> relations = new ArrayList<>();
        for (DataBalanceTable.RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            for (int i = 0; i < mapping.getSupplys().size(); i++) {
                RowData supply = mapping.getSupplys().get(i);
                Map<String, Object> relation = new HashMap<>();
                relation.put("bill_id", mapping.getRequire().getValue(RequireField.BILLID.getName()));
                relation.put("billentry_id", mapping.getRequire().getValue(RequireField.BILLENTRYID.getName()));
                relation.put("bal_id", supply.getValue(SupplyField.BILLID.getName()));
                relation.put("bal_entryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
                relation.put("material", Long.valueOf(materialId));
                relation.put("base_qty", mapping.getSupplyQtys().get(i));
                relations.add(relation);
            }
        }
        if (!relations.isEmpty()) {
            MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getReserveRelationKey(ctx.getMRPContextId()), materialId,
                    JSON.toJSONString(relations));
        }
    }

    /** 选单运算：物料在计划组织的早先未审核MRP计划订单、协同计划单，由计算净需求步骤删除 */
    private static void cacheSelectPlanDeleteIds(IMRPEnvProvider ctx, String materialId) {
        PlanModel plan = ctx.getService(PlanModel.class);
        RequireDataModel model = ctx.getService(RequireDataModel.class);
        // These QFilter objects are renamed further down for the second query, so the plan order
        // ids must be queried before that.
        QFilter supplyOrg = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(plan.getSupplyorgs()));
        QFilter material = new QFilter("material", "=", Long.valueOf(materialId));
        List<QFilter> filters = new ArrayList<>(MRPClearDataUtil.getMRPClearHistoryDataFilter(ctx,
                new QFilter("org", "in", MRPUtil.setStringParseLong(plan.getRequirorgs())), supplyOrg));
        filters.add(material);
        cacheIds(ctx, model.getOutputType(), filters, MRPRuntimeConsts.getSelectPlanDeleteOrderIdsKey(ctx.getMRPContextId(), materialId));
        // __setProperty renames filters that are already in the list, so the second query filters
        // on supplyorg and materiel instead of proorpurorg and material.
        supplyOrg.__setProperty("supplyorg");
        material.__setProperty("materiel");
        // The bill status filter is added only after the plan order query, so it applies only to
        // collaborative orders.
        MRPClearDataUtil.addCollaborativeorderBillStatusFilter(filters);
        cacheIds(ctx, model.getOutputCollaborativeorder(), filters,
                MRPRuntimeConsts.getSelectPlanDeleteCollIdsKey(ctx.getMRPContextId(), materialId));
    }

    /**
     * Stores the matching ids as a JSON array under key, an empty array when nothing matches.
     */
    private static void cacheIds(IMRPEnvProvider ctx, String entity, List<QFilter> filters, String key) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0])).forEach(row -> ids.add(row.getLong("id")));
        MRPCacheManager.getInst().putData(ctx, key, JSON.toJSONString(ids));
    }

    /** 计划订单（运算的输出实体）：需求日期可用，按缺口数量，在下单日期下达 */
    private static void putPlanOrder(IMRPEnvProvider ctx, Map<String, Object> row, RequireRowData req, BigDecimal shortage) {
        // A supply org of 0L falls back to the requirement's production org.
        Long supplyOrg = req.getLong(RequireField.SUPPLYORGUNIT.getName());
        row.put("supmaterial", req.getValue(RequireField.MATERIAL.getName()));
        row.put("supplyorg", supplyOrg == 0L ? req.getValue(RequireField.PRODUCTIONORGUNIT.getName()) : supplyOrg);
        row.put("supplybillf7", ctx.getService(RequireDataModel.class).getOutputType());
        row.put("supplybilltype", "新建计划订单");
        row.put("supplyqty", shortage);
        row.put("supplydate", req.getValue(RequireField.DATE.getName()));
        row.put("orderdate", req.getValue(RequireField.__ORDER_DATE__.getName()));
        row.put("adjustsuggest", BillAdjustStrategy.NONE.getAlias());
        row.put("cache_supplantag", "0");
        row.put("copsupply", "0");
    }

    /**
     * 缺口按BOM分解为子项的相关需求（数量 = 缺口 x 分子 / 分母，日期 = 下单日期），按子项收集到 rowsByChild，记录子项；返回相关需求数
     */
    private static int passDependents(IMRPEnvProvider ctx, RequireRowData req, BigDecimal shortage, Map<String, List<Object[]>> rowsByChild) {
        BOMStructDataTable bom = ctx.bomDatas();
        RequirementDataTable template = ctx.requireDatas();
        Long material = req.getLong(RequireField.MATERIAL.getName());
        Long code = req.getLong(RequireField.CONFIGUREDCODE.getName());
        Set<String> children = new LinkedHashSet<>();
        int count = 0;
        for (int i = 0; i < bom.size(); i++) {
            if (!material.equals(bom.getValue(BOMField.MATERIAL.getName(), i))
                    || !code.equals(MRPUtil.convert(bom.getValue(BOMField.CONFIGUREDCODE.getName(), i), 0L))) {
                continue;
            }
            BigDecimal numerator = MRPUtil.convert(bom.getValue(BOMField.QTYNUMERATOR.getName(), i), BigDecimal.ONE);
            BigDecimal denominator = MRPUtil.convert(bom.getValue(BOMField.QTYDENOMINATOR.getName(), i), BigDecimal.ONE);
            Object[] row = template.newRow();
            RequireRowData child = new RequireRowData(null, -1, template.getColIdx(), row);
            String childId = String.valueOf((Object) bom.getValue(BOMField.CHILDMATERIAL.getName(), i));
            child.update(RequireField.MATERIAL.getName(), Long.valueOf(childId));
            // Example: a shortage of 10 with numerator 3 and denominator 4 gives 7.5 (scale 10,
            // HALF_UP, trailing zeros stripped). A zero denominator counts as 1.
            child.update(RequireField.QTY.getName(), shortage.multiply(numerator)
                    .divide(denominator.signum() == 0 ? BigDecimal.ONE : denominator, 10, RoundingMode.HALF_UP).stripTrailingZeros());
            // The child is due on the parent's order date.
            child.update(RequireField.DATE.getName(), req.getValue(RequireField.__ORDER_DATE__.getName()));
            child.update(RequireField.CONFIGUREDCODE.getName(), 0L);
            child.update(RequireField.PRODUCTIONORGUNIT.getName(), req.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
            child.update(RequireField.BILL_ENTITY.getName(), ctx.getService(RequireDataModel.class).getOutputType());
            child.update(RequireField.__BOMID__.getName(), bom.getValue(BOMField.BOMID.getName(), i));
            child.update(RequireField.__PARENT_BOMID__.getName(), req.getValue(RequireField.__BOMID__.getName()));
            child.update(RequireField.__DEPENDENT_UNIT_QTY__.getName(), numerator);
            // Origin fields carry the top demand down the levels: a dependent requirement passes
            // on its origin, and an independent one passes its own values.
            child.update(RequireField.ORIGIN_BILLNUMBER.getName(), topValue(req, RequireField.ORIGIN_BILLNUMBER, RequireField.BILLNUMBER));
            child.update(RequireField.ORIGIN_BILLID.getName(), topValue(req, RequireField.ORIGIN_BILLID, RequireField.BILLID));
            child.update(RequireField.ORIGIN_BILLENTRYID.getName(), topValue(req, RequireField.ORIGIN_BILLENTRYID, RequireField.BILLENTRYID));
            child.update(RequireField.ORIGIN_BILLENTITY.getName(), topValue(req, RequireField.ORIGIN_BILLENTITY, RequireField.BILL_ENTITY));
            child.update(RequireField.__SRC_DATE__.getName(), topValue(req, RequireField.__SRC_DATE__, RequireField.DATE));
            // 顶层需求行：独立需求的 单据ID + 分录ID
            child.update(RequireField.__REQUIRE_SOURCE__.getName(), req.getString(RequireField.__REQUIRE_SOURCE__.getName()) != null
                    ? req.getString(RequireField.__REQUIRE_SOURCE__.getName())
                    : req.getLong(RequireField.BILLID.getName()) + "" + req.getLong(RequireField.BILLENTRYID.getName()));
            child.update(CommonField.__MODEL_NUMBER__.getName(), req.getValue(CommonField.__MODEL_NUMBER__.getName()));
            // Rows are only collected here; execute caches each child's list once, after all
            // mappings.
            rowsByChild.computeIfAbsent(childId, k -> new ArrayList<>()).add(row);
            children.add(childId);
            count++;
        }
        // The parent's child set is merged with what was cached earlier under the same key, in
        // first-insertion order and without duplicates.
        String key = MRPRuntimeConsts.getDependRequireMaterialKey(ctx.getMRPContextId(), String.valueOf(material));
        String cached = MRPCacheManager.getInst().getData(ctx, key);
        Set<String> all = new LinkedHashSet<>(cached == null ? new ArrayList<>() : JSON.parseArray(cached, String.class));
        all.addAll(children);
        MRPCacheManager.getInst().putData(ctx, key, JSON.toJSONString(all));
        return count;
    }

    /** 顶层需求的值：相关需求带来源，独立需求取自身 */
    private static Object topValue(RequireRowData req, RequireField origin, RequireField own) {
        Object v = req.getValue(origin.getName());
        return v == null ? req.getValue(own.getName()) : v;
    }

    /** 计算明细的需求方 */
    public static void putRequire(IMRPEnvProvider ctx, Map<String, Object> row, RequireRowData require, boolean flag, int llc) {
        row.put("material", require.getValue(RequireField.MATERIAL.getName()));
        row.put("requireorg", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        row.put("billid", require.getValue(RequireField.BILLID.getName()));
        row.put("billentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        row.put("billentryseq", require.getValue(RequireField.BILLENTRYSEQ.getName()));
        row.put("billno", require.getValue(RequireField.BILLNUMBER.getName()));
        row.put("demandbillf7", require.getValue(RequireField.BILL_ENTITY.getName()));
        row.put("demandbilltype", require.getValue(CommonField.__MODEL_NUMBER__.getName()));
        row.put("demanddate", require.getValue(RequireField.DATE.getName()));
        row.put("demandqty", require.getValue(RequireField.QTY.getName()));
        // Starts as the row's own quantity; execute overwrites it with shortage plus supplied
        // quantities.
        row.put("srcdemandqty", require.getValue(RequireField.QTY.getName()));
        row.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
        row.put("warehouse", require.getValue(RequireField.WAREHOUSE.getName()));
        row.put("bomid", require.getValue(RequireField.__BOMID__.getName()));
        row.put("parentbomid", require.getValue(RequireField.__PARENT_BOMID__.getName()));
        row.put("reqsourcebillno", require.getValue(RequireField.__REQUIRE_SOURCE__.getName()));
        // The top demand's date (__SRC_DATE__) or the row's own date. MRPCreatePegInfoJob matches
        // this value against demanddate.
        row.put("top_require_date", topValue(require, RequireField.__SRC_DATE__, RequireField.DATE));
        row.put("materialattr", require.getValue(RequireField.MATERIALATTR.getName()));
        row.put("llc", String.valueOf(llc));
        // flag is stored as the text "true" or "false".
        row.put("ishandle", String.valueOf(flag));
        row.put("exceptionnumber", require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
    }

    /** 计算明细的供给方（数量由调用方写入） */
    public static void putSupply(IMRPEnvProvider ctx, Map<String, Object> row, RowData supply, int llc) {
        row.put("supmaterial", supply.getValue(SupplyField.MATERIAL.getName()));
        row.put("supplyorg", supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        row.put("supplybillid", supply.getValue(SupplyField.BILLID.getName()));
        row.put("supplybillentryid", supply.getValue(SupplyField.BILLENTRYID.getName()));
        row.put("supplybillentryseq", supply.getValue(SupplyField.BILLENTRYSEQ.getName()));
        row.put("supplybillno", supply.getValue(SupplyField.BILLNUMBER.getName()));
        row.put("supplybillf7", supply.getValue(SupplyField.BILL_ENTITY.getName()));
        row.put("supplybilltype", supply.getValue(CommonField.__MODEL_NUMBER__.getName()));
        row.put("supplydate", supply.getValue(SupplyField.DATE.getName()));
        row.put("warehouse", supply.getValue(SupplyField.WAREHOUSE.getName()));
        row.put("supplyoperator", supply.getValue(SupplyField.SUPPLYOPERATOR.getName()));
        row.put("supplysupplier", supply.getValue(SupplyField.SUPPLIER.getName()));
        row.put("supplantag", supply.getValue(SupplyField.SUPPLANTAG.getName()));
        row.put("supplyplanscope", 0L);
        row.put("llc", String.valueOf(llc));
        row.put("cache_supplantag", "0");
        row.put("copsupply", "0");
        // A missing adjust flag means NONE; only other suggestions carry an adjust quantity and an
        // adjust plan date.
        BillAdjustStrategy suggest = BillAdjustStrategy.parseInt(MRPUtil.convert(supply.getValue(SupplyField.__ADJUST_FLAG__.getName()),
                BillAdjustStrategy.NONE.getValue()));
        row.put("adjustsuggest", suggest.getAlias());
        if (suggest != BillAdjustStrategy.NONE) {
            row.put("adjustqty", supply.getValue(SupplyField.__ADJUST_QTY__.getName()));
            row.put("adjustdate", supply.getValue(SupplyField.__ADJUST_PLAN_DATE__.getName()));
        }
    }
}
