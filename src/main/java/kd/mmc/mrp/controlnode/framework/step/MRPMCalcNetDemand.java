package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.plugin.IMRPCalculatePlugIn;
import kd.mmc.mrp.framework.plugin.MRPMPlugInFactory;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPClearDataUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.sdk.mmc.mrp.extpoint.IMRPClearHistoryDataPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 计算净需求步骤
 */
public class MRPMCalcNetDemand extends AbstractMRPStep {

    public MRPMCalcNetDemand(IMRPEnvProvider ctx) {
        super(ctx);
    }

    private boolean isSelectMaterialPlan = false;
    private boolean isSelectMaterialPlan4PlanScope = false;
    private boolean isSelectBillPlan = false;
    private Set<String> dependMaterials = new HashSet<>(16);
    private Set<Long> allDeleteIds = new HashSet<>(16);
    private Set<Long> allDeleteCollIds = new HashSet<>(16);

    @Override
    protected void innerExecute() {
        IMRPCalculatePlugIn[] plugins = MRPMPlugInFactory.createCalculatePlugins(ctx);
        for (IMRPCalculatePlugIn plugin : plugins) {
            plugin.setup(ctx);
        }

        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        isSelectMaterialPlan = cacheDatas.isSelectMaterialPlan();
        isSelectMaterialPlan4PlanScope = cacheDatas.isSelectMaterialPlan4PlanScope();
        isSelectBillPlan = cacheDatas.isSelectBillPlan();
        dependMaterials = new HashSet<>(16);
        allDeleteIds = new HashSet<>(16);
        allDeleteCollIds = new HashSet<>(16);

        // 获取低阶码数据
        List<Set<String>> llc2m = ctx.bomDatas().getLLC();
        // 需求物料
        Set<String> requireMaterials = ctx.bomDatas().getRequireMaterials();
        Set<String> requireLlc2m = new HashSet<>(requireMaterials);
        InventoryModel inventoryModel = ctx.getService(InventoryModel.class);
        InvLevel invLevel = inventoryModel == null ? null : inventoryModel.getInvLevel();
        Set<String> invLevelMids = invLevel == null ? null : invLevel.getAllMaterials().stream()
                .map(Object::toString).collect(Collectors.toSet());

        String json = MRPCacheManager.getInst().getData(ctx,
                MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        Set<String> mIds = Collections.emptySet();
        if (json != null) {
            mIds = new HashSet<>(JSON.parseArray(json, String.class));
        }
        if (mIds.isEmpty() && invLevelMids != null && !invLevelMids.isEmpty()) {
            requireLlc2m.addAll(invLevelMids);
            requireMaterials.addAll(invLevelMids);
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts
                            .getRequireMaterialKey(ctx.getMRPContextId()),
                    JSON.toJSONString(requireMaterials));
        }

        String value = MRPCacheManager.getInst().getData(ctx,
                MRPRuntimeConsts.getInvMaterialKey(ctx.getMRPContextId()));
        if (value != null) {
            Collection<String> invPlanMaterials = new HashSet<>(JSON.parseArray(value, String.class));
            if (!mIds.isEmpty()) {
                invPlanMaterials = CollectionUtils.intersection(invPlanMaterials, mIds);
            }

            requireLlc2m.addAll(invPlanMaterials);
            requireMaterials.addAll(invPlanMaterials);
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts
                            .getRequireMaterialKey(ctx.getMRPContextId()),
                    JSON.toJSONString(requireMaterials));
        }

        if (isSelectMaterialPlan) {
            json = MRPCacheManager.getInst().getData(ctx,
                    MRPRuntimeConsts.getOriginSelectBillMaterialKey(ctx.getMRPContextId()));
            if (json != null) {
                Set<String> originMids = new HashSet<>(JSON.parseArray(json, String.class));
                dependMaterials.addAll(originMids);
            }
        }

        int i = 0;

        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        if (!requireDataModel.isIs_single_calc()) {
            for (Set<String> materialIds : llc2m) {
                calc(i++, materialIds, plugins);
                lr.saveStepLog(false);
                if (materialIds != null) {
                    requireLlc2m.removeAll(materialIds);
                }
            }
        }

        // 计算非排序表的物料集合
        if (!requireLlc2m.isEmpty()) {
            calc(i, requireLlc2m, plugins);
        }

        // 执行清理动态表数据
        if (isSelectMaterialPlan || isSelectBillPlan) {
            RequireDataModel require = ctx.getService(RequireDataModel.class);
            String outputType = require.getOutputType();
            String outputCollaborativeorder = require.getOutputCollaborativeorder();

            MRPClearDataUtil.clearHisData(allDeleteIds, ctx, outputType, "po-clear",
                    MRPPlanOrderClearEvent.class, true);
            MRPClearDataUtil.clearHisData(allDeleteCollIds, ctx, outputCollaborativeorder, "colPlanBill-clear",
                    MRPCollaboratePlanBillClearEvent.class, true);

            if (allDeleteIds.size() + allDeleteCollIds.size() > 0) {
                ctx.wait4Response();
            }
        }

        for (i = 0; i < plugins.length; i++) {
            plugins[i].tearDown();
        }
    }

    /**
     * 每层按照低阶码计算
     */
    @SuppressWarnings("unchecked")
    protected void calc(int llc, Set<String> ids, IMRPCalculatePlugIn[] plugins) {

        int clearOrderCount = 0;
        int clearColCount = 0;

        if (isSelectMaterialPlan && ids != null) {
            int[] clearCounts = selectMaterialPlanClearOrder(llc, ids);
            clearOrderCount = clearCounts[0];
            clearColCount = clearCounts[1];
        }

        lr.createSubStepLog(llc, String.format(ResManager.loadKDString("计算第%s层的物料", "MRPMCalcNetDemand_0",
                "mmc-mrp-mservice-controlnode", new Object[0]), llc), stepIdx);
        int subCount = 0;
        long start = System.currentTimeMillis();
        DefaultOnResponse defaultResolver =
                (DefaultOnResponse) ctx.getMQManager().getOnResponse();
        defaultResolver.resetStatsCount("REQUIRE_COUNT", "SUPPLY_COUNT", "DETAIL_COUNT", "DEPENDENT_COUNT");

        // 低阶码无数据不进行任务发送
        if (ids != null) {
            // 逐个发送计算事件,计算开始
            for (String materialID : ids) {
                if (isSelectMaterialPlan) {
                    if (!dependMaterials.contains(materialID)) {
                        continue;
                    }
                }
                Set<String> group = null;
                if (ctx.bomDatas().isInReplaceGroup(materialID)) {
                    if (ctx.bomDatas().isSendedByReplaceGroup(materialID)) {
                        continue;
                    }
                    group = ctx.bomDatas().getReplaceGroupAndTagSended(materialID);
                }

                subCount++;
                MRPEvent event = createEvent(llc);
                event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
                if (group != null) {
                    event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP, JSON.toJSONString(group));
                }
                event.setRecorder(lr);
                event.setSubStepIdx(llc);
                ctx.runTask(event);
            }
        }
        if (ids == null) {
            lr.updateSubStepLog(llc, "entrydetailmsg", "llc: " + llc + ", empty materials.");
        } else {
            lr.updateSubStepLog(llc, "entrydetailmsg",
                    String.format(ResManager.loadKDString("剩余计算事件：%s",
                            "MRPMCalcNetDemand_1", "mmc-mrp-mservice-controlnode", new Object[0]), subCount));
        }
        lr.updateSubStepLog(llc, "entryprocessdata", subCount);
        lr.saveStepLog(false);

        // 等待事件完成
        ctx.wait4Response();
        dataAmount += subCount;

        // 执行数据计算插件
        for (int i = 0; i < plugins.length; i++) {
            plugins[i].execute();
        }

        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);

        if (isSelectMaterialPlan && ids != null) {
            // 找出下一层的物料，并添加到参与运算的物料中
            Set<String> dependMids = new HashSet<>(16);
            Map<String, Set<String>> orgAndMid2AllScope = new HashMap<>(16);
            for (String materialID : ids) {
                String cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.
                        getDependRequireMaterialKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null && !cacheValue.isEmpty()) {
                    dependMids.addAll(JSON.parseArray(cacheValue, String.class));
                }

                cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.
                        getDependRequireMaterialPlanScopeKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null) {
                    Map<String, java.util.Set<String>> map =
                            JSONObject.parseObject(cacheValue, new TypeReference<Map<String, Set<String>>>() {
                            });
                    for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                        Set<String> allValue = orgAndMid2AllScope.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                        allValue.addAll(entry.getValue());
                    }
                }
            }
            dependMaterials.addAll(dependMids);

            cacheDatas.getOrgAndMid2scope().clear();
            for (Map.Entry<String, Set<String>> entry : orgAndMid2AllScope.entrySet()) {
                String[] orgAndMid = entry.getKey().split("\u0001");
                String value = MRPCacheManager.getInst().getSubData(ctx, "materialscope_relation\u0001" + orgAndMid[0],
                        MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), orgAndMid[1]));
                Set<String> set = entry.getValue();
                if (value != null) {
                    set.addAll(JSON.parseArray(value, String.class));
                }
                MRPCacheManager.getInst().putSubData(ctx, "materialscope_relation\u0001" + orgAndMid[0],
                        MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), orgAndMid[1]),
                        JSON.toJSONString(set));
            }
        }

        if (isSelectBillPlan && ids != null) {
            RequireDataModel require = ctx.getService(RequireDataModel.class);
            String outputType = require.getOutputType();
            String outputCollaborativeorder = require.getOutputCollaborativeorder();

            Set<Long> deleteIds = new HashSet<>(16);
            Set<Long> deleteCollIds = new HashSet<>(16);

            for (String materialID : ids) {
                String cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.
                        getSelectPlanDeleteOrderIdsKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null && !cacheValue.isEmpty()) {
                    List<Long> dpIds = JSON.parseArray(cacheValue, Long.class);
                    clearOrderCount = clearOrderCount + dpIds.size();
                    deleteIds.addAll(dpIds);
                }

                cacheValue = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.
                        getSelectPlanDeleteCollIdsKey(ctx.getMRPContextId(), materialID));
                if (cacheValue != null && !cacheValue.isEmpty()) {
                    List<Long> dcIds = JSON.parseArray(cacheValue, Long.class);
                    clearColCount = clearColCount + dcIds.size();
                    deleteCollIds.addAll(dcIds);
                }
            }
            allDeleteIds.addAll(deleteIds);
            allDeleteCollIds.addAll(deleteCollIds);

            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.
                    getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputType),
                    JSON.toJSONString(deleteIds, SerializerFeature.DisableCircularReferenceDetect));
            cacheDatas.setDeleteBillsByLlc(llc, outputType, deleteIds);

            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.
                    getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputCollaborativeorder),
                    JSON.toJSONString(deleteCollIds, SerializerFeature.DisableCircularReferenceDetect));
            cacheDatas.setDeleteBillsByLlc(llc, outputCollaborativeorder, deleteCollIds);
        }

        if (!(isSelectMaterialPlan || isSelectBillPlan)) {
            lr.updateSubStepLog(llc, "entrydetailmsg",
                    String.format(ResManager.loadKDString(
                            "剩余计算事件：0, 【输入】需求数量： %1$s，供应数量：%2$s。【输出】明细数量：%3$s，相关需求数量：%4$s。",
                            "MRPMCalcNetDemand_2", "mmc-mrp-mservice-controlnode", new Object[0]),
                            defaultResolver.getStatsCount("REQUIRE_COUNT"),
                            defaultResolver.getStatsCount("SUPPLY_COUNT"),
                            defaultResolver.getStatsCount("DETAIL_COUNT"),
                            defaultResolver.getStatsCount("DEPENDENT_COUNT")));
        } else {
            lr.updateSubStepLog(llc, "entrydetailmsg",
                    String.format(ResManager.loadKDString(
                            "剩余计算事件：0, 【输入】需求数量： %1$s，供应数量：%2$s。【输出】明细数量：%3$s，相关需求数量：%4$s，"
                                    + "清理计划订单数量：%5$s，清理协同计划单数量：%6$s。",
                            "MRPMCalcNetDemand_3", "mmc-mrp-mservice-controlnode", new Object[0]),
                            defaultResolver.getStatsCount("REQUIRE_COUNT"),
                            defaultResolver.getStatsCount("SUPPLY_COUNT"),
                            defaultResolver.getStatsCount("DETAIL_COUNT"),
                            defaultResolver.getStatsCount("DEPENDENT_COUNT"), clearOrderCount, clearColCount));
        }
        double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
        lr.updateSubStepLog(llc, "entryoperatmin", time);
        lr.updateSubStepLog(llc, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
    }


    /**
     * 选择物料计划运行时,先清理一遍历史数据
     */
    private int[] selectMaterialPlanClearOrder(int llc, Set<String> ids) {
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        String outputType = require.getOutputType();
        String outputCollaborativeorder = require.getOutputCollaborativeorder();

        PlanModel planModel = ctx.getService(PlanModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        Set<String> orgs = cacheDatas.getSelectMaterialOrg();
        Set<Long> ms = new HashSet<>(ids.size());
        for (String materialID : ids) {

            if (isSelectMaterialPlan && dependMaterials.contains(materialID)) {
                ms.add(Long.parseLong(materialID));
            }
        }

        int clearOrderCount = 0;
        int clearColCount = 0;
        if (ms.isEmpty()) {
            return new int[]{clearOrderCount, clearColCount};
        }

        boolean isautodropplanbill =
                (boolean) planModel.getPlanDataByParam("isautodropplanbill", false);
        List<String> orderTypes = new ArrayList<>(4);
        String auditordertype = (String) planModel.getPlanDataByParam("auditordertype", "");
        for (String type : auditordertype.split(",")) {
            if (StringUtils.isNotBlank(type)) {
                orderTypes.add(type);
            }
        }
        boolean isDeleteAuditBill = isautodropplanbill && !orderTypes.isEmpty();

        Set<String> supplyOrgs = new HashSet<>(planModel.getSupplyorgs());

        QFilter filterRequireOrg = new QFilter("org", "in", (isSelectMaterialPlan4PlanScope
                ? MRPUtil.setStringParseLong(orgs) : MRPUtil.setStringParseLong(planModel.getRequirorgs())));
        QFilter filterSupplyOrg = new QFilter("proorpurorg", "in", MRPUtil.setStringParseLong(supplyOrgs));
        List<QFilter> qFilters = MRPClearDataUtil.getMRPClearHistoryDataFilter(this.ctx, filterRequireOrg,
                filterSupplyOrg);
        List<QFilter> qFilterList = new ArrayList<>(qFilters);
        QFilter qFilterMaterial = new QFilter("material", "in", ms);
        qFilterList.add(qFilterMaterial);

        Set<Long> deleteIds = new HashSet<>(16);
        try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id,org,material,planscope",
                getPlanOrderClearFilters(qFilterList), "")) {
            addClearIds(dataset, deleteIds, "org", "material");
        }

        if (isDeleteAuditBill) {
            qFilters = MRPClearDataUtil.getDeleteAuditBillFilters(qFilters, qFilterList, orderTypes);
            try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputType,
                    "id,org,material,planscope", getPlanOrderClearFilters(qFilters), "")) {
                addClearIds(dataset, deleteIds, "org", "material");
            }
        }

        clearOrderCount += deleteIds.size();
        allDeleteIds.addAll(deleteIds);

        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts
                        .getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputType),
                JSON.toJSONString(deleteIds, SerializerFeature.DisableCircularReferenceDetect));
        cacheDatas.setDeleteBillsByLlc(llc, outputType, deleteIds);

        filterRequireOrg.__setProperty("org");
        filterSupplyOrg.__setProperty("supplyorg");
        qFilterMaterial.__setProperty("materiel");

        Set<Long> deleteCollIds = new HashSet<>(16);
        MRPClearDataUtil.addCollaborativeorderBillStatusFilter(qFilterList);
        try (DataSet dataset = ctx.getORM().queryDataSet("MRP-PLANORDER-CLEANER", outputCollaborativeorder,
                "id,org,materiel,planscope", getCollaborativeOrderClearFilters(qFilterList),
                "")) {
            addClearIds(dataset, deleteCollIds, "org", "materiel");
        }
        clearColCount += deleteCollIds.size();
        allDeleteCollIds.addAll(deleteCollIds);

        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts
                        .getDynamicDeleteDataKey(ctx.getMRPContextId(), llc, outputCollaborativeorder),
                JSON.toJSONString(deleteCollIds, SerializerFeature.DisableCircularReferenceDetect));
        cacheDatas.setDeleteBillsByLlc(llc, outputCollaborativeorder, deleteCollIds);

        ReserveUtil.reserveRemoveByBillId(deleteIds, ctx.getRunLogNumber());
        ReserveUtil.reserveRemoveByBillId(deleteCollIds, ctx.getRunLogNumber());

        return new int[] {clearOrderCount, clearColCount};
    }

    private void addClearIds(DataSet dataset, Set<Long> deleteIds, String orgField, String materialField) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        for (Row row : dataset) {
            Long id = row.getLong("id");
            Long org = row.getLong(orgField);
            Long mid = row.getLong(materialField);
            Long orderPlanScope = row.getLong("planscope");

            if (isSelectMaterialPlan4PlanScope) {
                Set<String> cacheValue = cacheDatas.getSelectMaterialPlanScope(this.ctx, org.toString(), mid.toString());
                if (cacheValue != null) {
                    boolean isMatch = false;
                    for (String v : cacheValue) {
                        String[] str = v.split("\u0001");
                        Long scope = MRPUtil.convert(str[0], 0L);
                        if (scope <= 0L || scope.equals(orderPlanScope)) {
                            isMatch = true;
                            break;
                        }
                    }
                    if (isMatch) {
                        deleteIds.add(id);
                    }
                }
            } else {
                deleteIds.add(id);
            }
        }
    }

    protected IMRPClearHistoryDataPlugin clearHistoryDataPlugin = null;
    protected boolean isInitClearPlugin = false;

    protected IMRPClearHistoryDataPlugin getClearHistoryDataPlugin() {
        if (!isInitClearPlugin) {
            clearHistoryDataPlugin = (IMRPClearHistoryDataPlugin) ExtPluginUtil.getProxyPlugin(
                    null, IMRPClearHistoryDataPlugin.class,
                    "MRP_CLEARHISTORYDATA_EXT", null);
            isInitClearPlugin = true;
        }
        return clearHistoryDataPlugin;
    }

    protected QFilter[] getPlanOrderClearFilters(List<QFilter> qFilterList) {
        IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
        return clearHistoryDataPlugin == null ?
                qFilterList.toArray(new QFilter[0]) :
                clearHistoryDataPlugin.getPlanOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList );
    }

    protected QFilter[] getCollaborativeOrderClearFilters (List<QFilter> qFilterList) {
        IMRPClearHistoryDataPlugin clearHistoryDataPlugin = getClearHistoryDataPlugin();
        return clearHistoryDataPlugin == null ?
                qFilterList.toArray(new QFilter[0]) :
                clearHistoryDataPlugin.getCollaborativeOrderClearFilters(ctx.getMrpSdkEnv(), qFilterList );
    }

    protected MRPEvent createEvent(int llc) {
        MRPEvent ret = new MRPDataBalanceEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_LLC, llc);
        return ret;
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getCalcNetdemands();
    }

}
