/*
 * Context of one MRP run. It identifies the run (context id, run log, mode, plan), gives
 * configuration values and services, builds and holds the requirement, supply and BOM data tables,
 * sends calculation events and waits for their replies, and saves results. MRPCacheManager picks
 * its per-run store by getMRPContextId, and most MRPRuntimeConsts keys start with that id, so this
 * id is what separates the cached data of concurrent runs.
 */
package kd.mmc.mrp.framework;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

/**
 * MRP运算环境：一次运算的上下文，提供运算日志、计划方案、配置、服务与日志记录器
 */
public interface IMRPEnvProvider {

    /**
     * MRPCacheManager keys its per-run store with this id, and clearCache drops the store under
     * the same id.
     */
    String getMRPContextId();

    String getRunLogNumber();

    DynamicObject getRunLog();

    String getRunMode();

    String getRunModeName();

    /**
     * Plan and organization ids are returned as text, so compare them with equals and convert them
     * before numeric use.
     */
    String getPlanId();

    String getRunLogPlanOrgId();

    String getRunLogPlanOrgName();

    Date getPlanDate();

    /**
     * The value comes back as a plain Object, and callers cast it to the type that the item holds.
     */
    Object getCfgValue(EnvCfgItem item);

    <T> T getService(Class<T> type);

    void replaceService(Object service);

    /**
     * Event manager for this run; IMRPEventManager describes its publish, wait and reply calls.
     */
    IMRPEventManager getMQManager();

    IMRPExecuteLogRecorder createLogRecorder();

    int initRuntimeEnv();

    void preLoadSysConfiguration();

    void clearRuntimeEnv();

    void testEnvStatus();

    void setShutdown();

    void tearDown();

    RequirementDataTable requireDatas();

    SupplymentDataTable supplyDatas();

    BOMStructDataTable bomDatas();

    FlexDataTable getFlexDataTable();

    /**
     * MRPWorkCalendarManager.get falls back from the supply organization's calendar to the demand
     * organization's, and then to one in which every day is a working day.
     */
    MRPWorkCalendarManager dateManager();

    int createRequireDatas(IMRPExecuteLogRecorder lr);

    int createSupplyDatas(IMRPExecuteLogRecorder lr);

    /** 缓存的行追加到需求（isRequire）或供给数据表，值转回列的类型 */
    void restoreTableDatas(String key0, String key1, String materialId, List<Object[]> rows, boolean isRequire);

    int createMaterialTableDatas();

    /**
     * Material ids are text, the same form MRPCacheManager uses as its materialId keys.
     */
    Set<String> getEnableMaterialIds();

    Map<String, Object> createMaterialExtDatas();

    Map<String, Object> createOrgRelationDatas();

    BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr);

    void loadBOMMaterialExtProps();

    /**
     * Returns a flag only; the interface does not show what it is derived from.
     */
    boolean isReplace();

    int initWorkCalendars();

    ORM getORM();

    /**
     * 扩展插件所见的运算环境
     */
    IMRPSDKEnv getMrpSdkEnv();

    DataBalanceTable calcBalanceDetails();

    /** 物料在组织的物料计划信息，没有时为空 */
    Map<String, Object> getMaterialPlanInfo(String materialId, String orgId);

    /** 发出计算事件 */
    void runTask(MRPEvent event);

    /** 等待已发出的计算事件全部应答 */
    void wait4Response();

    String getLocalParams(String key);

    /**
     * 保存运算缓存中各物料的计算明细：每次运算一张计算明细表（mrp_calcdetail），每条明细一行分录；返回分录数
     */
    int saveCalcDetails();

    /**
     * 只保存供给为库存的计算明细，返回分录数
     */
    int saveInvCalcDetails();

    /**
     * 运算的自定义参数（同一次运算内有效），未设置时为空
     */
    String getCustomParams(String key);

    /**
     * A value put here is what getCustomParams returns for the same key later in the same run;
     * putting the key again replaces it.
     */
    void putCustomParams(String key, String value);

    /** 计划方案的计划组织（ID文本） */
    String getPlanOrgId();

    /** 供给单据实体 -> 拆分策略（计划方案供给分录） */
    Map<String, BillSplitStrategy> strategys();

    /** 计划方案的字段值（未设置的布尔值为false） */
    Object getPlanDataByParam(String key);

    /** 计划方案的需求组织（ID文本） */
    HashSet<String> getRequirorgs();

    /** 计划标识：{标识ID, 输出值}，没有标识时输出值为 "0" */
    String[] getPlanTagInfo(String planTagId);

    /** 需求组织（ID文本）的供应结构，含各供应组织供货的仓库及优先级 */
    HashMap<String, SupplyStruct> getPriorityRelations();

    /** 物料属性对应的计划订单单据类型；为空时取缺省 */
    String getRelatedSupplyBillType(int materialAttr);

    /** 差异数据的处理策略 */
    OORBillResolveStrategy getOORDataResolveStrategy();

    /** 计算节点上正在处理的事件的物料 */
    String getCurrentResolveMaterial();

    /** 启用物料扩展属性时，加载需求数据表中物料的基础资料 */
    void loadRequireMaterialExtProps();

    /** 启用物料扩展属性时，加载供给数据表中物料的基础资料 */
    void loadSupplyMaterialExtProps();

    /** 损耗在需求数量之后计算（计划方案 isscrapration） */
    boolean isScrapRation();

    /** 模拟运算：把计算明细存为模拟明细（mrp_simulationdetail），返回分录数 */
    int saveSimulateDatas();

    /** 计划方案的计划标签；为空表示不按计划标签过滤 */
    List<Long> getAllPlanTags();

    /** 按良率（产出率）计算 */
    boolean isYield();

    /** 需求优先级的应用方式 */
    PriorityLevelApplyType getPriorityLevelApplyType();

    /** 需求优先级的计算方式 */
    PriorityLevelCalcMode getPriorityLevelCalcMode();
}
