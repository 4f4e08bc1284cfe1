/*
 * Holds the environment of one MRP run, built from a run log row. The constructor registers model
 * services in a class-keyed registry that getService reads, and config values are cached per item
 * on first read. Requirement, supply, balance, flex and calendar tables are created on first use
 * under the object's lock. The BOM table exists only after createBOMDatas, and bomDatas returns
 * null before that. testEnvStatus turns a manual stop, a shutdown or a failure reported by the
 * event manager into an exception. The save methods walk the per-material details in
 * MRPCacheManager and write one header bill with one entry per detail. clone gives a copy its own
 * requirement, supply and balance tables while sharing everything else.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.ORM;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

/**
 * MRP运算环境：由运算日志（mrp_caculate_log）创建，一次运算一个
 */
public class KDCloudMRPEnv implements IMRPEnvProvider, Cloneable {

    /**
     * A random id for each instance. It names the event manager's context, prefixes cache keys
     * such as the column lists and is set on fetch events. Object.clone copies the field, so a
     * clone uses the same id and the same cached data.
     */
    private final String mrpContextId = UUID.randomUUID().toString();
    private final DynamicObject runLog;
    /**
     * Keys are concrete classes and their superclasses, not interfaces; the event manager alone is
     * put under its interface. A clone shares this same map object.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    /**
     * Filled lazily by getCfgValue, or all at once by preLoadSysConfiguration; cleared by
     * tearDown.
     */
    private final Map<EnvCfgItem, Object> cfg = new EnumMap<>(EnvCfgItem.class);
    private final MRPEventManager eventManager = new MRPEventManager(mrpContextId);
    private final IMRPExecuteLogRecorder recorder;
    /**
     * Volatile so that a setShutdown from another thread is seen by the next testEnvStatus.
     */
    private volatile boolean shutdown;
    private RequirementDataTable requireTable;
    private SupplymentDataTable supplyTable;
    private BOMStructDataTable bomTable;
    private FlexDataTable flexTable;
    private MRPWorkCalendarManager calendarManager;
    private DataBalanceTable balanceTable;
    /**
     * Material id to a map of number, name and baseunit; createMaterialExtDatas returns this live
     * map, so later loads show through to callers.
     */
    private final Map<String, Object> materialExtDatas = new HashMap<>();
    /**
     * An anonymous implementation that adds no methods of its own; one instance serves every call
     * of getMrpSdkEnv.
     */
    private final IMRPSDKEnv sdkEnv = new IMRPSDKEnv() {
    };

    /**
     * The model services get this environment while it is still being built; RunLogModel is
     * registered first.
     */
    public KDCloudMRPEnv(DynamicObject runLog) {
        this.runLog = runLog;
        this.recorder = new MRPExecuteLogRecorder(runLog.getPkValue());
        replaceService(new RunLogModel(runLog));
        replaceService(new PlanModel(this));
        replaceService(new CacheDatas(this));
        replaceService(new RequireDataModel(this));
        replaceService(new MtPlanInfoModel(this));
        replaceService(new InventoryModel());
        // Put directly because replaceService walks only the superclass chain, so an interface key
        // would never be registered.
        services.put(IMRPEventManager.class, eventManager);
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public String getRunMode() {
        return runLog.getString("runtype");
    }

    @Override
    public String getRunModeName() {
        return getRunMode();
    }

    @Override
    public String getPlanId() {
        // A run log without a plan gives "0", and callers turn this string back into a Long.
        return String.valueOf(runLog.getLong("plangram"));
    }

    @Override
    public String getRunLogPlanOrgId() {
        return String.valueOf(runLog.getLong("createorg"));
    }

    @Override
    public String getRunLogPlanOrgName() {
        return runLog.getString("createorg.name");
    }

    @Override
    public Date getPlanDate() {
        return runLog.getDate("plandate");
    }

    @Override
    public synchronized Object getCfgValue(EnvCfgItem item) {
        // A null from EnvCfgItem.getValue is not stored, so that item is read again on the next
        // call.
        return cfg.computeIfAbsent(item, EnvCfgItem::getValue);
    }

    /**
     * 运算开始时读取全部配置，运算过程中各步骤使用同一份配置
     */
    @Override
    public synchronized void preLoadSysConfiguration() {
        // Overwrites values cached earlier, so every step after this sees the same fresh values.
        for (EnvCfgItem item : EnvCfgItem.values()) {
            cfg.put(item, item.getValue());
        }
    }

    @Override
    public synchronized <T> T getService(Class<T> type) {
        // Returns null for an unregistered class; type.cast throws ClassCastException if the
        // stored object is not of that type.
        return type.cast(services.get(type));
    }

    /**
     * 以服务的类及其父类登记服务，替换原有的同类服务
     */
    @Override
    public synchronized void replaceService(Object service) {
        // Registering a subclass replaces the entries of its superclasses too, so a lookup by
        // either class finds the newest service.
        for (Class<?> type = service.getClass(); type != Object.class; type = type.getSuperclass()) {
            services.put(type, service);
        }
    }

    @Override
    public IMRPEventManager getMQManager() {
        return eventManager;
    }

    @Override
    public IMRPExecuteLogRecorder createLogRecorder() {
        return recorder;
    }

    @Override
    public int initRuntimeEnv() {
        // Clears a shutdown left from an earlier use, so the environment can run again; the result
        // is always 0.
        shutdown = false;
        return 0;
    }

    @Override
    public void clearRuntimeEnv() {
        MRPCacheManager.clearCache(this);
    }

    /**
     * 运算已被终止（手工终止、计算失败或环境已关闭）时抛出异常
     */
    @Override
    public void testEnvStatus() {
        // A manual stop or shutdown is reported before any failure, so a run that was stopped and
        // then failed reports the stop.
        if (eventManager.isManuTerminated() || shutdown) {
            throw new MRPManuStopException(ResManager.loadKDString("运算已被手工终止。", "KDCloudMRPEnv_0", "mmc-mrp-integrate"));
        }
        Throwable failure = eventManager.getFailure();
        if (failure != null) {
            // String.valueOf turns a null message into "null" instead of passing null on.
            throw new MRPBizException(failure, new ErrorCode("mrp.calcFailed", String.valueOf(failure.getMessage())));
        }
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    @Override
    public synchronized void tearDown() {
        // After this the config is empty, and getCfgValue reloads items one at a time.
        MRPCacheManager.clearCache(this);
        cfg.clear();
    }

    @Override
    public synchronized RequirementDataTable requireDatas() {
        if (requireTable == null) {
            // The column list comes from the enabled requirement data sources, so PlanModel must
            // be registered and loaded first.
            requireTable = new RequirementDataTable(extraColumns("require", getService(PlanModel.class).getEnabledRequires()));
        }
        return requireTable;
    }

    @Override
    public synchronized SupplymentDataTable supplyDatas() {
        if (supplyTable == null) {
            supplyTable = new SupplymentDataTable(extraColumns("supply", getService(PlanModel.class).getEnabledSupplys()));
        }
        return supplyTable;
    }

    /**
     * 启用的数据源映射的非标准目标字段（大写）；运算缓存中保存一份，环境的副本使用相同的列
     */
    private List<String> extraColumns(String kind, Set<String> dataSourceIds) {
        // The cache key combines the context id and the kind, so clones and other calls for the
        // same run reuse the first result.
        String key = mrpContextId + "_" + kind + "_columns";
        String json = MRPCacheManager.getInst().getData(this, key);
        if (json != null) {
            return JSON.parseArray(json, String.class);
        }
        // The standard columns are read from the column index of an empty table of the same kind.
        Set<String> standard = ("require".equals(kind) ? new RequirementDataTable(new ArrayList<>())
                : new SupplymentDataTable(new ArrayList<>())).getColIdx().keySet();
        List<String> extra = new ArrayList<>();
        for (String id : dataSourceIds) {
            DynamicObject transfer = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "mrp_resource_dataconfig")
                    .getDynamicObject("billfieldtransfer");
            for (DynamicObject map : transfer.getDynamicObjectCollection("entryentity")) {
                // Locale.ENGLISH keeps the upper-casing independent of the server's default
                // locale.
                String col = map.getString("targetfield").toUpperCase(Locale.ENGLISH);
                // Duplicates and standard names are dropped, and the first-seen order is kept.
                // Example: targets "remark", "REMARK" and a standard column give one extra column,
                // "REMARK".
                if (!standard.contains(col) && !extra.contains(col)) {
                    extra.add(col);
                }
            }
        }
        MRPCacheManager.getInst().putData(this, key, JSON.toJSONString(extra));
        return extra;
    }

    @Override
    public int createRequireDatas(IMRPExecuteLogRecorder lr) {
        return fetchDatas(lr, getService(PlanModel.class).getEnabledRequires());
    }

    @Override
    public int createSupplyDatas(IMRPExecuteLogRecorder lr) {
        return fetchDatas(lr, getService(PlanModel.class).getEnabledSupplys());
    }

    /** 逐个数据源取数，步骤明细为 "名称(编码): 行数" */
    private int fetchDatas(IMRPExecuteLogRecorder lr, Set<String> dataSourceIds) {
        int total = 0;
        List<String> details = new ArrayList<>();
        // The loop runs over a copy, so it is not affected if the set changes while the resolver
        // runs.
        for (String id : new ArrayList<>(dataSourceIds)) {
            MRPEvent event = new MRPDataFetchEvent4Require();
            event.setMrpContextId(mrpContextId);
            event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
            new MRPRequireDataQueryResolver().execute(event, this);
            // The resolver must have stored the row count under this key for every data source;
            // the count is parsed as an int.
            int count = Integer.parseInt(MRPCacheManager.getInst().getData(this, MRPRuntimeConsts.getQueryModelRowCountKey(id)));
            DynamicObject source = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "mrp_resource_dataconfig");
            // Each detail reads like "name(number): 120", and the details are joined with "; "
            // into the step log.
            details.add(source.getString("name") + "(" + source.getString("number") + "): " + count);
            total += count;
        }
        lr.updateStepLog("entrydetailmsg", String.join("; ", details));
        return total;
    }

    @Override
    public void restoreTableDatas(String key0, String key1, String materialId, List<Object[]> rows, boolean isRequire) {
        // Only isRequire and rows are used; key0, key1 and materialId do not affect which table
        // gets the rows.
        AbstractResModelDataTable table = isRequire ? requireDatas() : supplyDatas();
        for (Object[] row : rows) {
            // Each row array is cloned, so later changes by the caller do not reach the table.
            table.addRow(row.clone());
        }
    }

    @Override
    public int createMaterialTableDatas() {
        return getService(MtPlanInfoModel.class).load(null);
    }

    @Override
    public Set<String> getEnableMaterialIds() {
        return getService(MtPlanInfoModel.class).getEnabledMaterialIds();
    }

    /** 物料计划信息中物料的基础资料（bd_material） */
    @Override
    public synchronized Map<String, Object> createMaterialExtDatas() {
        loadMaterialExtDatas(getEnableMaterialIds());
        return materialExtDatas;
    }

    private void loadMaterialExtDatas(Set<String> materialIds) {
        for (DynamicObject m : QueryServiceHelper.query("bd_material", "id, number, name, baseunit",
                new QFilter[] { new QFilter("id", "in", MRPUtil.setStringParseLong(materialIds)) })) {
            Map<String, Object> ext = new HashMap<>();
            ext.put("number", m.getString("number"));
            ext.put("name", m.getString("name"));
            ext.put("baseunit", m.getLong("baseunit"));
            materialExtDatas.put(m.getString("id"), ext);
        }
    }

    /** 组织的供应优先关系：需求组织 -> 按优先级排列的其他供应组织（计划方案的计划组织分录） */
    @Override
    public Map<String, Object> createOrgRelationDatas() {
        Map<String, Object> relations = new LinkedHashMap<>();
        // The entries are copied into a new list before being filtered and sorted, so the plan's
        // own collection stays untouched.
        List<DynamicObject> entries = new ArrayList<>(getService(PlanModel.class).getPlan().getDynamicObjectCollection("orgentryentity"));
        // Rows where an org supplies itself are dropped.
        entries.removeIf(e -> e.getLong("requireorg_id") == e.getLong("supplyorg_id"));
        // The sort is stable, so rows with equal priority keep their entry order. Example:
        // (A,B,2), (A,C,1), (A,A,0) give A -> [C, B].
        entries.sort((a, b) -> Integer.compare(a.getInt("priority"), b.getInt("priority")));
        for (DynamicObject entry : entries) {
            @SuppressWarnings("unchecked")
            List<String> supplyOrgs = (List<String>) relations.computeIfAbsent(entry.getString("requireorg_id"), k -> new ArrayList<String>());
            supplyOrgs.add(entry.getString("supplyorg_id"));
        }
        return relations;
    }

    /** 运算组织的标准BOM（无配置号） */
    @Override
    public synchronized BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
        bomTable = new BOMStructDataTable(this);
        // Only BOMs created by the run log's plan org and with configuredcode 0 are loaded.
        bomTable.load(new QFilter[] { new QFilter("createorg", "=", Long.valueOf(getRunLogPlanOrgId())),
                new QFilter("configuredcode", "=", 0L) });
        // The material ids are the keys of the run's require-material map in the distributed
        // store.
        bomTable.getRequireMaterials().addAll(MRPCacheManager.getDStore(mrpContextId)
                .mapGetAll(MRPRuntimeConsts.getRequireMaterialKey(mrpContextId)).keySet());
        return bomTable;
    }

    @Override
    public synchronized BOMStructDataTable bomDatas() {
        return bomTable;
    }

    @Override
    public synchronized FlexDataTable getFlexDataTable() {
        if (flexTable == null) {
            flexTable = new FlexDataTable(this);
        }
        return flexTable;
    }

    /** 启用物料扩展属性时，加载BOM物料的基础资料 */
    @Override
    public synchronized void loadBOMMaterialExtProps() {
        // This needs createBOMDatas to have run first, because it reads the material groups of
        // bomTable.
        if ((boolean) getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS)) {
            Set<String> materials = new HashSet<>();
            // Every material id of every low-level-code group is collected, with duplicates
            // removed by the set.
            bomTable.getLLC().forEach(materials::addAll);
            loadMaterialExtDatas(materials);
        }
    }

    @Override
    public boolean isReplace() {
        return getService(PlanModel.class).getPlan().getBoolean("isreplace");
    }

    /** 加载各组织的工作日历（bd_workcalendar 的休息日），返回日历数 */
    @Override
    public synchronized int initWorkCalendars() {
        Map<String, Set<Long>> restDays = new HashMap<>();
        // No filter is given, so the calendars of all orgs are read, one row per rest-date entry.
        for (DynamicObject row : QueryServiceHelper.query("bd_workcalendar", "createorg, entryentity.restdate restdate", null)) {
            Set<Long> days = restDays.computeIfAbsent(row.getString("createorg"), k -> new HashSet<>());
            // An org whose rows have no rest date still gets an empty set and so a calendar.
            if (row.getDate("restdate") != null) {
                // Dates are normalized before getTime, so the same rest day always gives the same
                // key.
                days.add(MRPUtil.normalize(row.getDate("restdate")).getTime());
            }
        }
        Map<String, OrgBasedCalendarModel> calendars = new HashMap<>();
        restDays.forEach((org, days) -> calendars.put(org, new OrgBasedCalendarModel(days)));
        calendarManager = new MRPWorkCalendarManager(calendars);
        // Returns the number of orgs that have a calendar.
        return calendars.size();
    }

    @Override
    public synchronized MRPWorkCalendarManager dateManager() {
        // Without initWorkCalendars, a manager with no org calendars is returned.
        if (calendarManager == null) {
            calendarManager = new MRPWorkCalendarManager(new HashMap<>());
        }
        return calendarManager;
    }

    @Override
    public ORM getORM() {
        return ORM.create();
    }

    @Override
    public IMRPSDKEnv getMrpSdkEnv() {
        return sdkEnv;
    }

    /** 副本：共用运算的服务、缓存与BOM，需求、供给数据表（复制已有的行）与平衡结果各自独立 */
    @Override
    public KDCloudMRPEnv clone() {
        try {
            // super.clone is shallow: services, cfg, eventManager, recorder, materialExtDatas,
            // customParams, bomTable, flexTable and calendarManager are shared with the copy.
            KDCloudMRPEnv copy = (KDCloudMRPEnv) super.clone();
            // The tables are cleared before being rebuilt; without this the copy would write into
            // the original's tables.
            copy.requireTable = null;
            copy.supplyTable = null;
            copy.balanceTable = null;
            // copy.requireDatas() builds the table with the column list cached for the shared
            // context id, so the copied rows line up. If the original table was never built, the
            // copy starts empty.
            copyRows(requireTable, copy.requireDatas());
            copyRows(supplyTable, copy.supplyDatas());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized DataBalanceTable calcBalanceDetails() {
        if (balanceTable == null) {
            balanceTable = new DataBalanceTable();
        }
        return balanceTable;
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
        // orgId is not used; the info is looked up by material only.
        return getService(MtPlanInfoModel.class).getMaterialPlanInfo(materialId);
    }

    @Override
    public void runTask(MRPEvent event) {
        eventManager.publishCalcEvent(event);
    }

    @Override
    public void wait4Response() {
        eventManager.wait4Response();
    }

    /** 运算的本地参数：系统配置（System property） */
    @Override
    public String getLocalParams(String key) {
        // Returns null when the system property is not set.
        return System.getProperty(key);
    }

    private static void copyRows(AbstractResModelDataTable from, AbstractResModelDataTable to) {
        if (from != null) {
            for (Object[] row : from.getSrcDatas().getDatas()) {
                // Each row array is cloned, but the values inside it are the same objects.
                to.getSrcDatas().addRow(row.clone());
            }
        }
    }

    /**
     * Set by the calc node for the material whose event it is handling; a clone starts with the
     * original's value.
     */
    private String currentResolveMaterial;

    @Override
    public HashSet<String> getRequirorgs() {
        // A new set is returned on each call.
        return new HashSet<>(getService(PlanModel.class).getRequirorgs());
    }

    @Override
    public String[] getPlanTagInfo(String planTagId) {
        // Null, "", "null" and "0" all mean no plan tag. Example: "123" gives ["123", "123"], and
        // null gives [null, "0"].
        boolean none = planTagId == null || planTagId.isEmpty() || "null".equals(planTagId) || "0".equals(planTagId);
        return new String[] { planTagId, none ? "0" : planTagId };
    }

    /** 计划组织分录：需求组织由供应组织的仓库（warehouse、location）按库存优先级（invpriority）供货 */
    @Override
    public HashMap<String, SupplyStruct> getPriorityRelations() {
        // The copy is shallow, so its SupplyStruct values are the same objects the plan model
        // returned.
        HashMap<String, SupplyStruct> relations = new HashMap<>(getService(PlanModel.class).getPriorityRelations());
        for (DynamicObject row : getService(PlanModel.class).getPlan().getDynamicObjectCollection("orgentryentity")) {
            // Rows without a supply org are skipped.
            if (row.getLong("supplyorg_id") == 0L) {
                continue;
            }
            // Every require org that has a supply org row must already be a key of the model's
            // relations.
            InvSupplyStruct inv = relations.get(row.getString("requireorg_id")).getInvSupplys()
                    .computeIfAbsent(row.getString("supplyorg_id"), k -> new InvSupplyStruct());
            long warehouse = row.getLong("warehouse");
            long location = row.getLong("location");
            // A warehouse or location id of 0 is stored as null.
            inv.getInvWareHouses().add(new InvWareHouseStruct(warehouse == 0L ? null : String.valueOf(warehouse),
                    location == 0L ? null : String.valueOf(location), row.getBigDecimal("invpriority")));
        }
        return relations;
    }

    /** 计划方案不按物料属性指定计划订单类型：取缺省 */
    @Override
    public String getRelatedSupplyBillType(int materialAttr) {
        return null;
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        // A missing strategy is passed to parse as "".
        return OORBillResolveStrategy.parse((String) getService(PlanModel.class).getPlanDataByParam("oorstrategy", ""));
    }

    @Override
    public String getCurrentResolveMaterial() {
        return currentResolveMaterial;
    }

    /** 计算节点处理事件的物料 */
    public void setCurrentResolveMaterial(String materialId) {
        this.currentResolveMaterial = materialId;
    }

    @Override
    public void loadRequireMaterialExtProps() {
        loadTableMaterialExtProps(requireDatas(), DefaultField.RequireField.MATERIAL.getName());
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        loadTableMaterialExtProps(supplyDatas(), DefaultField.SupplyField.MATERIAL.getName());
    }

    private synchronized void loadTableMaterialExtProps(AbstractResModelDataTable table, String materialCol) {
        if ((boolean) getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS)) {
            Set<String> materials = new HashSet<>();
            for (int i = 0; i < table.size(); i++) {
                materials.add(String.valueOf((Object) table.getValue(materialCol, i)));
            }
            loadMaterialExtDatas(materials);
        }
    }

    /** 即时库存：供给为库存的计算明细的供给单据 */
    private static final String INVENTORY = "im_inv_realbalance";

    /** 运算的自定义参数 */
    private final Map<String, String> customParams = new ConcurrentHashMap<>();

    @Override
    public int saveCalcDetails() {
        return saveCalcDetails(detail -> true);
    }

    @Override
    public int saveInvCalcDetails() {
        // Only details whose supply bill is the real-time inventory entity are saved.
        return saveCalcDetails(detail -> INVENTORY.equals(detail.get("supplybillf7")));
    }

    /**
     * 一张计算明细表（计划方案、运算日志号、创建时间），物料（按id排列）的每条满足条件的计算明细一行分录，
     * 分录字段取明细中的同名键；返回分录数
     */
    private int saveCalcDetails(Predicate<Map<String, Object>> filter) {
        DynamicObject calcDetail = BusinessDataServiceHelper.newDynamicObject("mrp_calcdetail");
        calcDetail.set("mrpplan", Long.valueOf(getPlanId()));
        calcDetail.set("caculatelog", getRunLogNumber());
        calcDetail.set("createtime", new Date());
        DynamicObjectCollection entries = calcDetail.getDynamicObjectCollection("entryentity");
        MRPCacheManager cache = MRPCacheManager.getInst();
        // The TreeSet sorts material ids as strings, so "10" comes before "9".
        for (String materialId : new TreeSet<>(cache.getDetailMaterials(this))) {
            for (Map<String, Object> detail : cache.getMaterialDetails(this, materialId)) {
                if (!filter.test(detail)) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                // Only detail keys that are properties of the entry type are copied; other keys
                // are ignored.
                Map<String, ?> props = entry.getDataEntityType().getProperties();
                for (Map.Entry<String, Object> field : detail.entrySet()) {
                    if (props.containsKey(field.getKey())) {
                        entry.set(field.getKey(), field.getValue());
                    }
                }
            }
        }
        // With no entries nothing is saved, and 0 is returned.
        if (!entries.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[] { calcDetail });
        }
        return entries.size();
    }

    @Override
    public String getCustomParams(String key) {
        return customParams.get(key);
    }

    @Override
    public void putCustomParams(String key, String value) {
        // A null value removes the key, since a ConcurrentHashMap cannot hold null values.
        if (value == null) {
            customParams.remove(key);
        } else {
            customParams.put(key, value);
        }
    }

    @Override
    public String getPlanOrgId() {
        // Uses the plan's createorg, while getRunLogPlanOrgId uses the run log's createorg.
        return String.valueOf(getService(PlanModel.class).getPlan().getLong("createorg"));
    }

    @Override
    public Map<String, BillSplitStrategy> strategys() {
        Map<String, BillSplitStrategy> strategys = new HashMap<>();
        for (DynamicObject entry : getService(PlanModel.class).getPlan().getDynamicObjectCollection("scentryentity")) {
            String entity = entry.getString("entrysupplyres");
            // Rows without a supply resource are skipped, and a later row for the same entity
            // replaces an earlier one.
            if (entity != null && !entity.isEmpty()) {
                // Only the WHOLE value maps to WHOLE; anything else, null included, maps to PART.
                strategys.put(entity, BillSplitStrategy.WHOLE.getValue().equals(entry.getString("entryadjuststrategy"))
                        ? BillSplitStrategy.WHOLE : BillSplitStrategy.PART);
            }
        }
        return strategys;
    }

    @Override
    public Object getPlanDataByParam(String key) {
        return getService(PlanModel.class).getPlanDataByParam(key, null);
    }

    @Override
    public boolean isScrapRation() {
        // The plan value is unboxed to boolean, with false as the default.
        return (boolean) getService(PlanModel.class).getPlanDataByParam("isscrapration", false);
    }

    /**
     * 模拟运算（自定义参数 simulationbillid）：一张模拟明细表（运算日志号），每条计算明细一行分录，分录字段取明细中的同名键；
     * BOM子项带所在BOM的用量分子、分母；有BOM的物料以自身BOM为 parentbomid，子项的 bomid 是其所在BOM，模拟树据此父子相连。
     * 返回分录数，不是模拟运算时为0
     */
    @Override
    public int saveSimulateDatas() {
        // Only a simulation run sets simulationbillid; any other run saves nothing.
        if (getCustomParams("simulationbillid") == null) {
            return 0;
        }
        Map<String, String> ownBoms = new HashMap<>();
        Map<String, Object[]> unitQtys = new HashMap<>();
        BOMStructDataTable bom = bomDatas();
        // The bom != null check lets a run without a BOM table save entries with no BOM links.
        for (int i = 0; bom != null && i < bom.size(); i++) {
            String bomId = String.valueOf((Object) bom.getValue(DefaultField.BOMField.BOMID.getName(), i));
            // The first BOM row of a material decides its own BOM.
            ownBoms.putIfAbsent(String.valueOf((Object) bom.getValue(DefaultField.BOMField.MATERIAL.getName(), i)), bomId);
            // The key is bomId + "-" + child material; a later row with the same key overwrites
            // the ratio.
            unitQtys.put(bomId + "-" + bom.getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), i),
                    new Object[] { bom.getValue(DefaultField.BOMField.QTYNUMERATOR.getName(), i),
                            bom.getValue(DefaultField.BOMField.QTYDENOMINATOR.getName(), i) });
        }
        DynamicObject simulationDetail = BusinessDataServiceHelper.newDynamicObject("mrp_simulationdetail");
        simulationDetail.set("caculatelog", getRunLogNumber());
        DynamicObjectCollection entries = simulationDetail.getDynamicObjectCollection("entryentity");
        MRPCacheManager cache = MRPCacheManager.getInst();
        for (String materialId : new TreeSet<>(cache.getDetailMaterials(this))) {
            for (Map<String, Object> detail : cache.getMaterialDetails(this, materialId)) {
                DynamicObject entry = entries.addNew();
                Map<String, ?> props = entry.getDataEntityType().getProperties();
                for (Map.Entry<String, Object> field : detail.entrySet()) {
                    // Null values are skipped. bomid is stored as a string so it matches the
                    // String.valueOf ids used as parentbomid, for example 1001L becomes "1001".
                    if (props.containsKey(field.getKey()) && field.getValue() != null) {
                        entry.set(field.getKey(), "bomid".equals(field.getKey()) ? String.valueOf(field.getValue()) : field.getValue());
                    }
                }
                // A material with no own BOM gets "" as its parentbomid.
                entry.set("parentbomid", ownBoms.getOrDefault(materialId, ""));
                // The ratio is found when this material is a child of the BOM named in the entry's
                // bomid.
                Object[] unitQty = unitQtys.get(entry.getString("bomid") + "-" + materialId);
                if (unitQty != null) {
                    entry.set("entryqtynumerator", unitQty[0]);
                    entry.set("entryqtydenominator", unitQty[1]);
                }
            }
        }
        if (!entries.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[] { simulationDetail });
        }
        return entries.size();
    }

    public List<Long> getAllPlanTags() {
        return getService(PlanModel.class).getAllPlanTags();
    }

    /** 计划方案不按良率计算 */
    @Override
    public boolean isYield() {
        return false;
    }

    /** 计划方案的需求按日期计算 */
    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        return PriorityLevelApplyType.STATIC;
    }

    /** 需求优先级按需求日期重算 */
    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        return PriorityLevelCalcMode.RECALC;
    }
}
