package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 运算步骤的描述文本
 */
public class Tips {

    public static String getCalcStart() {
        return ResManager.loadKDString("运算开始", "Tips_0", "mmc-mrp-framework");
    }

    public static String getCalcEnd() {
        return ResManager.loadKDString("运算结束", "Tips_1", "mmc-mrp-framework");
    }

    public static String getClearPlanorders() {
        return ResManager.loadKDString("清理计划订单", "Tips_2", "mmc-mrp-framework");
    }

    public static String getDeleteMaterialPlanInfo() {
        return ResManager.loadKDString("删除物料计划信息", "Tips_3", "mmc-mrp-framework");
    }
}
