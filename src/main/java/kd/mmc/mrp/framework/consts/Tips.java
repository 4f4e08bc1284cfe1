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
}
