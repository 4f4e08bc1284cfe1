package kd.mmc.mrp.controlnode.mservice.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SMaterPlan;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/** Select-bill runs through AutoExecuteSelectPlanService as the select-bill form calls it, on stubs/example/select-run.json. */
class AutoExecuteSelectPlanServiceTest {

    private static final long PLAN = 200001L;
    private static final String SO = "sm_salorder";
    private static final String WARNING = "未启用预留进行选单计算，计算结果可能不准确。";

    private final AutoExecuteSelectPlanService service = new AutoExecuteSelectPlanService();
    private final Map<String, Object> seen = new HashMap<>();
    private JSONObject data;
    private boolean loaded;

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/select-run.json");
        loaded = false;
        seen.clear();
        RecordingStep.probe = this::look;
    }

    @AfterEach
    void tearDown() {
        RecordingStep.probe = null;
    }

    @Test
    void theExampleRunsTheSelectedLinesAndTheirDependentRequirements() throws Exception {
        String number = service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11, 12), 0L, true);
        DynamicObject log = awaitEnd(number);

        assertEquals("XD-0001", number);
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals("mrp_selectbillplan", log.getString("operatmodekey"));
        assertEquals(1001L, log.getLong("creator"));
        assertTrue(log.getBoolean("isselection"));
        DynamicObject selectStep = step(log, 1);
        assertEquals("获取选单需求", selectStep.getString("entrystepname"));
        assertEquals(2, selectStep.getInt("entryprocessdata"));
        assertEquals(WARNING, selectStep.getString("entrydetailmsg"));
        assertEquals("probe", step(log, 14).getString("entrystepname"));

        assertEquals(set("5001", "5002", "5003", "5005"), seen.get("materials"));
        assertEquals(set("5001", "5003"), seen.get("origin"));
        assertEquals(JSON.parseObject("{'5001': ['5002'], '5002': ['5005']}"), JSON.parseObject((String) seen.get("p2childs")));
        assertEquals("[\"800002\"]", seen.get("dependSources"));
        // only SO-001's lines, and the material list rows of the selected materials and their children
        assertEquals(Arrays.asList(11L), seen.get("lines-5001"));
        assertEquals(Arrays.asList(12L), seen.get("lines-5003"));
        assertEquals(Arrays.asList(), seen.get("lines-5004"));
        assertEquals(Arrays.asList(31L), seen.get("lines-5002"));
        assertEquals(Arrays.asList(32L), seen.get("lines-5005"));
        assertEquals(Boolean.TRUE, seen.get("selectBill"));
        assertEquals(Boolean.FALSE, seen.get("single"));
        assertEquals(Boolean.FALSE, seen.get("byScope"));
        // plan orders for SO-001's lines only
        assertEquals(Arrays.asList("5001 30 2026-12-20", "5003 8 2026-12-22"), planOrders("XD-0001"));
    }

    @Test
    void aSecondRunClearsTheEarlierPlanOrdersOfItsMaterialsOnly() throws Exception {
        data.put("mrp_planorder", JSONArray.parseArray("[{'id': 900601, 'org': 100001, 'proorpurorg': 100001, 'material': 5004, 'billstatus': 'A', 'datasource': 'B'}]"));
        awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11, 12), 0L, true));
        DynamicObject log = awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11, 12), 0L, true));

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList(), planOrders("XD-0001"));
        assertEquals(Arrays.asList("5001 30 2026-12-20", "5003 8 2026-12-22"), planOrders("XD-0002"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(900601L, "mrp_planorder"));
    }

    @Test
    void theThreeArgumentFormRunsTheConfiguredGraphAndABizPlanIdRunsThatPlan() throws Exception {
        DynamicObject log = awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11)));
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(16, log.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, step(log, 1).getInt("entryprocessdata"));
        assertEquals(set("5001", "5002", "5005"), seen.get("materials"));

        setUp();
        data.getJSONArray("mrp_algoregister").add(JSONObject.parseObject("{'id': 300098, 'name': '获取模拟需求',"
                + " 'algoimpletcalss': 'kd.mmc.mrp.controlnode.framework.step.MRPGetSimulationRequireList'}"));
        data.getJSONArray("mrp_businessplan").add(JSONObject.parseObject("{'id': 400002, 'number': 'BP-S', 'name': 'simulation',"
                + " 'xml_tag': \"<root><mxCell id='2' vertex='1'/><mxCell id='3' vertex='1'/><mxCell id='e1' edge='1' source='2' target='3'/></root>\","
                + " 'cellsdata_tag': \"{'2': {'algomodel': '300098'}, '3': {'algomodel': '300099'}}\"}"));
        log = awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11, 12, 21), 400002L));
        assertEquals(Arrays.asList("运算开始", "获取模拟需求", "probe", "运算结束"), stepNames(log));
        assertEquals(3, step(log, 1).getInt("entryprocessdata"));
        assertEquals(WARNING, step(log, 1).getString("entrydetailmsg"));
    }

    @Test
    void notOnlySelectBillsCachesThePlanScopesAndOrgAndSingleCalculatesTheSelectedMaterialsOnly() throws Exception {
        awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11, 12), 0L, false));
        assertEquals(Boolean.TRUE, seen.get("byScope"));
        assertEquals(set("100001"), seen.get("orgs"));
        assertEquals(set("0\u00010"), seen.get("scope-5001"));
        assertEquals(set("0\u00017001"), seen.get("scope-5003"));
        assertEquals(Boolean.FALSE, seen.get("single"));

        setUp();
        awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11, 12), true, 0L, true));
        assertEquals(Boolean.TRUE, seen.get("single"));
        assertEquals(Boolean.FALSE, seen.get("byScope"));
        assertNull(seen.get("scope-5001"));
    }

    @Test
    void noSourceNoMatchingLineOrNoCodeRuleIsABusinessErrorAndMakesNoLog() throws Exception {
        data.getJSONArray("mrp_planprogram").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("entryismrpoperat", false);
        assertEquals("计划方案“选单MRP”未找到销售订单参与MRP运算的需求数据源。", error(lines(11)));

        setUp();
        assertEquals("选单/选料物料不在计算范围内。", error(lines(99)));

        setUp();
        data.remove("bos_coderule");
        assertEquals("运算日志编码规则不存在。", error(lines(11)));
    }

    @Test
    void aRunningLogOfThePlanMakesTheRunWaitUntilItEnds() throws Exception {
        QFilter filter = lines(11, 12);
        DynamicObject running = Launcher.createRunLog(data.getJSONObject("run"));
        Thread ender = new Thread(() -> {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            running.set("calculatestatus", MRPExecuteStatus.FINISHED.getValue());
            SaveServiceHelper.save(new DynamicObject[] { running });
        });
        ender.start();
        long start = System.currentTimeMillis();
        String number = service.autoExecuteSelectPlan4PlanGram(PLAN, SO, filter);
        assertEquals("E", load(number).getString("calculatestatus"));
        assertTrue(ThreadPools.awaitIdle(60000L));
        ender.join();
        assertTrue(System.currentTimeMillis() - start >= 4000L);
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), load(number).getString("calculatestatus"));
    }

    @Test
    void aReservingPlanGivesNoWarning() throws Exception {
        data.getJSONArray("mrp_planprogram").getJSONObject(0).put("isreserve", true);
        DynamicObject log = awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11, 12)));
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertFalse(WARNING.equals(step(log, 1).getString("entrydetailmsg")));
    }

    @Test
    void aDependentChainOfAHundredLevelsStopsTheRun() throws Exception {
        JSONArray stocks = data.getJSONArray("pom_mftstock");
        long parent = 5005L;
        for (long child = 6001L; child <= 6097L; child++) {
            stocks.add(JSONObject.parseObject("{'org': 100001, 'material': " + parent + ", 'stockentry': [{'materialid': " + child + "}]}"));
            parent = child;
        }
        DynamicObject log = awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11)));
        assertEquals(MRPExecuteStatus.ERROR_STOP.getValue(), log.getString("calculatestatus"));
        assertEquals(MRPExecuteStatus.ERROR_STOP.getAlias(), step(log, 1).getString("entryresult"));
        assertTrue(step(log, 2).getString("entrydetailmsg").contains("层级超过最大低位码"));

        setUp();
        data.put("pom_mftstock", new JSONArray(stocks.subList(0, stocks.size() - 1)));
        assertEquals(MRPExecuteStatus.FINISHED.getValue(),
                awaitEnd(service.autoExecuteSelectPlan4PlanGram(PLAN, SO, lines(11))).getString("calculatestatus"));
    }

    @Test
    void aSelectMaterialRunCachesItsMaterialsAndScopesAndLoadsEveryRequirement() throws Exception {
        data.put("mrp_planorder", JSON.parseArray("[{'id': 1, 'billno': 'OLD-5003', 'org': 100001, 'proorpurorg': 100001, 'material': 5003,"
                + " 'billstatus': 'A', 'datasource': 'B', 'planscope': 9}, {'id': 2, 'billno': 'OLD-5001', 'org': 100001, 'proorpurorg': 100001,"
                + " 'material': 5001, 'billstatus': 'A', 'datasource': 'B', 'planscope': 9}]"));
        loadOnce();
        DynamicObject runLog = Launcher.createRunLog(data.getJSONObject("run"));
        Map<String, Map<String, Set<String>>> org2material = Collections.singletonMap("100001",
                Collections.singletonMap("5003", set("9\u00010")));
        new MRPRunner4SMaterPlan(set("5003"), org2material, true).run(MRPIntegrateFactory.createMRPEnv(runLog));
        assertTrue(ThreadPools.awaitIdle(60000L));

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), load("XL-0001").getString("calculatestatus"));
        assertEquals(Boolean.FALSE, seen.get("selectBill"));
        assertEquals(Boolean.TRUE, seen.get("single"));
        assertEquals(set("9\u00010"), seen.get("scope-5003"));
        assertEquals(set("5003"), seen.get("materials"));
        assertEquals(Arrays.asList(21L), seen.get("lines-5004"));
        // only the listed material is calculated; its earlier unaudited plan order is cleared, 5001's is kept
        assertEquals(Arrays.asList("5003 8 2026-12-22"), planOrders("XL-0001"));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "mrp_planorder"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(2L, "mrp_planorder"));
    }

    /** The run's plan orders: material, qty and available date. */
    private static List<String> planOrders(String runNumber) {
        List<String> orders = new ArrayList<>();
        for (DynamicObject po : QueryServiceHelper.query("mrp_planorder", "material, orderqty, availabledate",
                new QFilter[] { new QFilter("planoperatenum", "=", runNumber) })) {
            orders.add(po.getLong("material") + " " + po.getBigDecimal("orderqty").stripTrailingZeros().toPlainString() + " "
                    + new SimpleDateFormat("yyyy-MM-dd").format(po.getDate("availabledate")));
        }
        orders.sort(null);
        return orders;
    }

    /** What a step after the load steps sees in the run's cache. */
    private void look(IMRPEnvProvider ctx) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        String id = ctx.getMRPContextId();
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        seen.put("materials", new HashSet<>(JSON.parseArray(cache.getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(id)), String.class)));
        seen.put("origin", new HashSet<>(JSON.parseArray(cache.getData(ctx, MRPRuntimeConsts.getOriginSelectBillMaterialKey(id)), String.class)));
        seen.put("p2childs", cache.getData(ctx, MRPRuntimeConsts.getDependRequireLLCRelationKey(id)));
        seen.put("dependSources", cache.getData(ctx, MRPRuntimeConsts.getIsDependRequireDataSourceKey(id)));
        seen.put("selectBill", cacheDatas.isSelectBillPlan());
        seen.put("byScope", cacheDatas.isSelectMaterialPlan4PlanScope());
        seen.put("orgs", cacheDatas.getSelectMaterialOrg());
        seen.put("scope-5001", cacheDatas.getSelectMaterialPlanScope(ctx, "100001", "5001"));
        seen.put("scope-5003", cacheDatas.getSelectMaterialPlanScope(ctx, "100001", "5003"));
        seen.put("single", ctx.getService(RequireDataModel.class).isIs_single_calc());
        int entryIdx = new RequirementDataTable(new ArrayList<>()).getColIdx().get(RequireField.BILLENTRYID.getName());
        for (String m : Arrays.asList("5001", "5002", "5003", "5004", "5005")) {
            List<Long> lines = new ArrayList<>();
            for (String rows : cache.getSubDataMap(ctx, "require-" + m).values()) {
                JSON.parseArray(rows, Object[].class).forEach(r -> lines.add(((Number) r[entryIdx]).longValue()));
            }
            seen.put("lines-" + m, lines);
        }
    }

    /** The example's data with a probe node (RecordingStep) after its last step. */
    private JSONObject withProbe() {
        if (data.getJSONArray("mrp_algoregister").toJSONString().contains("300099")) {
            return data;
        }
        data.getJSONArray("mrp_algoregister").add(JSONObject.parseObject(
                "{'id': 300099, 'name': 'probe', 'algoimpletcalss': '" + RecordingStep.class.getName() + "'}"));
        JSONObject plan = data.getJSONArray("mrp_businessplan").getJSONObject(0);
        plan.put("xml_tag", plan.getString("xml_tag").replace("</root>",
                "<mxCell id='15' value='probe' vertex='1'/><mxCell id='e14' edge='1' source='14' target='15'/></root>"));
        JSONObject cells = JSON.parseObject(plan.getString("cellsdata_tag"));
        cells.put("15", JSONObject.parseObject("{'algomodel': '300099'}"));
        plan.put("cellsdata_tag", cells.toJSONString());
        return data;
    }

    /** The message of the business error the three-argument form throws. */
    private String error(QFilter filter) {
        String message = assertThrows(KDBizException.class, () -> service.autoExecuteSelectPlan4PlanGram(PLAN, SO, filter)).getMessage();
        assertTrue(EntityStore.query("mrp_caculate_log", "id", null, null).isEmpty());
        return message;
    }

    /** Loads the data (with the probe) once. */
    private void loadOnce() {
        if (!loaded) {
            Launcher.loadData(withProbe());
            loaded = true;
        }
    }

    /** The filter of the sales order lines, on the loaded data. */
    private QFilter lines(long... ids) {
        loadOnce();
        List<Long> values = new ArrayList<>();
        for (long id : ids) {
            values.add(id);
        }
        return new QFilter("billentry.id", "in", values);
    }

    private static DynamicObject awaitEnd(String number) {
        try {
            assertTrue(ThreadPools.awaitIdle(60000L));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return load(number);
    }

    private static DynamicObject load(String number) {
        DynamicObjectCollection rows = EntityStore.query("mrp_caculate_log", "id", new QFilter[] { new QFilter("number", "=", number) }, null);
        return EntityStore.load("mrp_caculate_log", rows.get(0).get("id"));
    }

    private static DynamicObject step(DynamicObject log, int idx) {
        return log.getDynamicObjectCollection("entryentity").get(idx);
    }

    private static List<String> stepNames(DynamicObject log) {
        List<String> names = new ArrayList<>();
        log.getDynamicObjectCollection("entryentity").forEach(e -> names.add(e.getString("entrystepname")));
        return names;
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
