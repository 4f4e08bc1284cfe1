/*
 * Drives the resource-plan execute service the way a scheduled job would, with an org number and
 * comma-separated scheme numbers, over the res-run.json stubs. Each named scheme of the org gets
 * its own run log, numbered by code rule or by its id, and runs its business plan under that
 * scheme's edit lock. The tests also check parameter errors, lock refusal, and an assessment that
 * has no business plan. Runs finish on pool threads, so awaitLogs waits for the pools before
 * loading and sorting the logs.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.launcher.Launcher;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.mservice.mrp.RecordingStep;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

class RESExecServiceTest {

    private static final String FINISHED = MRPExecuteStatus.FINISHED.getValue();

    private final DataMutex mutex = MutexFactory.createDataMutex();
    private JSONObject data;

    @BeforeEach
    void setUp() throws IOException {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/res-run.json");
        // The probe is static, so it is cleared before each test; otherwise a lambda set by an
        // earlier test would run.
        RecordingStep.probe = null;
    }

    @Test
    void eachNamedSchemeOfTheOrgRunsItsBusinessPlanUnderANewLogAndItsOwnLock() {
        Launcher.loadData(data);
        // a step after the resource plan step sees the BOM table it built: ORG-01's two BOM rows
        Launcher.loadData(JSONObject.parseObject("{'mrp_algoregister': [{'id': 300004, 'name': 'probe', 'algoimpletcalss': '"
                + RecordingStep.class.getName() + "'}], 'mrp_businessplan': [{'id': 400003, 'number': 'BP-RES', 'name': '资源计划',"
                + " 'xml_tag': '<root><mxCell id=\\'2\\' value=\\'资源计划BOM展开\\' vertex=\\'1\\'/><mxCell id=\\'3\\' value=\\'probe\\' vertex=\\'1\\'/>"
                + "<mxCell id=\\'4\\' edge=\\'1\\' source=\\'2\\' target=\\'3\\'/></root>',"
                + " 'cellsdata_tag': '{\\'2\\': {\\'algomodel\\': \\'300003\\'}, \\'3\\': {\\'algomodel\\': \\'300004\\'}}'}]}"));
        List<Integer> bomRows = new ArrayList<>();
        // Each run adds the size of its BOM data when the probe step executes.
        RecordingStep.probe = ctx -> bomRows.add(ctx.bomDatas().size());

        execute("org_number", "ORG-01", "res_gram_number", "RES-01,RES-02");
        List<DynamicObject> logs = awaitLogs();

        // Sorted by number, the first log is the resource plan on scheme 610001 and the second is
        // the resource assessment on 610002.
        assertEquals(2, logs.size());
        assertLog(logs.get(0), "RL-0001", "H", "资源计划", 610001L, FINISHED);
        assertLog(logs.get(1), "RL-0002", "I", "资源评估", 610002L, FINISHED);
        for (DynamicObject log : logs) {
            assertEquals(100001L, log.getLong("createorg"));
            assertEquals(1001L, log.getLong("creator"));
            assertEquals(Arrays.asList("运算开始", "资源计划BOM展开", "probe", "运算结束"), stepNames(log));
        }
        assertEquals(Arrays.asList(2, 2), bomRows);
        // No edit lock is left on either run scheme, nor on 610003, which was not named.
        for (String scheme : new String[] { "610001", "610002", "610003" }) {
            assertFalse(mutex.release(scheme, "mrp_res_scheme", "edit"));
        }
    }

    @Test
    void aMissingOrUnknownOrgOrAMissingSchemeIsRefusedAndAnUnknownSchemeRunsNothing() {
        Launcher.loadData(data);
        String noOrg = "请填写调度作业->执行参数->自定义参数[org_number](计划组织编码)。";

        // A missing org number and an unknown org give the same message.
        assertEquals(noOrg, assertThrows(KDException.class, () -> execute("res_gram_number", "RES-01")).getMessage());
        assertEquals(noOrg, assertThrows(KDException.class,
                () -> execute("org_number", "ORG-09", "res_gram_number", "RES-01")).getMessage());
        assertEquals("请填写调度作业->执行参数->自定义参数[res_gram_number](运算方案编码)。",
                assertThrows(KDException.class, () -> execute("org_number", "ORG-01")).getMessage());
        // An unknown scheme number throws nothing and creates no log.
        execute("org_number", "ORG-01", "res_gram_number", "RES-09");
        assertTrue(awaitLogs().isEmpty());
    }

    @Test
    void aSchemeLockedByAnotherRunIsRefusedItsLogDeletedAndTheHolderKeepsTheLock() {
        Launcher.loadData(data);
        // The test takes scheme 610001's lock first, as another run would.
        assertTrue(mutex.require("610001", "mmc.mrp", "mrp_res_scheme", "edit", true));

        MRPBizException e = assertThrows(MRPBizException.class, () -> execute("org_number", "ORG-01", "res_gram_number", "RES-01"));

        assertEquals("方案正在运算中，运算日志RL-0001申请互斥锁失败。", e.getMessage());
        // The refused run's log is deleted, so no log remains.
        assertTrue(awaitLogs().isEmpty());
        assertTrue(mutex.release("610001", "mrp_res_scheme", "edit"));
    }

    @Test
    void withoutACodeRuleTheLogIsNumberedWithItsId() {
        // Removing the code rule stubs before loading makes the log number fall back to the log
        // id.
        data.remove("bos_coderule");
        Launcher.loadData(data);

        execute("org_number", "ORG-01", "res_gram_number", "RES-01");
        DynamicObject log = awaitLogs().get(0);

        assertEquals(String.valueOf(log.getPkValue()), log.getString("number"));
        assertEquals(FINISHED, log.getString("calculatestatus"));
    }

    @Test
    void anAssessmentWithoutABusinessPlanEndsInErrorStopWhileThePlanRunFinishes() {
        // Dropping the second entry of the first calculation plan config leaves the assessment
        // without a business plan, while the plan run keeps its own.
        data.getJSONArray("mrp_calplanconfig").getJSONObject(0).getJSONArray("entryentity").remove(1);
        Launcher.loadData(data);

        execute("org_number", "ORG-01", "res_gram_number", "RES-01,RES-02");
        List<DynamicObject> logs = awaitLogs();

        assertLog(logs.get(0), "RL-0001", "H", "资源计划", 610001L, FINISHED);
        assertLog(logs.get(1), "RL-0002", "I", "资源评估", 610002L, MRPExecuteStatus.ERROR_STOP.getValue());
        // The first entry of the failed log carries the error detail.
        DynamicObject end = logs.get(1).getDynamicObjectCollection("entryentity").get(0);
        assertTrue(end.getString("entrydetailmsg").contains("计划组织（Org One）- 计算方案配置 - (I)业务方案配置未找到"));
    }

    /** params: key, value, key, value... */
    private static void execute(String... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        new RESExecService().execute(RequestContext.get(), map);
    }

    /** Every run log once the runs have ended, by number. */
    private static List<DynamicObject> awaitLogs() {
        try {
            // Waits up to 60 seconds for the pools. An interrupt is rethrown unchecked, so callers
            // need not declare it.
            assertTrue(ThreadPools.awaitIdle(60000L));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        List<DynamicObject> logs = new ArrayList<>();
        // A null filter returns every log, and each one is loaded in full to reach its step
        // entries.
        for (DynamicObject row : QueryServiceHelper.query("mrp_caculate_log", "id", null)) {
            logs.add(BusinessDataServiceHelper.loadSingle(row.get("id"), "mrp_caculate_log"));
        }
        // Completion order varies, so sorting by number fixes which log comes first.
        logs.sort(Comparator.comparing(log -> log.getString("number")));
        return logs;
    }

    private static void assertLog(DynamicObject log, String number, String runType, String planType, long scheme, String status) {
        // The six values are compared as one list, so a failure shows every field at once. The
        // scheme entity is always expected to be mrp_res_scheme.
        assertEquals(Arrays.asList(number, runType, planType, scheme, "mrp_res_scheme", status),
                Arrays.asList(log.getString("number"), log.getString("runtype"), log.getString("plantype"),
                        log.getLong("plangram"), log.getString("plangramentity"), log.getString("calculatestatus")));
    }

    /**
     * Returns step names in entry order; MRPRunner4PlsTest uses it too.
     */
    static List<String> stepNames(DynamicObject log) {
        List<String> names = new ArrayList<>();
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            names.add(step.getString("entrystepname"));
        }
        return names;
    }
}
