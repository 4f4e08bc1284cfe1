/*
 * Builds the BOM structure table for an MRP run and prepares the data later steps read from it.
 * pumpDatas creates the table and reads the cached set of selected materials. It then refreshes
 * share settings, generates order BOMs and computes low-level codes, widens the selection with
 * their materials and builds plan info for them. After that it loads flexible and extended
 * properties, builds the replacement structure and lets an extension plugin adjust the table. When
 * MRPUtil.isByMQ() holds, it copies column indexes, rows, replacement groups and shared structures
 * into the cache, and each phase's elapsed time goes into the step log.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.DiffZipMemoryGrid;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPInitBomDataPlugin;

/**
 * 获取BOM数据
 */
public class MRPMGetBOMData extends AbstractPMRPMDataInitStep<BOMStructDataTable> {

    public MRPMGetBOMData(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public String getStepDesc(Locale locale) {
        return Tips.getGetBomDatas();
    }

    @Override
    protected BOMStructDataTable pumpDatas() {
        // start is reset after every phase, so each *TS variable holds only that phase's
        // milliseconds.
        long start = System.currentTimeMillis();
        BOMStructDataTable table = ctx.createBOMDatas(lr);
        long dataPrepareTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();

        //加载选中的物料
        String json = MRPCacheManager.getInst()
                .getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()));
        // With no cached selection the set stays empty, so the plan-info block below is skipped.
        Set<String> mIds = new HashSet<>();
        if (json != null) {
            mIds = new HashSet<>(JSON.parseArray(json, String.class));
        }

        //初始化复用表共享
        table.batchRefreshShareSettings();
        //根据配置生成订单BOM
        table.genOrderBomByConfig();

        //初始化低位码
        if (!"mrp_cps_runner".equals(ctx.getRunMode())) {
            // Outside mrp_cps_runner mode the selected set, possibly empty, is passed; in that
            // mode null is passed instead.
            table.refreshLLC(ctx.isReplace(), mIds);
        } else {
            table.refreshLLC(ctx.isReplace(), null);
        }
        //从低位码集合中获取需要生成物料计划信息的物料
        if (!mIds.isEmpty()) {
            RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
            // mIds ends as the union of the cached selection and the materials of every low-level
            // code level.
            for (Set<String> llc : table.getLLC()) {
                mIds.addAll(llc);
            }
            //非单独计算时，将所有物料集写回缓存
            if (!requireDataModel.isIs_single_calc()) {
                MRPCacheManager.getInst()
                        .putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()),
                                JSON.toJSONString(mIds));
            }
            MtPlanInfoModel planInfo = ctx.getService(MtPlanInfoModel.class);
            planInfo.createMaterialTableByMid(mIds);
        }

        // 加载弹性bom的属性
        ctx.getFlexDataTable().loadFlexDatasByBOM();
        // This span covers share settings, order BOM generation, low-level codes, plan info and
        // flexible properties, not only the code computation.
        long loadLLCTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        ctx.loadBOMMaterialExtProps();//加载物料的扩展属性
        long loadExtTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        //构建替代结构
        boolean isFlexPropMatch = (boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
        table.initReplaceInfo(isFlexPropMatch);
        // The dependent requirement structure is built only when replacement is enabled, and
        // always after initReplaceInfo.
        boolean isReplace = ctx.isReplace();
        if (isReplace) {
            table.initDependentReqStruct(ctx);
        }
        // The plugin runs after the replacement structure is built and before anything is cached,
        // so its changes are what gets written out.
        updateBomData(table);
        long loadReplaceTS = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        // The row count is taken before the table may be cleared below.
        dataAmount = table.getSrcDatas().getDatas().size();
        if (MRPUtil.isByMQ()) {
            MRPCacheManager.getInst().setBOMTableColIdx(ctx, table.getColIdx(),MRPUtil.getCacheSplitSize());
            boolean isDynamicBOM = (boolean) ctx.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
            // For dynamic BOM outside mrp_cps_runner mode, rows are stored by group and the table
            // is then cleared; otherwise rows are streamed from an iterator and the table keeps
            // them.
            if (isDynamicBOM && !"mrp_cps_runner".equals(ctx.getRunMode())) {
                MRPCacheManager.getInst().setBOMTableSrcDataByGroup(ctx, table);
                table.clear();
            } else {
                MRPCacheManager.getInst().setBOMTableSrcData(ctx, table.getSrcDatas().getDatas().iterator());
            }
            // 存入主替代关系结构
            Map<String, String> replaceGroupCache = new HashMap<>(table.getMainMaterialGroup().size());
            for (Map.Entry<String, ReplaceStruct> entry : table.getMainMaterialGroup().entrySet()) {
                replaceGroupCache.put(entry.getKey(), SerializableUtils.toSerializedString(entry.getValue()));
            }
            MRPCacheManager.getInst()
                    .putData(ctx, MRPRuntimeConsts.getReplaceStructTable(ctx.getMRPContextId()),
                            JSON.toJSONString(replaceGroupCache));
            // 存入共用结构
            if (!table.getShareCache().isEmpty()) {
                MRPCacheManager.getInst()
                        .putData(ctx, MRPRuntimeConsts.getBOMShareCacheKey(ctx.getMRPContextId()),
                                JSON.toJSONString(table.getShareCache()));
            }
        }
        long setRedisCacheTS = System.currentTimeMillis() - start;

        // With a DiffZipMemoryGrid, its toString fills a seventh placeholder; other grids get the
        // six-field message.
        if (table.getSrcDatas().getDatas() instanceof DiffZipMemoryGrid) {
            lr.updateStepLog("entrydetailmsg",
                    String.format(
                            ResManager.loadKDString("获取BOM数据耗时: %1$s(ms), 低位码总层级：%2$s, 低位码计算耗时：%3$s(ms), 加载物料计划信息耗时: %4$s(ms), 加载替代结构耗时: %5$s(ms), 写入redis缓存耗时: %6$s(ms), BOM%7$s",
                                    "MRPMGetBOMData_2", "mmc-mrp-mservice-controlnode", new Object[0]),
                            dataPrepareTS, table.getLLC().size(), loadLLCTS, loadExtTS, loadReplaceTS, setRedisCacheTS,
                            table.getSrcDatas().getDatas().toString()));
        } else {
            lr.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString(
                    "获取BOM数据耗时: %1$s(ms), 低位码总层级：%2$s, 低位码计算耗时：%3$s(ms), 加载物料计划信息耗时: %4$s(ms), 加载替代结构耗时: %5$s(ms), 写入redis缓存耗时: %6$s(ms)",
                    "MRPMGetBOMData_0", "mmc-mrp-mservice-controlnode", new Object[0]), dataPrepareTS,
                    table.getLLC().size(), loadLLCTS, loadExtTS, loadReplaceTS, setRedisCacheTS));
        }
        return table;
    }

    /**
     * The plugin is looked up under MRP_INITBOMDATA_EXT; if none comes back, the table is left
     * unchanged.
     */
    protected void updateBomData(BOMStructDataTable table) {
        IMRPInitBomDataPlugin imrpInitBomDataPlugin =
                (IMRPInitBomDataPlugin) ExtPluginUtil.getProxyPlugin(null, IMRPInitBomDataPlugin.class, "MRP_INITBOMDATA_EXT",
                        null);
        if (imrpInitBomDataPlugin != null) {
            imrpInitBomDataPlugin.updateBomData(table);
        }
    }

}
