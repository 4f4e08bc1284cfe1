/*
 * Checks the load steps of an MRP run on the mrp-run example, chained by ExampleRun and usually
 * followed by a probe step. The probe's look method reads the run's environment and cache after
 * loading and stores what it finds in the seen map. The tests compare that map, and the per-entry
 * amounts of the log, with the example's figures. setUp resets the database and the request
 * context, rereads the data and clears any probe hook. Tests that need a second scenario call
 * setUp again partway through.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.mmc.mrp.controlnode.mservice.mrp.RecordingStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

/** The load steps of an MRP run, on the example's data (stubs/example/mrp-run.json), started by MRPRunnerImpl.mrpStarter. */
class MRPLoadStepsTest {

    /**
     * There are nine steps, whose log entries are 1 to 9.
     */
    private static final String LOAD_STEPS = "MRPGetMaterialData MRPMPrepareMaterialExData MRPMGetRequirementData MRPMGetSupplymentData"
            + " MRPGetRequireConfigList MRPMGetBOMData MRPMOrgRelationData MRPMCalculateDateRange MRPGetReserveRecordData";

    private JSONObject data;
    /**
     * The map is filled by the probe hook, either look or a lambda in the test.
     */
    private final Map<String, Object> seen = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/mrp-run.json");
        // The hook is a static field, so a hook left by an earlier test would otherwise run again
        // here.
        RecordingStep.probe = null;
    }

    @Test
    void theLoadStepsFillTheRunsTablesAndCacheAndLogWhatTheyLoaded() throws Exception {
        RecordingStep.probe = this::look;
        DynamicObject log = run(LOAD_STEPS + " probe");

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        // This is one amount per load step, in chain order, read from entries 1 to 9.
        assertEquals(Arrays.asList(4, 4, 2, 2, 1, 4, 0, 1, 0), amounts(log).subList(1, 10));
        // Entry 3 is MRPMGetRequirementData, which reports each demand source with its row count.
        assertEquals("销售订单(DS-SO): 2", step(log, 3).getString("entrydetailmsg"));
        assertEquals("[\"950001-100001\"]", seen.get("configs"));
        // These are the low-level code levels: 1001 on top, then 1002 and 1004, then 1003.
        assertEquals(Arrays.asList(set("1001"), set("1002", "1004"), set("1003")), seen.get("llc"));
        // the rows of M1's sales order lines, cached for the calculation side
        List<Object[]> require = rows(seen.get("require-1001"));
        assertEquals(2, require.size());
        // Cached rows are plain arrays in table column order, so the column position comes from a
        // fresh RequirementDataTable.
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(require.get(0)[index(RequireField.QTY.getName())].toString())));
        assertEquals(date("2026-12-20"), require.get(0)[index(RequireField.DATE.getName())]);
        assertEquals(3, seen.get("count-1001")); // 2 requirements and 1 stock row
        List<Object[]> stock = rows(seen.get("supply-1001"));
        assertEquals(1, stock.size());
        // The supply columns come from the run's own supply table, because the cached stock rows
        // follow its order.
        Map<String, Integer> supplyCols = (Map<String, Integer>) seen.get("supplyCols");
        assertEquals(Boolean.TRUE, stock.get(0)[supplyCols.get(SupplyField.ISSTORAGEDATA.getName())]);
        assertEquals(4, ((Number) stock.get(0)[supplyCols.get(SupplyField.ORIGINQTY.getName())]).intValue());
        // restored, the JSON values (Integer 10) are the columns' types again
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) seen.get("restoredQty")));
        assertEquals(date("2026-12-20"), seen.get("restoredDate"));
        // rest days 19-20 Dec: one working day back from the 21st is the 18th, and the 18th is the nearest before the 20th
        assertEquals(date("2026-12-18"), seen.get("back1"));
        assertEquals(date("2026-12-18"), seen.get("nearest"));
    }

    @Test
    void aMappingToAnotherTargetAddsAColumnToTheRequirementTable() throws Exception {
        // This loads a mapping that sends the sales line quantity to entryentity.allocsrc,
        // together with a data config that uses it.
        Launcher.loadData(JSONObject.parseObject("{'mrp_billfieldtransfer': [{'id': 810003, 'number': 'TR-X', 'srcbill': 'sm_salorder',"
                + " 'entryentity': [{'srcfield': 'billentry.material', 'targetfield': 'entryentity.material'},"
                + " {'srcfield': 'billentry.qty', 'targetfield': 'entryentity.allocsrc'}]}],"
                + " 'mrp_resource_dataconfig': [{'id': 800003, 'number': 'DS-X', 'name': 'X', 'billfieldtransfer': 810003}]}"));
        // Registering the new config as a demand source of the plan program makes the requirement
        // step read it.
        data.getJSONArray("mrp_planprogram").getJSONObject(0).getJSONArray("entryentity")
                .add(JSONObject.parseObject("{'resourceregister': 800003, 'entrydemandsrc': 'sm_salorder', 'entryismrpoperat': true}"));
        RecordingStep.probe = ctx -> seen.put("cols", ctx.requireDatas().getColIdx().keySet());
        run("MRPMGetRequirementData probe");
        // The new column appears under its upper-case target name.
        assertTrue(((Set<?>) seen.get("cols")).contains("ENTRYENTITY.ALLOCSRC"));
    }

    @Test
    void withoutARowForTheConfiguredCodeItsBomIsNotLoadedAndABomLoopStopsTheRun() throws Exception {
        // The second sales line loses its configured code, so no config row exists for it.
        data.getJSONArray("sm_salorder").getJSONObject(0).getJSONArray("billentry").getJSONObject(1).remove("configuredcode");
        RecordingStep.probe = this::look;
        DynamicObject log = run(LOAD_STEPS + " probe");
        // With no config loaded (entry 5 is 0), the BOM step loads 3 BOMs instead of 4, and 1004
        // drops out of the levels.
        assertEquals(Arrays.asList(0, 3), Arrays.asList(amounts(log).get(5), amounts(log).get(6)));
        assertEquals(Arrays.asList(set("1001"), set("1002"), set("1003")), seen.get("llc"));

        setUp();
        // The new BOM makes 1003 contain 1001, which closes a loop, because 1001 is already above
        // 1003.
        data.getJSONArray("pdm_mftbom").add(JSONObject.parseObject("{'id': 900004, 'number': 'B4', 'createorg': 100001,"
                + " 'materialid': 1003, 'entryentity': [{'entrymaterialid': 1001, 'entryqtynumerator': 1, 'entryqtydenominator': 1}]}"));
        log = run("MRPMGetBOMData");
        assertEquals(MRPExecuteStatus.ERROR_STOP.getValue(), log.getString("calculatestatus"));
        assertTrue(step(log, 2).getString("entrydetailmsg").contains("BOM结构存在循环嵌套"));
    }

    @Test
    void configsSkipASourceWithoutTheCodeFieldAndKeepOnlySelectedMaterials() throws Exception {
        // select-material run of M2: the sales order lines are all M1's
        RecordingStep.probe = ctx -> {
            // The probe runs first, so these selection keys are in the cache when the config step
            // runs.
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectMaterialSizeKey(ctx.getMRPContextId()), "1");
            MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()), "[\"1002\"]");
        };
        // Only 1002 is selected while all sales lines are for 1001, so the config step (entry 2)
        // keeps none.
        assertEquals(0, (int) amounts(run("probe MRPGetRequireConfigList")).get(2));

        setUp();
        JSONArray mapping = data.getJSONArray("mrp_billfieldtransfer").getJSONObject(0).getJSONArray("entryentity");
        // Removing the mapping to entryentity.configuredcode leaves the source without a code
        // column, so the config step skips it.
        mapping.removeIf(m -> "entryentity.configuredcode".equals(((JSONObject) m).getString("targetfield")));
        assertEquals(0, (int) amounts(run("MRPGetRequireConfigList")).get(1));
    }

    @Test
    void aReservingPlanCachesTheReserveRecordsOfItsMaterials() throws Exception {
        data.getJSONArray("mrp_planprogram").getJSONObject(0).put("isreserve", true);
        data.put("msmod_reserverecord", JSONArray.parseArray("[{'id': 1, 'bill_id': 700101, 'material': 1001, 'base_qty': 3}]"));
        RecordingStep.probe = ctx -> seen.put("reserve", MRPCacheManager.getInst().getSubDataMap(ctx, "reserve_record")
                .get(MRPRuntimeConsts.getReserveRecordSplitKey(ctx.getMRPContextId(), "1001")));
        DynamicObject log = run("MRPGetMaterialData MRPGetReserveRecordData probe");
        assertEquals(1, (int) amounts(log).get(2));
        // Position 6 of the first cached row holds the reserved base quantity of 3.
        assertEquals(3, ((Number) JSON.parseArray((String) seen.get("reserve"), Object[].class).get(0)[6]).intValue());
    }

    /** What a step after the load steps sees in the run's environment and cache. */
    private void look(IMRPEnvProvider ctx) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        String id = ctx.getMRPContextId();
        // The config list is stored under a data key built from null ids and an empty suffix.
        seen.put("configs", cache.getSubDataMap(ctx, MRPRuntimeConsts.getRequireConfigKey(id)).get(MRPRuntimeConsts.getDataKey(null, null, "")));
        seen.put("llc", new ArrayList<>(ctx.bomDatas().getLLC()));
        seen.put("require-1001", cache.getSubDataMap(ctx, "require-1001").get(MRPRuntimeConsts.getDataKey("800001", "sm_salorder", "")));
        seen.put("supply-1001", cache.getSubDataMap(ctx, "supply-1001").get(MRPRuntimeConsts.getDataKey("800002", "im_inv_realbalance", "")));
        seen.put("count-1001", MRPCacheManager.getDStore(id).mapGetAll(MRPRuntimeConsts.getSummarizeKey(id)).get("1001"));
        seen.put("supplyCols", ctx.supplyDatas().getColIdx());
        // Restoring is tried only when rows were cached, since rows() needs a string.
        if (seen.get("require-1001") != null) {
            RequirementDataTable table = ctx.requireDatas();
            // The cached rows are written back into the requirement table, so row 0 should carry
            // the column types again.
            ctx.restoreTableDatas("800001", "sm_salorder", "1001", rows(seen.get("require-1001")), true);
            seen.put("restoredQty", table.getValue(RequireField.QTY.getName(), 0));
            seen.put("restoredDate", table.getValue(RequireField.DATE.getName(), 0));
        }
        try {
            // This goes one working day back from 12-21.
            seen.put("back1", ctx.dateManager().get("100001", "0").getDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-21"), true, 1).getTimeInMillis());
            // This is the nearest working day on or before 12-20.
            seen.put("nearest", ctx.dateManager().get("0", "100001").getDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-20"), true).getTimeInMillis());
        } catch (Exception e) {
            // The probe signature cannot throw the checked ParseException, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private DynamicObject run(String steps) throws Exception {
        return ExampleRun.run(data, steps);
    }

    private static DynamicObject step(DynamicObject log, int idx) {
        return ExampleRun.step(log, idx);
    }

    private static List<Integer> amounts(DynamicObject log) {
        return ExampleRun.amounts(log);
    }

    private static List<Object[]> rows(Object json) {
        return JSON.parseArray((String) json, Object[].class);
    }

    private static int index(String col) {
        // An empty table is built only to read its column name-to-position map.
        return new RequirementDataTable(new ArrayList<>()).getColIdx().get(col);
    }

    private static long date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime();
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
