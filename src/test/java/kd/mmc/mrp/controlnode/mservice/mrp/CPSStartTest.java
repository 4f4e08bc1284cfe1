/*
 * Drives RunCPSServiceImpl.startCPS end to end over the cps.json fixture, with the plan graph cut
 * down to its first five steps plus a probe node. setUp resets the database, sets the request
 * context, reads the fixture and rewrites the business plan's graph. The probe is a RecordingStep
 * whose static callback points at look, so it copies the cached requirement rows and the BOM size
 * into seen while the run is in flight. Each test loads the fixture, possibly edited, starts a
 * run, waits for the thread pools to go idle and reloads the run log. Alternatively, through
 * error, a test checks that the start fails with a business message and runs no step.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/** The full-kit (CPS) start, RunCPSServiceImpl.startCPS, on stubs/example/cps.json up to MRPMCPSGetBOMData. */
class CPSStartTest {

    /**
     * Id of the full-kit plan scheme in the fixture; the run log's plangram must come back as this
     * value.
     */
    private static final long PLAN = 200001L;
    private static final String MO = "pom_mftorder";
    /**
     * Orders to start from, each given as {order id, order entry id}; WO-001's entry 11 is the
     * value that appears as billentryid 11 in the requirement rows checked below.
     */
    private static final List<Long[]> WO_001 = Collections.singletonList(new Long[] { 700101L, 11L });

    /**
     * Filled by look during the run: "require-6001" to "require-6003" each hold one string per
     * requirement row, and "bom" holds the BOM table's size. It is cleared in setUp so each test
     * sees only its own run.
     */
    private final Map<String, Object> seen = new HashMap<>();
    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        // Resets the store before anything is loaded, so rows from an earlier test, or from an
        // earlier error case that calls setUp again, do not survive.
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/cps.json");
        // the graph's first five steps, then a probe
        StringBuilder xml = new StringBuilder("<root>");
        JSONObject cells = new JSONObject();
        // Builds six vertices with ids 2 to 7, chained by five edges from 2>3 up to 6>7. Vertex
        // i+2 runs algorithm 300001+i, so the last vertex runs 300006.
        for (int i = 0; i < 6; i++) {
            xml.append("<mxCell id='").append(i + 2).append("' vertex='1'/>");
            if (i > 0) {
                xml.append("<mxCell id='e").append(i).append("' edge='1' source='").append(i + 1).append("' target='").append(i + 2).append("'/>");
            }
            cells.put(String.valueOf(i + 2), JSONObject.parseObject("{'algomodel': '" + (300001 + i) + "'}"));
        }
        // The sixth registered algorithm is swapped for RecordingStep and renamed probe, which is
        // why the asserted step list shows "probe" right after the BOM load.
        data.getJSONArray("mrp_algoregister").getJSONObject(5).put("algoimpletcalss", RecordingStep.class.getName());
        data.getJSONArray("mrp_algoregister").getJSONObject(5).put("name", "probe");
        JSONObject bizPlan = data.getJSONArray("mrp_businessplan").getJSONObject(0);
        bizPlan.put("xml_tag", xml.append("</root>").toString());
        bizPlan.put("cellsdata_tag", cells.toJSONString());
        seen.clear();
        // The probe calls back into this instance, so look's output lands in this test's seen map.
        RecordingStep.probe = this::look;
    }

    @AfterEach
    void tearDown() {
        // RecordingStep.probe is static; if it stayed set, a later test's probe would call into
        // this finished instance.
        RecordingStep.probe = null;
    }

    @Test
    void theWorkOrderBecomesItsProductsRequirementWithItsComponentsAndBOM() throws Exception {
        Launcher.loadData(data);
        DynamicObject log = awaitEnd(new RunCPSServiceImpl().startCPS(PLAN, MO, WO_001));

        assertEquals("CPS-0001", log.getString("number"));
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals("mrp_cps_runner", log.getString("operatmodekey"));
        assertEquals("mrp_cps_planpro", log.getString("plangramentity"));
        assertEquals(PLAN, log.getLong("plangram"));
        List<String> steps = new ArrayList<>();
        // Each step is turned into "name count", where the count is entryprocessdata.
        log.getDynamicObjectCollection("entryentity").forEach(e -> steps.add(e.getString("entrystepname") + " " + e.getInt("entryprocessdata")));
        // no requirement source left to load; supplies: the work order and the two stocks; BOM: FG's two lines
        assertEquals(Arrays.asList("运算开始 0", "获取物料计划数据 3", "获取需求数据 0", "获取供给数据 3", "在制供应转需求 0", "获取BOM数据 2",
                "probe 1", "运算结束 0"), steps);
        // The first sub-step is the field-mapping read of the material list entity, and its detail
        // message reports 2 rows.
        assertEquals("获取【生产用料清单(DS-MS)】实体字段映射数据", log.getDynamicObjectCollection("subentryentity").get(0).getString("substepname"));
        assertEquals("获取数据行数：2", log.getDynamicObjectCollection("subentryentity").get(0).getString("entrydetailmsg"));

        // WO-001 is FG's requirement: its open qty from its start, on work and to be kitted; the material list rows hang below it
        assertEquals(Arrays.asList("WO-001 11 10 2026-12-15 true true null"), seen.get("require-6001"));
        // The component rows carry supplybillid 11, pointing back to the product's order entry,
        // and leave both flags null, while the product row has both flags true.
        assertEquals(Arrays.asList("WO-001 31 20 2026-12-15 null null 11"), seen.get("require-6002"));
        assertEquals(Arrays.asList("WO-001 32 10 2026-12-15 null null 11"), seen.get("require-6003"));
        // ctx.bomDatas() held two rows at the moment the probe ran.
        assertEquals(2, seen.get("bom"));
    }

    @Test
    void onlyTheChosenOrderBecomesARequirement() throws Exception {
        // Adds a second order, WO-002, for the same product 6001 with entry 12, plus a stock row
        // that lists only component 6002. Both are added to the JSON before loadData, so they
        // exist when the run starts.
        data.getJSONArray("pom_mftorder").add(JSON.parseObject("{'id': 700102, 'billno': 'WO-002', 'org': 100001, 'treeentryentity':"
                + " [{'id': 12, 'material': 6001, 'qty': 5, 'planbegintime': '2026-12-16', 'planendtime': '2026-12-19'}]}"));
        data.getJSONArray("pom_mftstock").add(JSON.parseObject("{'id': 700302, 'billno': 'WO-002', 'org': 100001, 'orderentryid': 12,"
                + " 'material': 6001, 'stockentry': [{'id': 33, 'materialid': 6002, 'qty': 10, 'date': '2026-12-16'}]}"));
        Launcher.loadData(data);
        // Starts with WO-002 only, with its entry id left null; the rows still carry entry 12.
        awaitEnd(new RunCPSServiceImpl().startCPS(PLAN, MO, Collections.singletonList(new Long[] { 700102L, null })));

        assertEquals(Arrays.asList("WO-002 12 5 2026-12-16 true true null"), seen.get("require-6001"));
        assertEquals(Arrays.asList("WO-002 33 10 2026-12-16 null null 12"), seen.get("require-6002"));
        // 6003 gets no rows, because WO-002's stock lists only 6002 and WO-001 was not chosen.
        assertEquals(Arrays.asList(), seen.get("require-6003"));
    }

    @Test
    void aPlanWithoutSupplyToRequirementFieldsLeavesTheOrdersSuppliesOnly() throws Exception {
        // Empties the field list of the fifth billfieldtransfer mapping; the run still finishes
        // but turns no supply into a requirement.
        data.getJSONArray("mrp_billfieldtransfer").getJSONObject(4).getJSONArray("entryentity").clear();
        Launcher.loadData(data);
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), awaitEnd(new RunCPSServiceImpl().startCPS(PLAN, MO, WO_001)).getString("calculatestatus"));
        assertEquals(Arrays.asList(), seen.get("require-6001"));
        assertEquals(Arrays.asList(), seen.get("require-6002"));
    }

    @Test
    void anUnknownPlanNoSupplyToRequirementFieldsAnUnsupportedEntityARunningPlanOrNoCodeRuleStopsTheStart() throws Exception {
        // Plan 99 does not exist in the fixture, and no log is added.
        assertEquals("ID为:[99]的齐套计划方案定义不存在。", error(99L, MO));

        // Calling setUp again gives a fresh fixture and an empty store, so each case breaks only
        // one thing.
        setUp();
        // Without wipbillfields, the scheme has no supply-to-requirement fields.
        data.getJSONArray("mrp_cps_planpro").getJSONObject(0).remove("wipbillfields");
        assertEquals("齐套计划方案[CPS-01]中供应转需求字段不能为空", error(PLAN, MO));

        setUp();
        // the log is saved before the sources are read: it stays, unrun
        assertEquals("齐套计划方案“CPS-01”中不存在实体类型为“om_mftorder”的供应数据源。", error(PLAN, "om_mftorder", 1));

        setUp();
        // Without a code rule, no log number can be made, and the log count stays unchanged.
        data.remove("bos_coderule");
        assertEquals("运算日志编码规则不存在。", error(PLAN, MO));

        setUp();
        // A log for the same plan already sits at status 'D'. The start must refuse with the
        // running-plan message and add no second log.
        data.put("mrp_caculate_log", JSON.parseArray("[{'number': 'CPS-0000', 'createorg': 100001, 'plangram': 200001,"
                + " 'plangramentity': 'mrp_cps_planpro', 'calculatestatus': 'D'}]"));
        assertEquals("[CPS-01]该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", error(PLAN, MO));
        // Only the pre-existing log is in the store.
        assertEquals(1, EntityStore.query("mrp_caculate_log", "id", null, null).size());
    }

    private String error(long planId, String entity) throws InterruptedException {
        return error(planId, entity, 0);
    }

    /** The message of the start's business error; the start leaves newLogs more run logs and no run. */
    private String error(long planId, String entity, int newLogs) throws InterruptedException {
        // Loading happens here rather than in setUp, so each case's edits to data reach the store.
        Launcher.loadData(data);
        int logs = EntityStore.query("mrp_caculate_log", "id", null, null).size();
        String message = assertThrows(KDException.class, () -> new RunCPSServiceImpl().startCPS(planId, entity, WO_001)).getMessage();
        // Waits for the thread pools to go idle before counting, so any work the start queued has
        // finished.
        assertTrue(ThreadPools.awaitIdle(60000L));
        assertEquals(logs + newLogs, EntityStore.query("mrp_caculate_log", "id", null, null).size());
        // No stored log has a step entry, which shows that no step ran.
        assertTrue(EntityStore.query("mrp_caculate_log", "entryentity.entrystepname", null, null).stream()
                .allMatch(r -> r.get("entryentity.entrystepname") == null));
        return message;
    }

    /** What the step after the BOM load sees: each material's requirement rows and the BOM table's size. */
    private void look(IMRPEnvProvider ctx) {
        // An empty RequirementDataTable supplies the column positions, mapping each RequireField
        // name to its index in a cached row array.
        Map<String, Integer> col = new RequirementDataTable(new ArrayList<>()).getColIdx();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (String m : Arrays.asList("6001", "6002", "6003")) {
            List<String> rows = new ArrayList<>();
            // Each cached value is a JSON array of rows for material m. Every value of the sub-map
            // is read, so the rows under all its keys end up in one list.
            for (String json : MRPCacheManager.getInst().getSubDataMap(ctx, "require-" + m).values()) {
                // Qty goes through BigDecimal.stripTrailingZeros, so 10.000 prints as 10. The date
                // is taken as epoch milliseconds and formatted in the default time zone.
                JSON.parseArray(json, Object[].class).forEach(r -> rows.add(r[col.get(RequireField.BILLNUMBER.getName())] + " "
                        + r[col.get(RequireField.BILLENTRYID.getName())] + " "
                        + new BigDecimal(r[col.get(RequireField.QTY.getName())].toString()).stripTrailingZeros().toPlainString() + " "
                        + day.format(((Number) r[col.get(RequireField.DATE.getName())]).longValue()) + " "
                        + r[col.get(RequireField.__ISONWORK__.getName())] + " " + r[col.get(RequireField.__IS_CALC_REQUIRE__.getName())] + " "
                        + r[col.get(RequireField.SUPPLYBILLID.getName())]));
            }
            seen.put("require-" + m, rows);
        }
        // Counts the BOM rows in the run context as they stand when the probe runs.
        seen.put("bom", ctx.bomDatas().size());
    }

    /**
     * startCPS returns the log id and runs the steps on pool threads. Waiting up to 60 s for idle
     * pools lets the finished log be reloaded.
     */
    private static DynamicObject awaitEnd(Long logId) throws InterruptedException {
        assertTrue(ThreadPools.awaitIdle(60000L));
        return BusinessDataServiceHelper.loadSingle(logId, "mrp_caculate_log");
    }
}
