/*
 * Starts a kitting (completeness) analysis for one plan scheme and one supply bill type. startCPS
 * first checks and loads the scheme, then creates and saves a calculation log. It builds the run
 * environment from that log. getRunData then enables only the matching supply data source and the
 * paired demand source, and turns the queried bill rows into a map and a material id set. That map
 * and set go to MRPRunner4SPlan. Callers get back the log id, which identifies this run.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlan;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.mservice.api.cps.IRunCPSService;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * <p>
 * 齐套计划运行服务
 * </p>
 */
public class RunCPSServiceImpl implements IRunCPSService {

    /**
     * The order matters: the log must exist before the environment is built from it, and
     * getRunData must fill mIds and map before the runner reads them. Any validation failure
     * throws a KDException before the runner starts.
     */
    @Override
    public Long startCPS(Long planId, String entity, List<Long[]> ids) {
        QFilter qFilter = new QFilter("id", "=", planId);
        // Only the id is queried here, to test that the scheme exists. The full object with its
        // entry collections is loaded afterwards.
        DynamicObject plangram = QueryServiceHelper.queryOne("mrp_cps_planpro", "id", new QFilter[] {qFilter});
        if (plangram == null ) {
            throw new KDException(new ErrorCode("PLAN_NUMBER_NOT_EXIST", String.format(ResManager.loadKDString("ID为:[%s]的齐套计划方案定义不存在。", "RunCPSServiceImpl_0", "mmc-mrp-mservice-controlnode", new Object[0]), planId)));
        }
        plangram = BusinessDataServiceHelper.loadSingle(plangram.get("id"), "mrp_cps_planpro");
        // A scheme without supply-to-demand fields is rejected before any log is written.
        if(plangram.getDynamicObject("wipbillfields") == null) {
            throw new KDException(new ErrorCode("WIP_FIELDS_NOT_NULL",
                String.format(ResManager.loadKDString("齐套计划方案[%s]中供应转需求字段不能为空",
                    "RunCPSServiceImpl_2", "mmc-mrp-mservice-controlnode", new Object[0]),
                    plangram.getString("number")
                    )));
        }
        // 1. 产生log
        DynamicObject log = createLog(plangram);
        // 2. 初始化环境参数
        IMRPEnvProvider env = new KDCloudCPSEnv(log);
        // Both collections start empty and are output parameters that getRunData fills in.
        Set<String> mIds = new HashSet<>(16);
        Map<Long,List<Object[]>> map = new HashMap<>(8);
        // 3. 构建查询参数
        getRunData(env, plangram, entity, ids, mIds, map);
        // 4. 运行齐套计划
        (new MRPRunner4SPlan(map, mIds)).run(env);
        // This is the id that createLog preassigned and saved.
        return log.getLong("id");
    }


    /**
     * This method mutates the enabled supply and demand sets of the environment's PlanModel, and
     * it adds custom parameters to env. It fills map with one list of row arrays keyed by the
     * supply data source id, and fills mIds with material ids as strings.
     */
    private void getRunData(IMRPEnvProvider env, DynamicObject plangram,
            String entity, List<Long[]> ids, Set<String> mIds, Map<Long,List<Object[]>> map) {
        CacheDatas cache = env.getService(CacheDatas.class);
        // The cache and the plan model are initialised before their enabled sets are read and
        // edited below.
        cache.init();

        PlanModel planModel = env.getService(PlanModel.class);
        planModel.init();
        HashSet<String> enabledRequires = planModel.getEnabledRequires();

        // 只启用与实体类型一致的供应数据源，其余供应单据数据源停用
        DynamicObjectCollection col = plangram.getDynamicObjectCollection("scentryentity");
        DynamicObject source = null;
        // Only these three bill types take part. Entries for any other supply bill keep whatever
        // enabled state PlanModel gave them.
        List<String> supplyBills = Arrays.asList(new String[] {"pom_mftorder", "om_mftorder", "mrp_planorder" });
        for (DynamicObject entry : col) {
            if (!supplyBills.contains(entry.getString("entrysupplyres.id"))) {
                continue;
            }
            // If several entries match the entity, the last one determines source. An entry whose
            // entryisscmrpoperat flag is off sets a parameter such as is_use_pom_mftorder to "1".
            if (entity.equals(entry.getString("entrysupplyres.id"))) {
                source = entry.getDynamicObject("resourceregisters");
                planModel.getEnabledSupplys().add(entry.getString("resourceregisters.id"));
                if (!entry.getBoolean("entryisscmrpoperat")) {
                    env.putCustomParams("is_use_" + entry.getString("entrysupplyres.id"), "1");
                }
            } else {
                // Supply sources of the other two listed bill types are disabled for this run.
                planModel.getEnabledSupplys().remove(entry.getString("resourceregisters.id"));
            }
        }
        // If no entry matches, there is no data source to query, so the run stops here.
        if(source == null) {
            throw new KDException(new ErrorCode("SUPPLY_BILL_NOT_EXISTS",
                String.format(
                    ResManager.loadKDString("齐套计划方案“%1$s”中不存在实体类型为“%2$s”的供应数据源。", "RunCPSServiceImpl_3",
                        "mmc-mrp-mservice-controlnode"),
                        plangram.getString("number"),
                        entity)));
        }

        // 初始化与需求数据源相关的内容
        col = plangram.getDynamicObjectCollection("entryentity");
        // Only entries flagged entryismrpoperat are considered. The first one that pairs with the
        // entity is removed from the enabled demand set, and its register id is stored under
        // cps_resourceregister_ plus the demand source id. The pairs are pom_mftorder with
        // pom_mftstock, om_mftorder with om_mftstock, and mrp_planorder with itself. The break
        // stops the loop at that first pair.
        for (DynamicObject entry : col) {
            if(!entry.getBoolean("entryismrpoperat")) {
                continue;
            }
            if (entity.equals("pom_mftorder")
                    && "pom_mftstock".equals(entry.getString("entrydemandsrc.id"))) {
                enabledRequires.remove(entry.getString("resourceregister.id"));
                env.putCustomParams("cps_resourceregister_" + entry.getString("entrydemandsrc.id"),
                    entry.getString("resourceregister.id"));
                break;
            }
            if (entity.equals("om_mftorder")
                    && "om_mftstock".equals(entry.getString("entrydemandsrc.id"))) {
                enabledRequires.remove(entry.getString("resourceregister.id"));
                env.putCustomParams("cps_resourceregister_" + entry.getString("entrydemandsrc.id"),
                    entry.getString("resourceregister.id"));
                break;
            }
            if (entity.equals("mrp_planorder")
                    && "mrp_planorder".equals(entry.getString("entrydemandsrc.id"))) {
                enabledRequires.remove(entry.getString("resourceregister.id"));
                env.putCustomParams("cps_resourceregister_" + entry.getString("entrydemandsrc.id"),
                    entry.getString("resourceregister.id"));
                break;
            }
        }

        // 1. 查询单据数据
        QFilter qf = null;
        // This key is copied into every row array so the runner knows which entry collection the
        // entry id belongs to.
        String billEntryKey = "treeentryentity";
        // When ids is null or empty, qf stays null and no bill or entry filter is built here.
        if (ids != null && !ids.isEmpty()) {
            Set<Object> billSet = new HashSet<>(ids.size());
            Set<Object> entrySet = new HashSet<>(ids.size());
            // arr[0] is a bill id and arr[1] an optional entry id. For example,
            // [[100,null],[100,5]] gives billSet {100} and entrySet {5}.
            for (Long[] arr : ids) {
                billSet.add(arr[0]);
                if (arr[1] != null) {
                    entrySet.add(arr[1]);
                }
            }
            // Plan orders are filtered by bill id only, so any entry ids passed in are ignored for
            // them.
            if (entity.equals("mrp_planorder")) {
                qf = new QFilter("id", "in", billSet);
                billEntryKey = "entryentity";
            } else {
                billEntryKey = "treeentryentity";
                // For manufacturing orders, a filter on entry ids takes precedence whenever at
                // least one was given. In the example above this becomes treeentryentity.id in
                // {5}.
                if (entrySet.isEmpty()) {
                    qf = new QFilter("id", "in", billSet);
                } else {
                    qf = new QFilter("treeentryentity.id", "in", entrySet);
                }
            }
        }
        // The query is built from the selected supply data source's model, combined with the id
        // filter.
        FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModelFilter(source.getLong("id"), qf);
        DataSet dataSet = DataSourceUtil.getDataSetByModel(queryMD, QueryServiceHelper
                .queryDataSet(this.getClass().getSimpleName(), queryMD.getMt(), queryMD.getOql(),
                        queryMD.getqFilters(), null));

        RowMeta rowMeta = dataSet.getRowMeta();
        for (Row row : dataSet) {
            // A column missing from the data source model yields 0 rather than an error. The same
            // applies to each field read below.
            Long entrymaterial = havProperty(rowMeta, "entryentity.material") ? (Long)MRPUtil.convert(row.get("entryentity.material"), 0L) : Long.valueOf(0L);
            // The requiring org prefers the production org, then falls back to the supply org,
            // then to 0.
            Long requireorg = havProperty(rowMeta, "entryentity.productionorgunit") ? (Long)MRPUtil.convert(row.getLong("entryentity.productionorgunit"), 0L)
                    : (havProperty(rowMeta, "entryentity.supplyorgunit") ? (Long)MRPUtil.convert(row.getLong("entryentity.supplyorgunit"), 0L)
                            : Long.valueOf(0L));
            Long configuredcode = havProperty(rowMeta, "entryentity.configuredcode") ? (Long)MRPUtil.convert(row.getLong("entryentity.configuredcode"), 0L)
                    : Long.valueOf(0L);
            Long id = havProperty(rowMeta, "entryentity.billid") ? (Long)MRPUtil.convert(row.getLong("entryentity.billid"), 0L) : Long.valueOf(0L);
            Long entryid = havProperty(rowMeta, "entryentity.billentryid") ? (Long)MRPUtil.convert(row.getLong("entryentity.billentryid"), 0L)
                    : Long.valueOf(0L);
            // Every row goes into one list, because only one source is queried.
            List<Object[]> list = map.computeIfAbsent(source.getLong("id"), k -> new ArrayList<>(16));
            // The array layout is bill id, entry id, entry collection key, a fixed 0, configured
            // code, requiring org.
            list.add(new Object[] {id, entryid, billEntryKey, 0L, configuredcode, requireorg}); // 主物料的row
            // 加入mIds
            mIds.add(Long.toString(entrymaterial));
        }
        dataSet.close();

    }

    /**
     * A negative field index means the column is not in the dataset's row meta.
     */
    private boolean havProperty(RowMeta rowMeta,String field) {
        return rowMeta.getFieldIndex(field, false) >= 0;
    }

    /**
     * 创建运行日志
     * 
     * @return DynamicObject
     */
    private DynamicObject createLog(DynamicObject plangram) {
        // The log is built fully in memory and only saved at the end of this method.
        DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
        // The org is looked up by the scheme creator org's number. It becomes the log's create and
        // use org and the org used for the code rule.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org",
            new QFilter[] {new QFilter("number", "=", plangram.get("createorg.number"))});
        // 设置运算参数
        String plantype = PlanModel.getPlanType(plangram);
        // 生成编码
        Long id = ORM.create().genLongId("mrp_caculate_log");
        String number =
            CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog, org.getPkValue().toString());
        // No code rule for the log entity gives a blank number, which stops the run.
        if (StringUtils.isBlank(number)) {
            throw new KDException(new ErrorCode("CAL_LOG_NUMBER_NOT_EXIST", ResManager.loadKDString("运算日志编码规则不存在。", "RunCPSServiceImpl_1", "mmc-mrp-mservice-controlnode", new Object[0])));
        }
        caculateLog.set("id", id);
        caculateLog.set("number", number);
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        // These are fixed codes for run type, clear state, status and enable flag.
        caculateLog.set("runtype", "B");
        caculateLog.set("plantype", plantype);
        caculateLog.set("clearstatus", 'A');
        caculateLog.set("status", 'C');
        caculateLog.set("enable", '1');
        caculateLog.set("plangram", plangram.getLong("id"));
        caculateLog.set("programnumber", plangram.getString("number"));
        caculateLog.set("programname", plangram.getString("name"));
        caculateLog.set("plandate", new Date());
        caculateLog.set("iscommon", plangram.get("iscommon"));
        caculateLog.set("iscustomize", plangram.get("iscustomize"));
        caculateLog.set("isselection", plangram.get("isselection"));
        caculateLog.set("isnotsetup", plangram.get("isnotsetup"));

        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("operatmode", ResManager.loadKDString("齐套分析", "RunCPSServiceImpl_4", "mmc-mrp-mservice-controlnode", new Object[0]));
        caculateLog.set("operatmodekey", "mrp_cps_runner");
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7"); // 设置控制策略
        caculateLog.set("isllc", false);
        caculateLog.set("isbomcheck", false);
        caculateLog.set("isallowdateinpast", false);
        caculateLog.set("plangramentity", "mrp_cps_planpro");
        // The scheme's plan tags are copied onto the log's own tag collection, which is cleared
        // first.
        DynamicObjectCollection plantags = plangram.getDynamicObjectCollection("plantags");
        DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
        calctags.clear();
        for (DynamicObject tag : plantags) {
            DynamicObject cal = calctags.addNew();
            cal.set("fbasedataid", tag.get("fbasedataid"));
        }

        // 判断计划方案是否有正在运行的运算日志
        if (GlobalPlanHelper.isExistMRPRunning(plangram.getLong("id"))) {
            throw new KDException(new ErrorCode("PLAN_NUMBER_IS_RUNING",
                String.format(ResManager.loadKDString("[%s]该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "RunCPSServiceImpl_5",
                    "mmc-mrp-mservice-controlnode", new Object[0]),
                    plangram.getString("number")
                )));
        }
        ORM.create().save(caculateLog);
        // The cache for the saved log is cleared after saving.
        BaseDataServiceHelper.clearCache(caculateLog);
        return caculateLog;
    }
}
