/*
 * Exercises MRPRunnerImpl's starters and its mutex release against an in-memory store filled from
 * JSON fixtures through Launcher. A test builds one or more business plans as mxGraph XML plus
 * per-cell JSON with saveBizPlan, then links one of them to org 100001's run type A with
 * configure. It then creates run log RL-1 and starts it. Because steps run on pool threads,
 * awaitEnd waits for idle pools before the log is reloaded to check its status and step entries.
 * RecordingStep keeps static state (EXECUTED and planModelType), which setUp clears along with the
 * store. Tests that switch the mrp.calc.byMQ system property clear it in a finally block.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.launcher.Launcher;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.mq.consumer.MRPControllerNodeConsumer;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

class MRPRunnerImplTest {

    /**
     * These ids match the JSON fixtures. ORG and PLAN are the run log's createorg and plangram;
     * CLEAR and RECORD are the registered algorithms for MRPMClearTable and RecordingStep, used as
     * node algomodels.
     */
    private static final long ORG = 100001L;
    private static final long PLAN = 200001L;
    private static final long CLEAR = 300001L;
    private static final long RECORD = 300002L;

    private final MRPRunnerImpl service = new MRPRunnerImpl();

    @BeforeEach
    void setUp() {
        // Empties the store and RecordingStep's static record so nothing leaks between tests. The
        // base org, the plan and the two algorithms are then loaded.
        DB.reset();
        RequestContext.set(new RequestContext(1L));
        RecordingStep.EXECUTED.clear();
        RecordingStep.planModelType = null;
        load("{'bos_org': [{'id': 100001, 'number': 'ORG-01', 'name': 'Org One'}],"
                + "'mrp_planprogram': [{'id': 200001, 'number': 'PLAN-01', 'name': 'Plan One', 'createorg': 100001}],"
                + "'mrp_algoregister': ["
                + "{'id': 300001, 'name': 'clear', 'algoimpletcalss': 'kd.mmc.mrp.controlnode.framework.step.MRPMClearTable'},"
                + "{'id': 300002, 'name': 'record', 'algoimpletcalss': '" + RecordingStep.class.getName() + "'}]}");
    }

    @Test
    void mrpStarterRunsTheConfiguredGraphAndClearsHistoryOlderThanTheSpan() {
        // Nodes 2 (clear) and 3 (record) are joined by one edge, and this graph is configured as
        // the run type A plan.
        saveBizPlan(400001L, new String[] { "2:" + CLEAR + ":clear history", "3:" + RECORD + ":after clear" }, "2>3");
        configure(400001L);
        // plan date 2026-12-11, default span 168 hours: rows created before 2026-12-04 are history
        load("{'mrp_calcdetail': ["
                + "{'id': 1, 'mrpplan': 200001, 'caculatelog': 'RL-OLD', 'createtime': '2026-11-20', 'entryentity': [{}, {}, {}]},"
                + "{'id': 2, 'mrpplan': 200001, 'caculatelog': 'RL-NEW', 'createtime': '2026-12-09', 'entryentity': [{}, {}]},"
                + "{'id': 3, 'mrpplan': 999, 'caculatelog': 'RL-OTHER', 'createtime': '2026-11-20', 'entryentity': [{}]}],"
                + "'mrp_peginfodata': ["
                + "{'id': 11, 'billno': 'RL-OLD', 'createtime': '2026-11-20', 'entryentity': [{}, {}]},"
                + "{'id': 12, 'billno': 'RL-NEW', 'createtime': '2026-12-09', 'entryentity': [{}]},"
                + "{'id': 13, 'billno': 'RL-OTHER', 'createtime': '2026-11-20', 'entryentity': [{}]}]}");

        // Record 1 (plan 200001, created 2026-11-20) is the only old row of this plan, so it goes
        // along with its 3 entries. Record 2 is too new, and record 3 belongs to plan 999. Pegging
        // row 11 (RL-OLD) goes with its 2 entries, while row 13 is just as old but is numbered
        // RL-OTHER and stays.
        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("运算开始", "clear history", "after clear", "运算结束"), stepNames(log));
        DynamicObject clearStep = log.getDynamicObjectCollection("entryentity").get(1);
        // The step's processed count is 1, while its message names the 3 detail entries and the 2
        // pegging entries.
        assertEquals(1, clearStep.getInt("entryprocessdata"));
        assertTrue(clearStep.getString("entrydetailmsg").contains("清理历史明细数据分录行数： 3"));
        assertTrue(clearStep.getString("entrydetailmsg").contains("清理执行结果表历史数据分录行数： 2"));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "mrp_calcdetail"));
        // The entry table is also checked by SQL, to show that the entries went along with their
        // header.
        assertEquals(0, entryCount("t_mrp_caldetailentry", 1L));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(2L, "mrp_calcdetail").getDynamicObjectCollection("entryentity").size());
        assertNotNull(BusinessDataServiceHelper.loadSingle(3L, "mrp_calcdetail"));
        assertNull(BusinessDataServiceHelper.loadSingle(11L, "mrp_peginfodata"));
        assertEquals(0, entryCount("t_mrp_peginfodataentry", 11L));
        assertNotNull(BusinessDataServiceHelper.loadSingle(12L, "mrp_peginfodata"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(13L, "mrp_peginfodata"));
    }

    @Test
    void mrpStarterWithoutBusinessPlanForTheOrgAndRunTypeEndsInErrorStop() {
        // The graph exists, but configure is not called, so the only config entry maps run type B
        // while the run log has run type A.
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":never" });
        load("{'mrp_calplanconfig': [{'id': 500001, 'createorg': 100001, 'status': 'C', 'enable': '1',"
                + " 'entryentity': [{'runtype': 'B', 'bizplan': 400001}]}]}");

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.ERROR_STOP.getValue(), log.getString("calculatestatus"));
        // Only the end step is logged, at index 0, with no start step before it.
        DynamicObject end = log.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("运算结束", end.getString("entrystepname"));
        assertEquals(MRPExecuteStatus.ERROR_STOP.getAlias(), end.getString("entryresult"));
        assertTrue(end.getString("entrydetailmsg").contains("计划组织（Org One）- 计算方案配置 - (A)业务方案配置未找到"));
        assertTrue(RecordingStep.EXECUTED.isEmpty());
    }

    @Test
    void aFailingStepStopsTheRunInErrorStopAndSkipsTheRest() {
        // The run must stop at the first node, whose name the end step's message reports, and
        // never reach "after".
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":fail here", "3:" + RECORD + ":after" }, "2>3");
        configure(400001L);

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.ERROR_STOP.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("运算开始", "fail here", "运算结束"), stepNames(log));
        assertEquals(MRPExecuteStatus.ERROR_STOP.getAlias(), log.getDynamicObjectCollection("entryentity").get(1).getString("entryresult"));
        assertTrue(log.getDynamicObjectCollection("entryentity").get(2).getString("entrydetailmsg").contains("step fail here failed"));
        // EXECUTED stays empty, because the failed node is not recorded and "after" is skipped.
        assertTrue(RecordingStep.EXECUTED.isEmpty());
    }

    @Test
    void aManualStopSetInTheRunLogStopsTheRunAtItsNextCheck() {
        // The run ends MANU_STOP at node "stop me", and "after" does not run.
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":stop me", "3:" + RECORD + ":after" }, "2>3");
        configure(400001L);

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.MANU_STOP.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("运算开始", "stop me", "运算结束"), stepNames(log));
        assertEquals(MRPExecuteStatus.MANU_STOP.getAlias(), log.getDynamicObjectCollection("entryentity").get(1).getString("entryresult"));
        assertTrue(RecordingStep.EXECUTED.isEmpty());
    }

    @Test
    void pomStarterRunsWithTheIssuePlanModel() {
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":issue" });
        configure(400001L);

        DynamicObject runLog = runLog();
        // pomStarter walks the same configured graph, but the steps receive an IssuePlanModel, as
        // planModelType shows.
        service.pomStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(IssuePlanModel.class, RecordingStep.planModelType);
    }

    @Test
    void mrpStarterByBizPlanRunsTheNamedGraphInsteadOfTheConfiguredOne() {
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":configured" });
        saveBizPlan(400002L, new String[] { "2:" + RECORD + ":chosen" });
        configure(400001L);

        DynamicObject runLog = runLog();
        // The explicit business plan 400002 takes precedence over the configured 400001, and the
        // steps still receive a PlanModel.
        service.mrpStarterByBizPlan(runLog, 400002L);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("chosen"), RecordingStep.EXECUTED);
        assertEquals(PlanModel.class, RecordingStep.planModelType);
    }

    @Test
    void clearMutexByPlanIdFreesAHeldPlanSoANewRunCanStart() {
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":run" });
        configure(400001L);
        // Takes the plan's edit data mutex first, as a running plan would hold it.
        assertTrue(MutexFactory.createDataMutex().require(String.valueOf(PLAN), "mmc.mrp", "mrp_planprogram", "edit", true));

        // While the mutex is held, the start throws at once instead of running.
        assertThrows(MRPBizException.class, () -> service.mrpStarter(runLog()));
        service.clearMutexByPlanId(String.valueOf(PLAN), "mrp_planprogram");
        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), awaitEnd(runLog).getString("calculatestatus"));
        // the run gave its mutex back
        assertFalse(MutexFactory.createDataMutex().release(String.valueOf(PLAN), "mrp_planprogram", "edit"));
    }

    @Test
    void aNodeWithTwoSuccessorsRunsTheGraphInParallelAndLogsEveryStep() {
        // A diamond graph: root feeds left and right, and both feed join.
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":root", "3:" + RECORD + ":left", "4:" + RECORD + ":right",
                "5:" + RECORD + ":join" }, "2>3", "2>4", "3>5", "4>5");
        configure(400001L);

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        List<String> names = stepNames(log);
        assertEquals(6, names.size());
        assertEquals("运算开始", names.get(0));
        assertEquals("root", names.get(1));
        // left and right may finish in either order, so only their set is checked; join comes
        // after both.
        assertEquals(new HashSet<>(Arrays.asList("left", "right")), new HashSet<>(names.subList(2, 4)));
        assertEquals(Arrays.asList("join", "运算结束"), names.subList(4, 6));
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            assertEquals(MRPExecuteStatus.FINISHED.getAlias(), step.getString("entryresult"));
        }
        // EXECUTED is in recording order: root first, then join fourth, after both branches.
        assertEquals("root", RecordingStep.EXECUTED.get(0));
        assertEquals("join", RecordingStep.EXECUTED.get(3));
    }

    @Test
    void clearStepsDeleteThePlanOrgsEarlierUnauditedMRPOrdersAndTheUnusedMRPMaterialPlans() {
        // Orders 1 and 2 (status A or B, datasource B, org 100001) are the ones to clear. Order 3
        // has status C and type T1, order 4 has datasource A, and order 5 belongs to org 100002.
        // Collaborative order 11 (status A) goes, and 12 (status C) stays.
        load("{'bos_org': [{'id': 100002, 'number': 'ORG-02', 'name': 'Org Two'}],"
                + "'mrp_algoregister': ["
                + "{'id': 300003, 'name': 'clear orders', 'algoimpletcalss': 'kd.mmc.mrp.controlnode.framework.step.MRPMClearPlanOrder'},"
                + "{'id': 300004, 'name': 'del plans', 'algoimpletcalss': 'kd.mmc.mrp.controlnode.framework.step.MRPMaterialPlanDel'}],"
                + "'mpdm_materialplan': [{'id': 61, 'ismrp': true}, {'id': 62, 'ismrp': true}, {'id': 63, 'ismrp': false}],"
                + "'mrp_planorder': ["
                + "{'id': 1, 'billstatus': 'A', 'datasource': 'B', 'org': 100001, 'proorpurorg': 100001, 'materialplanid': 61, 'entryentity': [{}, {}]},"
                + "{'id': 2, 'billstatus': 'B', 'datasource': 'B', 'org': 100001, 'proorpurorg': 100001},"
                + "{'id': 3, 'billstatus': 'C', 'datasource': 'B', 'org': 100001, 'proorpurorg': 100001, 'ordertype': 'T1', 'materialplanid': 62},"
                + "{'id': 4, 'billstatus': 'A', 'datasource': 'A', 'org': 100001, 'proorpurorg': 100001},"
                + "{'id': 5, 'billstatus': 'A', 'datasource': 'B', 'org': 100002, 'proorpurorg': 100002}],"
                + "'mrp_collaborativeorder': ["
                + "{'id': 11, 'billstatus': 'A', 'datasource': 'B', 'org': 100001, 'supplyorg': 100001},"
                + "{'id': 12, 'billstatus': 'C', 'datasource': 'B', 'org': 100001, 'supplyorg': 100001}]}");
        // The plan has no auto-drop and no order types, and its org entry pairs require org and
        // supply org 100001.
        planProgram("false", "");
        saveBizPlan(400001L, new String[] { "2:300003:clear orders", "3:300004:del plans" }, "2>3");
        configure(400001L);

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        DynamicObject clearStep = log.getDynamicObjectCollection("entryentity").get(1);
        // The message counts 2 orders (1 and 2), the 2 entries of order 1, and collaborative order
        // 11.
        assertEquals("清理计划订单2条，清理计划订单分录2条，清理协同计划单1条。", clearStep.getString("entrydetailmsg"));
        // The processed count 5 is 2 + 2 + 1 from the message above.
        assertEquals(5, clearStep.getInt("entryprocessdata"));
        assertEquals(Arrays.asList(3L, 4L, 5L), ids("mrp_planorder"));
        assertEquals(0, entryCount("t_mrp_planorderentry", 1L));
        assertEquals(Arrays.asList(12L), ids("mrp_collaborativeorder"));
        // 61 lost its order, 62 is used by the audited order, 63 was not made by MRP
        assertEquals(1, log.getDynamicObjectCollection("entryentity").get(2).getInt("entryprocessdata"));
        assertEquals(Arrays.asList(62L, 63L), ids("mpdm_materialplan"));

        // auto-drop lists the audited order's type: the next run (without the message queue) clears it too
        planProgram("true", "T1,T2");
        // The second run goes without the message queue; the property is cleared in finally so
        // later tests see the default.
        System.setProperty("mrp.calc.byMQ", "false");
        try {
            runLog = runLog();
            service.mrpStarter(runLog);
            assertEquals(MRPExecuteStatus.FINISHED.getValue(), awaitEnd(runLog).getString("calculatestatus"));
        } finally {
            System.clearProperty("mrp.calc.byMQ");
        }
        // Order 3, of type T1, now goes too, and material plan 62, no longer used by it, is
        // deleted.
        assertEquals(Arrays.asList(4L, 5L), ids("mrp_planorder"));
        assertEquals(Arrays.asList(12L), ids("mrp_collaborativeorder"));
        assertEquals(Arrays.asList(63L), ids("mpdm_materialplan"));
    }

    @Test
    void calcEventsAreAnsweredOnTheControlQueueOrInThreadAndAReplyForAnUnknownRunIsDropped() {
        // Registers CalcEventStep as algorithm 300005 for a single node named "reply", a name that
        // does not start with "fail", so the counting resolver answers.
        load("{'mrp_algoregister': [{'id': 300005, 'name': 'events', 'algoimpletcalss': '" + CalcEventStep.class.getName() + "'}]}");
        saveBizPlan(400001L, new String[] { "2:300005:reply" });
        configure(400001L);

        // The same run is made once with events over the control queue and once in thread.
        for (String byMQ : new String[] { "true", "false" }) {
            System.setProperty("mrp.calc.byMQ", byMQ);
            try {
                DynamicObject runLog = runLog();
                service.mrpStarter(runLog);
                DynamicObject log = awaitEnd(runLog);

                assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"), byMQ);
                // three replies of 2
                assertEquals(6, log.getDynamicObjectCollection("entryentity").get(1).getInt("entryprocessdata"), byMQ);
            } finally {
                System.clearProperty("mrp.calc.byMQ");
            }
        }

        // A reply whose event manager id matches no run is dropped by the consumer, which still
        // acknowledges message m-1.
        MRPEvent reply = new MRPEvent();
        reply.setEventManagerId("no-such-run");
        List<String> acked = new ArrayList<>();
        new MRPControllerNodeConsumer().onMessage(reply, "m-1", false, acked::add);
        assertEquals(Arrays.asList("m-1"), acked);
    }

    @Test
    void aResolverThatThrowsStopsTheRunInErrorStopWithItsMessage() {
        load("{'mrp_algoregister': [{'id': 300005, 'name': 'events', 'algoimpletcalss': '" + CalcEventStep.class.getName() + "'}]}");
        // A node named "fail" makes CalcEventStep choose the throwing resolver, so "after" never
        // runs.
        saveBizPlan(400001L, new String[] { "2:300005:fail", "3:" + RECORD + ":after" }, "2>3");
        configure(400001L);

        for (String byMQ : new String[] { "true", "false" }) {
            System.setProperty("mrp.calc.byMQ", byMQ);
            try {
                DynamicObject runLog = runLog();
                service.mrpStarter(runLog);
                DynamicObject log = awaitEnd(runLog);

                assertEquals(MRPExecuteStatus.ERROR_STOP.getValue(), log.getString("calculatestatus"), byMQ);
                assertEquals(Arrays.asList("运算开始", "fail", "运算结束"), stepNames(log), byMQ);
                // The resolver's message, carrying the run log number RL-1 from runLog, reaches
                // the end step's detail.
                assertEquals("resolver failed in run RL-1", log.getDynamicObjectCollection("entryentity").get(2).getString("entrydetailmsg"), byMQ);
            } finally {
                System.clearProperty("mrp.calc.byMQ");
            }
        }
        assertTrue(RecordingStep.EXECUTED.isEmpty());
    }

    /**
     * Reloads plan 200001 with the auto-drop flag and the order types. isAutoDrop goes in
     * unquoted, so it parses as a JSON boolean.
     */
    private static void planProgram(String isAutoDrop, String orderTypes) {
        load("{'mrp_planprogram': [{'id': 200001, 'number': 'PLAN-01', 'name': 'Plan One', 'createorg': 100001,"
                + " 'isautodropplanbill': " + isAutoDrop + ", 'auditordertype': '" + orderTypes + "',"
                + " 'orgentryentity': [{'requireorg': 100001, 'supplyorg': 100001}]}]}");
    }

    private static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[0])) {
            ids.add(row.getLong("id"));
        }
        // Sorted ascending, so the assertions do not depend on query order.
        ids.sort(null);
        return ids;
    }

    private static void load(String json) {
        // Single quotes become double quotes so that fixtures can be written inline; any
        // apostrophe inside a value is turned into a double quote as well.
        Launcher.loadData(JSON.parseObject(json.replace('\'', '"')));
    }

    /** nodes: "cellId:algoId:nodeName"; edges: "source>target" */
    private static void saveBizPlan(long id, String[] nodes, String... edges) {
        // Cells 0 and 1 are the graph root and its layer, and every vertex and edge is parented to
        // 1.
        StringBuilder xml = new StringBuilder("<root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>");
        JSONObject cells = new JSONObject();
        for (String node : nodes) {
            // For example, "2:300002:after clear" gives vertex 2 with algomodel "300002" and
            // selectname "after clear". A name that contains ':' is cut at the first one, because
            // only parts[2] is kept.
            String[] parts = node.split(":");
            xml.append("<mxCell id=\"").append(parts[0]).append("\" vertex=\"1\" parent=\"1\"/>");
            JSONObject cell = new JSONObject();
            cell.put("algomodel", parts[1]);
            cell.put("selectname", parts[2]);
            cells.put(parts[0], cell);
        }
        // Edges get the ids e0, e1 and so on, and "2>3" links cell 2 to cell 3.
        for (int i = 0; i < edges.length; i++) {
            String[] ends = edges[i].split(">");
            xml.append("<mxCell id=\"e").append(i).append("\" edge=\"1\" parent=\"1\" source=\"").append(ends[0])
                    .append("\" target=\"").append(ends[1]).append("\"/>");
        }
        JSONObject plan = new JSONObject();
        plan.put("id", id);
        plan.put("xml_tag", xml.append("</root>").toString());
        plan.put("cellsdata_tag", cells.toJSONString());
        JSONObject data = new JSONObject();
        data.put("mrp_businessplan", new JSONArray(Arrays.asList(plan)));
        Launcher.loadData(data);
    }

    private static void configure(long bizPlanId) {
        // Config 500001 of org 100001 maps run type B to 400009 and run type A to the given plan.
        // runLog uses run type A, so the given plan is the one chosen.
        load("{'mrp_calplanconfig': [{'id': 500001, 'createorg': 100001, 'status': 'C', 'enable': '1',"
                + " 'entryentity': [{'runtype': 'B', 'bizplan': 400009}, {'runtype': 'A', 'bizplan': " + bizPlanId + "}]}]}");
    }

    private static DynamicObject runLog() {
        // Each call makes a new log numbered RL-1 for org 100001 and plan 200001, with plan date
        // 2026-12-11.
        return Launcher.createRunLog(JSON.parseObject("{\"number\": \"RL-1\", \"createorg\": 100001, \"plangram\": 200001,"
                + " \"runtype\": \"A\", \"plandate\": \"2026-12-11\", \"calculatestatus\": \"D\"}"));
    }

    private static DynamicObject awaitEnd(DynamicObject runLog) {
        try {
            // Steps run on pool threads, so this waits up to 60 s for them to go idle. An
            // interrupt is rethrown unchecked because the tests declare no checked exceptions.
            assertTrue(ThreadPools.awaitIdle(60000L));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log");
    }

    private static List<String> stepNames(DynamicObject log) {
        List<String> names = new ArrayList<>();
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            names.add(step.getString("entrystepname"));
        }
        return names;
    }

    private static int entryCount(String table, long id) {
        int count = 0;
        // Counts entry rows by header id straight from the table, bypassing the entity layer.
        try (DataSet rows = DB.queryDataSet("test", new DBRoute("scm"), "select fentryid from " + table + " where fid = ?", new Object[] { id })) {
            for (Object row : rows) {
                count++;
            }
        }
        return count;
    }
}
