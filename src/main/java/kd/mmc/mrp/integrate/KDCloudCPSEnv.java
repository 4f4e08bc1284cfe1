/*
 * Specializes the MRP environment for completeness analysis by reading its options from the plan
 * program and fixing the run mode. Replacement stays on only while both the local switch and the
 * parent setting allow it. The priority settings fall back to the parent's values when the plan
 * leaves them blank.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;

/**
 * 齐套分析运算环境：由齐套计划方案（mrp_cps_planpro）的运算日志创建，齐套选项取自方案
 */
public class KDCloudCPSEnv extends KDCloudMRPEnv {

    /**
     * Starts true, so isReplace follows the parent until forceChangeReplace(false) is called.
     */
    private boolean replaceEnabled = true;

    public KDCloudCPSEnv(DynamicObject caculateLog) {
        super(caculateLog);
    }

    @Override
    public String getRunMode() {
        return "mrp_cps_runner";
    }

    /** 是否允许放行（部分齐套） */
    public boolean isLet() {
        // The stored value is cast and unboxed; a null field yields false.
        return (boolean) getService(PlanModel.class).getPlanDataByParam("islet", false);
    }

    /** 是否只按关键件齐套 */
    public boolean isKeyPart() {
        return (boolean) getService(PlanModel.class).getPlanDataByParam("iskeypart", false);
    }

    public String getCPSType() {
        return (String) getService(PlanModel.class).getPlanDataByParam("cpstype", "");
    }

    /** 关闭时 isReplace() 为 false（替代料不再嵌套替代） */
    public void forceChangeReplace(boolean enable) {
        this.replaceEnabled = enable;
    }

    @Override
    public boolean isReplace() {
        return replaceEnabled && super.isReplace();
    }

    /** 需求优先级的应用方式：方案的 priorityapplytype，未设置时按日期 */
    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        String type = (String) getService(PlanModel.class).getPlanDataByParam("priorityapplytype", "");
        // A non-empty value must be the exact name of a PriorityLevelApplyType constant, otherwise
        // valueOf throws IllegalArgumentException.
        return type.isEmpty() ? super.getPriorityLevelApplyType() : PriorityLevelApplyType.valueOf(type);
    }

    /** 需求优先级的计算方式：方案的 prioritycalcmode，未设置时重算 */
    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        String mode = (String) getService(PlanModel.class).getPlanDataByParam("prioritycalcmode", "");
        // A non-empty value must be the exact name of a PriorityLevelCalcMode constant, otherwise
        // valueOf throws IllegalArgumentException.
        return mode.isEmpty() ? super.getPriorityLevelCalcMode() : PriorityLevelCalcMode.valueOf(mode);
    }
}
