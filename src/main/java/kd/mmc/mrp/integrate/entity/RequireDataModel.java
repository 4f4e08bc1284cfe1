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

    private final IMRPEnvProvider ctx;

    public RequireDataModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** 只计算选中的物料（选单、选料运算的单独计算） */
    public boolean isIs_single_calc() {
        return "1".equals(MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectMaterialIsSingleCalcKey(ctx.getMRPContextId())));
    }

    /**
     * 计划订单输出实体
     */
    public String getOutputType() {
        return OUTPUT_TYPE;
    }

    /**
     * 协同计划单输出实体
     */
    public String getOutputCollaborativeorder() {
        return OUTPUT_COLLABORATIVEORDER;
    }

    /**
     * 计划订单是否输出到建议订单扩展实体：本产品的计划订单输出实体（mrp_planorder）即是
     */
    public boolean isPlanOrderExtendEntity() {
        return true;
    }

    /** 加载尚无计划信息的物料的物料计划信息 */
    public void initMaterialPlanInfos(boolean flag, java.util.Set<String> materialIds) {
        ctx.getService(MtPlanInfoModel.class).createMaterialTableByMid(materialIds);
    }
}
