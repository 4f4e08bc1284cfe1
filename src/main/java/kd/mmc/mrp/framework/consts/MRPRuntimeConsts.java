package kd.mmc.mrp.framework.consts;

/**
 * 运算缓存的键
 */
public class MRPRuntimeConsts {

    /**
     * 选单运算选中的物料（JSON数组）
     */
    public static String getSelectBillMaterialKey(String ctxId) {
        return ctxId + "-selectbill-materials";
    }
}
