/*
 * Builds the string keys under which run data is cached. Most keys start with the run's context id
 * followed by a fixed suffix and sometimes a material id or another part; some start with an event
 * id or a model id instead. getDataKey and splitDataKey join three parts with '#' and split them
 * apart again.
 */
package kd.mmc.mrp.framework.consts;

/**
 * 运算缓存的键：以运算上下文标识区分每次运算
 */
public class MRPRuntimeConsts {

    /** 数据键各部分的分隔符 */
    private static final String SEPARATOR = "#";

    public static String getDataKey(String part0, String part1, String part2) {
        // Example: getDataKey("m", "o", "1") gives "m#o#1".
        return part0 + SEPARATOR + part1 + SEPARATOR + part2;
    }

    public static String[] splitDataKey(String dataKey) {
        // Reverses getDataKey: "m#o#1" gives three parts, but String.split drops trailing empty
        // strings, so "m#o#" gives only two.
        return dataKey.split(SEPARATOR);
    }

    /** 运算的物料（缩减后）的JSON数组 */
    public static String getMaterialTableKey(String ctxId) {
        return ctxId + "_material_table";
    }

    public static String getSummarizeKey(String ctxId) {
        return ctxId + "_summarize";
    }

    public static String getMaterialKey4Require(String ctxId, String materialId) {
        // Example: context "c" and material "100" give "c_require_datakeys_100"; the supply key
        // differs only in its middle part.
        return ctxId + "_require_datakeys_" + materialId;
    }

    public static String getMaterialKey4Supply(String ctxId, String materialId) {
        return ctxId + "_supply_datakeys_" + materialId;
    }

    public static String getSeparateKey(String eventId, String dataConfigId) {
        // Starts with an event id rather than a context id, so it is specific to one event.
        return eventId + "_separate_" + dataConfigId;
    }

    public static String getQueryModelRowCountKey(String modelId) {
        // These two keys carry only the model id and no run or event part.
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

    /** 选单运算中一个需求数据源选中的单据行（分组 selectbills 的子键） */
    public static String getSelectBillDataKey(String ctxId, Long key) {
        // The Long is joined as text, so a null key gives the suffix "null".
        return ctxId + "_selectbill_data_" + key;
    }

    public static String getSelectBillSizeKey(String ctxId) {
        return ctxId + "_selectbill_size";
    }

    /** 选单、选料时选中的物料（不含展开的相关物料） */
    public static String getOriginSelectBillMaterialKey(String ctxId) {
        return ctxId + "_selectbill_origin_material";
    }

    /** 选中物料的计划范围（分组 materialscope_relation + 组织 的子键） */
    public static String getSelectMaterialPlanScopeKey(String ctxId, String key) {
        return ctxId + "_selectmaterial_planscope_" + key;
    }

    /** 选单物料按依赖需求数据源展开的母件 -> 子件 */
    public static String getDependRequireLLCRelationKey(String ctxId) {
        return ctxId + "_depend_require_llc_relation";
    }

    /** 选单运算中按依赖需求展开的数据源 */
    public static String getIsDependRequireDataSourceKey(String ctxId) {
        return ctxId + "_depend_require_datasource";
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
        // Example: context "c", low-level code 2 and entity "e" give "c_dynamic_delete_2_e".
        return ctxId + "_dynamic_delete_" + llc + "_" + entityName;
    }

    /** 预留方案的预留关系：分组键，子键为物料id，值为该物料预留记录（msmod_reserverecord 字段）的JSON数组 */
    public static String getReserveRelationKey(String ctxId) {
        // Used as a group name for named maps, with material ids as sub-keys.
        return ctxId + "_reserve_relation";
    }

    /** 物料计算明细的条数 */
    public static String getBalanceSplitKey(String ctxId, String materialId) {
        // Keyed per material, like the material details in MRPCacheManager.
        return ctxId + "_balance_split_" + materialId;
    }

    /** 齐套分析在制转需求事件的单据分录ID（JSON数组） */
    public static String getCPSOrderEntryIds(String eventId) {
        // Starts with the event id, so each event gets its own list of entry ids.
        return eventId + "_cps_order_entryids";
    }

    /** 物料的计划信息（映射 mpList 的键） */
    public static String getMetaDynamicInfoKey(String ctxId, String materialId) {
        return ctxId + "_meta_dynamic_info_" + materialId;
    }
}
