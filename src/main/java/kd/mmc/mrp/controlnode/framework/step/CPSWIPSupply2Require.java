/*
 * Turns work-in-progress supply orders into requirement data for a CPS planning run, in two phases
 * that share the eventIds map. First it publishes one calculation event for each cached material
 * of each enabled supply data source whose source bill is one of four order entities. It groups
 * the event ids by source bill and waits for all responses. Then, for each resource-register
 * custom parameter that is set, loadRequireData collects parent order ids and runs a requirement
 * query restricted to them, logging each query as a numbered sub-step.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSWIPSupply2RequireResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.query.MRPRequireDataQueryResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.CPSWIPSupply2RequireEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

public class CPSWIPSupply2Require extends AbstractMRPStep {
    public CPSWIPSupply2Require(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSupply2Require();
    }

    @Override
    public void innerExecute() {
        PlanModel planModel = this.ctx.getService(PlanModel.class);
        // An empty WIP-supply-to-require setting means the step does nothing: no events are
        // published and no requirement data is loaded.
        if (planModel.getWipSupply2Require().isEmpty())
            return;

        IMRPEventManager manager = this.ctx.getService(IMRPEventManager.class);
        String json = MRPCacheManager.getInst().getData(this.ctx,
                MRPRuntimeConsts.getSelectBillSizeKey(this.ctx.getMRPContextId()));
        // The cached selected-bill count decides the plan kind: a missing value or 0 means not a
        // select-bill plan, while a non-numeric value makes parseInt throw.
        boolean isSelectBillPlan = (json != null && Integer.parseInt(json) > 0);

        // 供需类型及其相对于的eventID List<L1EventId>
        Map<String, Set<String>> eventIds = new HashMap<>(16);
        // The enabled supply ids are stored as strings and converted to Long for the "in" filter,
        // so a non-numeric id would throw here.
        Set<Long> dataSourceIds = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
        DynamicObjectCollection dataSources = QueryServiceHelper.query("mrp_resource_dataconfig",
                "id,name,number,billfieldtransfer.srcbill srcbill", new QFilter[]{new QFilter("id", "in", dataSourceIds)});

        List<String> supplyBills = Arrays.asList(new String[]{
                "pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill"
        });
        for (DynamicObject dataSource : dataSources) {
            // Data sources whose source bill is not one of the four order entities are skipped and
            // get no events.
            if (supplyBills.contains(dataSource.getString("srcbill"))) {
                String id = dataSource.getString("id");
                // The cache maps a data source id to an event id; that event id plus the data
                // source id forms the key of a JSON array of material ids, and each material gets
                // its own event.
                String eventid = MRPCacheManager.getInst().getData(this.ctx, id);
                List<String> list = JSON.parseArray(MRPCacheManager.getInst()
                        .getData(this.ctx, MRPRuntimeConsts.getSeparateKey(eventid, id)), String.class);
                for (String materialID : list) {
                    MRPEvent evt = createEvent(materialID, isSelectBillPlan, dataSource.getString("srcbill"));
                    // Event ids are grouped by source bill so that loadRequireData can later look
                    // up only the events of its own parent entity.
                    Set<String> set = eventIds.computeIfAbsent(dataSource.getString("srcbill"), k -> new HashSet<>());
                    set.add(evt.getEventId());
                    manager.publishCalcEvent(evt);
                }
            }
        }
        // The load phase below reads cache entries keyed by these event ids, so it must run only
        // after every published event has responded.
        manager.wait4Response();
        // idx grows only when a register is actually loaded, so sub-step log indexes stay
        // consecutive; e.g. if only the om_mftorder and mrp_planorder parameters are set, they get
        // indexes 0 and 1.
        int idx = 0;
        if (this.ctx.getCustomParams("cps_resourceregister_pom_mftstock") != null) {
            loadRequireData(isSelectBillPlan, eventIds, "orderentryid", "pom_mftorder",
                    this.ctx.getCustomParams("cps_resourceregister_pom_mftstock"), idx);
            idx++;
        }

        if (this.ctx.getCustomParams("cps_resourceregister_om_mftstock") != null) {
            loadRequireData(isSelectBillPlan, eventIds, "orderentryid", "om_mftorder",
                    this.ctx.getCustomParams("cps_resourceregister_om_mftstock"), idx);
            idx++;
        }

        if (this.ctx.getCustomParams("cps_resourceregister_mrp_planorder") != null) {
            // Planned orders are matched on their "id" field, while the other three entities are
            // matched on "orderentryid".
            loadRequireData(isSelectBillPlan, eventIds, "id", "mrp_planorder",
                    this.ctx.getCustomParams("cps_resourceregister_mrp_planorder"), idx);
            idx++;
        }

        if (this.ctx.getCustomParams("cps_resourceregister_om_componentlist") != null) {
            loadRequireData(isSelectBillPlan, eventIds, "orderentryid", "pm_om_purorderbill",
                    this.ctx.getCustomParams("cps_resourceregister_om_componentlist"), idx);
            idx++;
        }
    }

    /**
     * Builds an "in" filter on field from the collected parent ids, registers registerId as an
     * enabled requirement source, and runs the requirement query for that data source
     * synchronously. It writes a sub-step log at idx before the query and fills in the row count,
     * time cost and finished status after it.
     */
    private void loadRequireData(boolean isSelectBillPlan, Map<String, Set<String>> eventIds,
                                 String field, String parentEntity, String registerId, int idx) {
        Set<Object> parentIds = new HashSet<>(eventIds.size());

        // For a select-bill plan with CPS type "A", parent ids come from every cached
        // selected-bill entry rather than from event results; the cast requires ctx to be a
        // KDCloudCPSEnv.
        if (isSelectBillPlan && "A".equals(((KDCloudCPSEnv) this.ctx).getCPSType())) {
            Map<String, String> selectBills = MRPCacheManager.getInst().getSubDataMap(this.ctx, "selectbills");
            for (String value : selectBills.values()) {
                List<Object[]> list = JSON.parseArray(value, Object[].class);
                for (Object[] obj : list) {
                    // Each selected-bill row is an array: planned orders take element 0 and the
                    // other entities take element 1, with values that cannot be converted becoming
                    // 0L.
                    if ("mrp_planorder".equals(parentEntity)) {
                        Long billEntryId = MRPUtil.convert(obj[0], 0L);
                        parentIds.add(billEntryId);
                    } else {
                        Long billEntryId = MRPUtil.convert(obj[1], 0L);
                        parentIds.add(billEntryId);
                    }
                }
            }
        } else {
            // An entity with no published events yields an empty id set, and events that have no
            // cached order entry ids are skipped.
            Set<String> entityEventIds = eventIds.getOrDefault(parentEntity, new HashSet<>());
            for (String eventId : entityEventIds) {
                String orderIds = MRPCacheManager.getInst().getData(this.ctx, MRPRuntimeConsts.getCPSOrderEntryIds(eventId));
                if (orderIds == null)
                    continue;
                parentIds.addAll(JSON.parseArray(orderIds, Object.class));
            }
        }

        // 需求根据需求类型，过滤计划中供应源单的orderentryid或者id
        QFilter qf = new QFilter(field, "in", parentIds);
        PlanModel planModel = this.ctx.getService(PlanModel.class);
        // MRPGetRequireConfigList reads this same enabled-requires set, so the register id added
        // here is included in its config scan.
        planModel.getEnabledRequires().add(registerId);

        // The data source row is read only to supply the id, name and number used in the log text
        // and the event; a null name is shown as an empty string.
        DynamicObject dataSourceObj = QueryServiceHelper.queryOne("mrp_resource_dataconfig",
                "id,name,number,billfieldtransfer.srcbill srcbill", new QFilter[]{new QFilter("id", "=", Long.valueOf(registerId))});
        String number = dataSourceObj.getString("number");
        String name = dataSourceObj.getString("name");
        String tip = String.format(ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据",
                        "CPSWIPSupply2Require_0", "mmc-mrp-mservice-controlnode", new Object[0]),
                name == null ? "" : name, number);
        this.lr.createSubStepLog(idx, tip, this.lr.getLogIdx());
        this.lr.saveStepLog(false);

        // The resolver runs on this thread, and the id filter reaches it serialized inside the
        // event under the custom-filter key.
        MRPRequireDataQueryResolver resolver = new MRPRequireDataQueryResolver();
        MRPEvent event = new MRPDataFetchEvent4Require();
        String id = dataSourceObj.getString("id");
        event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
        event.setSubStepIdx(idx);
        event.setRecorder(this.ctx.createLogRecorder());
        event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qf.toSerializedString());
        resolver.execute(event, this.ctx);

        // The resolver reports its results through cache entries keyed by the model id; a missing
        // row count is logged as 0.
        String rc = MRPCacheManager.getInst().getData(this.ctx, MRPRuntimeConsts.getQueryModelRowCountKey(id));
        String endTs = MRPCacheManager.getInst().getData(this.ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(id));
        this.lr.updateSubStepLog(idx, "entrydetailmsg",
                String.format(ResManager.loadKDString("获取数据行数：%s",
                        "CPSWIPSupply2Require_1", "mmc-mrp-mservice-controlnode", new Object[0]), (rc == null) ? Integer.valueOf(0) : rc));
        this.lr.updateSubStepLog(idx, "entryoperatmin", endTs);
        this.lr.updateSubStepLog(idx, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
        this.lr.saveStepLog(false);
    }

    /**
     * Each event names CPSWIPSupply2RequireResolver as its handler class and carries the material,
     * the select-bill flag and the source entity number.
     */
    private MRPEvent createEvent(String materialID, boolean isSelectBillPlan, String entity) {
        MRPEvent ret = new CPSWIPSupply2RequireEvent();
        ret.setMrpContextId(this.ctx.getMRPContextId());
        ret.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialID);
        ret.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, CPSWIPSupply2RequireResolver.class.getName());
        ret.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectBillPlan);
        ret.setParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER, entity);
        return ret;
    }
}
