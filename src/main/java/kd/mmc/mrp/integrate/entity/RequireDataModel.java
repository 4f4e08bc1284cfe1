/*
 * Supplies run settings that depend on the environment provider ctx: whether only selected
 * materials are calculated, and which entities receive planned and collaborative orders. Both
 * output getters test the same custom parameter "simulationbillid", so any non-null value switches
 * both to the simulation entities and the two choices always agree within one run.
 */
package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 需求数据模型：运算的需求范围与结果输出的实体
 */
public class RequireDataModel {

    private static final String OUTPUT_TYPE = "mrp_planorder";
    private static final String OUTPUT_COLLABORATIVEORDER = "mrp_collaborativeorder";
    /** 模拟运算（自定义参数 simulationbillid）的计划订单、协同计划单输出实体 */
    private static final String OUTPUT_SIMULATEORDER = "mrp_simulateorder";
    private static final String OUTPUT_SIMCOLORDER = "mrp_simcolorder";

    private final IMRPEnvProvider ctx;

    public RequireDataModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 只计算选中的物料（选单、选料运算的单独计算） */
    public boolean isIs_single_calc() {
        // The cache key includes the run's context id, so each run reads its own flag; a missing
        // entry or any value other than the string "1" gives false.
        return "1".equals(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialIsSingleCalcKey(ctx.getMRPContextId())));
    }

    /**
     * 计划订单输出实体（模拟运算输出模拟订单）
     */
    public String getOutputType() {
        return ctx.getCustomParams("simulationbillid") == null ? OUTPUT_TYPE : OUTPUT_SIMULATEORDER;
    }

    /**
     * 协同计划单输出实体
     */
    public String getOutputCollaborativeorder() {
        return ctx.getCustomParams("simulationbillid") == null ? OUTPUT_COLLABORATIVEORDER : OUTPUT_SIMCOLORDER;
    }

    /**
     * 计划订单是否输出到建议订单扩展实体：本产品的计划订单输出实体（mrp_planorder）即是
     */
    public boolean isPlanOrderExtendEntity() {
        return true;
    }

    /** 加载尚无计划信息的物料的物料计划信息 */
    public void initMaterialPlanInfos(boolean flag, java.util.Set<String> materialIds) {
        // Delegates to the material plan info service of the same run.
        ctx.getService(MtPlanInfoModel.class).createMaterialTableByMid(materialIds);
    }
}
