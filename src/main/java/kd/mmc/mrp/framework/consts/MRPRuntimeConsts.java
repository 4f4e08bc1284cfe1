package kd.mmc.mrp.framework.consts;

/**
 * 运算缓存的键：以运算上下文标识区分每次运算
 */
public class MRPRuntimeConsts {

    /** 数据键各部分的分隔符 */
    private static final String SEPARATOR = "#";

    public static String getDataKey(String part0, String part1, String part2) {
        return part0 + SEPARATOR + part1 + SEPARATOR + part2;
    }

    public static String[] splitDataKey(String dataKey) {
        return dataKey.split(SEPARATOR);
    }

    public static String getSummarizeKey(String ctxId) {
        return ctxId + "_summarize";
    }

    public static String getMaterialKey4Require(String ctxId, String materialId) {
        return ctxId + "_require_datakeys_" + materialId;
    }

    public static String getMaterialKey4Supply(String ctxId, String materialId) {
        return ctxId + "_supply_datakeys_" + materialId;
    }

    public static String getSeparateKey(String eventId, String dataConfigId) {
        return eventId + "_separate_" + dataConfigId;
    }

    public static String getQueryModelRowCountKey(String modelId) {
        return "query_model_rowcount_" + modelId;
    }

    public static String getQueryModelTimeCostKey(String modelId) {
        return "query_model_timecost_" + modelId;
    }

    public static String getReplaceStructTable(String ctxId) {
        return ctxId + "_replace_struct";
    }

    public static String getBOMShareCacheKey(String ctxId) {
        return ctxId + "_bom_share";
    }

    public static String getReserveRecordSplitKey(String ctxId, String splitKey) {
        return ctxId + "_reserve_record_" + splitKey;
    }

    public static String getRequireConfigKey(String ctxId) {
        return ctxId + "_require_config";
    }

    public static String getSelectBillMaterialKey(String ctxId) {
        return ctxId + "_selectbill_material";
    }

    public static String getSelectMaterialIsSingleCalcKey(String ctxId) {
        return ctxId + "_selectmaterial_single_calc";
    }

    public static String getSelectMaterialOrgKey(String ctxId) {
        return ctxId + "_selectmaterial_org";
    }

    public static String getSelectMaterialSizeKey(String ctxId) {
        return ctxId + "_selectmaterial_size";
    }

    public static String getRequireMaterialKey(String ctxId) {
        return ctxId + "_require_materials";
    }

    public static String getInvMaterialKey(String ctxId) {
        return ctxId + "_inv_materials";
    }

    public static String getOriginSelectBillMaterialKey(String ctxId) {
        return ctxId + "_origin_selectbill_material";
    }

    public static String getSelectMaterialPlanScopeKey(String ctxId, String key) {
        return ctxId + "_selectmaterial_planscope_" + key;
    }

    public static String getSelectPlanDeleteOrderIdsKey(String ctxId, String materialId) {
        return ctxId + "_select_delete_orders_" + materialId;
    }

    public static String getSelectPlanDeleteCollIdsKey(String ctxId, String materialId) {
        return ctxId + "_select_delete_colls_" + materialId;
    }

    public static String getDependRequireMaterialKey(String ctxId, String materialId) {
        return ctxId + "_depend_materials_" + materialId;
    }

    public static String getDependRequireMaterialPlanScopeKey(String ctxId, String materialId) {
        return ctxId + "_depend_planscope_" + materialId;
    }

    public static String getDynamicDeleteDataKey(String ctxId, int llc, String entityName) {
        return ctxId + "_dynamic_delete_" + llc + "_" + entityName;
    }

    public static String getSelectBillSizeKey(String ctxId) {
        return ctxId + "_selectbill_size";
    }

    /** 物料计算明细的条数 */
    public static String getBalanceSplitKey(String ctxId, String materialId) {
        return ctxId + "_balance_split_" + materialId;
    }
}
