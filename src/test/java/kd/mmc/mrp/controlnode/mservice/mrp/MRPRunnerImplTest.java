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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

class MRPRunnerImplTest {

    private static final long ORG = 100001L;
    private static final long PLAN = 200001L;
    private static final long CLEAR = 300001L;
    private static final long RECORD = 300002L;

    private final MRPRunnerImpl service = new MRPRunnerImpl();

    @BeforeEach
    void setUp() {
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

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("运算开始", "clear history", "after clear", "运算结束"), stepNames(log));
        DynamicObject clearStep = log.getDynamicObjectCollection("entryentity").get(1);
        assertEquals(1, clearStep.getInt("entryprocessdata"));
        assertTrue(clearStep.getString("entrydetailmsg").contains("清理历史明细数据分录行数： 3"));
        assertTrue(clearStep.getString("entrydetailmsg").contains("清理执行结果表历史数据分录行数： 2"));
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "mrp_calcdetail"));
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
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":never" });
        load("{'mrp_calplanconfig': [{'id': 500001, 'createorg': 100001, 'status': 'C', 'enable': '1',"
                + " 'entryentity': [{'runtype': 'B', 'bizplan': 400001}]}]}");

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.ERROR_STOP.getValue(), log.getString("calculatestatus"));
        DynamicObject end = log.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("运算结束", end.getString("entrystepname"));
        assertEquals(MRPExecuteStatus.ERROR_STOP.getAlias(), end.getString("entryresult"));
        assertTrue(end.getString("entrydetailmsg").contains("计划组织（Org One）- 计算方案配置 - (A)业务方案配置未找到"));
        assertTrue(RecordingStep.EXECUTED.isEmpty());
    }

    @Test
    void aFailingStepStopsTheRunInErrorStopAndSkipsTheRest() {
        saveBizPlan(400001L, new String[] { "2:" + RECORD + ":fail here", "3:" + RECORD + ":after" }, "2>3");
        configure(400001L);

        DynamicObject runLog = runLog();
        service.mrpStarter(runLog);
        DynamicObject log = awaitEnd(runLog);

        assertEquals(MRPExecuteStatus.ERROR_STOP.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("运算开始", "fail here", "运算结束"), stepNames(log));
        assertEquals(MRPExecuteStatus.ERROR_STOP.getAlias(), log.getDynamicObjectCollection("entryentity").get(1).getString("entryresult"));
        assertTrue(log.getDynamicObjectCollection("entryentity").get(2).getString("entrydetailmsg").contains("step fail here failed"));
        assertTrue(RecordingStep.EXECUTED.isEmpty());
    }

    @Test
    void aManualStopSetInTheRunLogStopsTheRunAtItsNextCheck() {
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
        assertTrue(MutexFactory.createDataMutex().require(String.valueOf(PLAN), "mmc.mrp", "mrp_planprogram", "edit", true));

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
        assertEquals(new HashSet<>(Arrays.asList("left", "right")), new HashSet<>(names.subList(2, 4)));
        assertEquals(Arrays.asList("join", "运算结束"), names.subList(4, 6));
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            assertEquals(MRPExecuteStatus.FINISHED.getAlias(), step.getString("entryresult"));
        }
        assertEquals("root", RecordingStep.EXECUTED.get(0));
        assertEquals("join", RecordingStep.EXECUTED.get(3));
    }

    private static void load(String json) {
        Launcher.loadData(JSON.parseObject(json.replace('\'', '"')));
    }

    /** nodes: "cellId:algoId:nodeName"; edges: "source>target" */
    private static void saveBizPlan(long id, String[] nodes, String... edges) {
        StringBuilder xml = new StringBuilder("<root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>");
        JSONObject cells = new JSONObject();
        for (String node : nodes) {
            String[] parts = node.split(":");
            xml.append("<mxCell id=\"").append(parts[0]).append("\" vertex=\"1\" parent=\"1\"/>");
            JSONObject cell = new JSONObject();
            cell.put("algomodel", parts[1]);
            cell.put("selectname", parts[2]);
            cells.put(parts[0], cell);
        }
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
        load("{'mrp_calplanconfig': [{'id': 500001, 'createorg': 100001, 'status': 'C', 'enable': '1',"
                + " 'entryentity': [{'runtype': 'B', 'bizplan': 400009}, {'runtype': 'A', 'bizplan': " + bizPlanId + "}]}]}");
    }

    private static DynamicObject runLog() {
        return Launcher.createRunLog(JSON.parseObject("{\"number\": \"RL-1\", \"createorg\": 100001, \"plangram\": 200001,"
                + " \"runtype\": \"A\", \"plandate\": \"2026-12-11\", \"calculatestatus\": \"D\"}"));
    }

    private static DynamicObject awaitEnd(DynamicObject runLog) {
        try {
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
        try (DataSet rows = DB.queryDataSet("test", new DBRoute("scm"), "select fentryid from " + table + " where fid = ?", new Object[] { id })) {
            for (Object row : rows) {
                count++;
            }
        }
        return count;
    }
}
