/*
 * Runs the allocation steps of the MRP calculation through ExampleRun and
 * MRPRunnerImpl.pomStarter, editing the stub JSON before each run to set up a case. Results are
 * read back from the allocation plan table. The checks cover the status of the three plans that
 * exist before the run, and the request and planned base quantities of the new ones. Cases cover
 * allocating stock by date, allocation switched off or without supply, rounding to a minimum pack
 * within one store or across stores, and saving in the base unit without inventory info.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.controlnode.mservice.mrp.MRPRunnerImpl;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/** Allocation plans through MRPRunnerImpl.pomStarter on stubs/example/allocation.json (stock 40 at O1/W1; O2 demands R1 30, R2 20, R3 10). */
class AllocationTest {

    /**
     * The step chain given to each run: material, requirement, supply and BOM loading, then
     * clearing old plans, netting demand, and saving process data and details.
     */
    private static final String STEPS = "MRPGetMaterialData MRPMGetRequirementData MRPMGetSupplymentData MRPMGetBOMData"
            + " allocat.MRPMAllocClearAllocationPlan allocat.MRPMAllocCalcNetDemand allocat.MRPMAllocSaveProcessDatas allocat.MRPMAllocSaveDetails";

    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        // Every test starts with an empty database, user 1001 and a fresh copy of the stub data,
        // which the tests edit before running.
        data = Launcher.readData("stubs/example/allocation.json");
    }

    @AfterEach
    void tearDown() {
        // Clears mrp.calc.byMQ after each test, so a value set during a run does not reach the
        // next test.
        System.clearProperty("mrp.calc.byMQ");
    }

    private DynamicObject run() throws Exception {
        return ExampleRun.run(data, STEPS, runLog -> new MRPRunnerImpl().pomStarter(runLog));
    }

    /** New plans in save order as "request/plan" (base qty). */
    private static List<String> newPlans() {
        List<String> plans = new ArrayList<>();
        // Plans 900601 to 900603 exist before the run, so they are excluded. Trailing zeros are
        // stripped, so 10.000 is shown as 10.
        for (DynamicObject p : QueryServiceHelper.query("pom_allocationplan", "requestbaseqty, mplanbaseqty",
                new QFilter[] { new QFilter("id", "not in", new Long[] { 900601L, 900602L, 900603L }) })) {
            plans.add(p.getBigDecimal("requestbaseqty").stripTrailingZeros().toPlainString() + "/"
                    + p.getBigDecimal("mplanbaseqty").stripTrailingZeros().toPlainString());
        }
        return plans;
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pom_allocationplan").getString("status");
    }

    @Test
    void closesOpenPlansWithoutTransferAndAllocatesStockEarliestFirstOwnStockDemandsBeforeThem() throws Exception {
        DynamicObject log = run();
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        // Plan 900601 is moved to status D, while 900602 and 900603 keep A.
        assertEquals("D", status(900601L));
        assertEquals("A", status(900602L));
        assertEquals("A", status(900603L));
        // Stock of 40 covers the first two new plans in full and 10 of the 30 requested: 10 + 20 +
        // 10 = 40.
        assertEquals(Arrays.asList("10/10", "20/20", "30/10"), newPlans());
        List<Integer> amounts = ExampleRun.amounts(log);
        assertEquals(Arrays.asList(1, 0, 3, 6), amounts.subList(5, 9));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("pom_allocationplan", "id",
                new QFilter[] { new QFilter("billno", "=", "AP-0001") }).get("id"), "pom_allocationplan");
        // The first plan moves stock from org 101, warehouse 5001, into org 102, warehouse 6002.
        assertEquals(101L, plan.getLong("outstockorg_id"));
        assertEquals(5001L, plan.getLong("outwarehouse"));
        assertEquals(102L, plan.getLong("instockorg_id"));
        assertEquals(6002L, plan.getLong("inwarehouse"));
        assertEquals("bos_org", plan.getString("supplymode"));
    }

    @Test
    void noPlansWhenAllocationIsOffOrTheOrgDoesNotAllocateOrThereIsNoSupply() throws Exception {
        data.getJSONArray("mrp_planprogram").getJSONObject(0).put("isalloc", false);
        assertEquals(0, ExampleRun.amounts(run()).get(7));
        assertTrue(newPlans().isEmpty());

        // Each case calls setUp again to reset the database and reload unedited stubs.
        setUp();
        data.getJSONArray("fmm_defaultorg").getJSONObject(0).put("allocplan", false);
        run();
        assertTrue(newPlans().isEmpty());

        setUp();
        // Without balances there is no supply; the run still finishes but saves no plan.
        data.remove("im_inv_realbalance");
        DynamicObject log = run();
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertTrue(newPlans().isEmpty());
    }

    @Test
    void minPackRoundsTheAllocationUpWhileTheStoreHasStock() throws Exception {
        // one demand of 12, 20 free at O1/W1 in two stock rows (12 used, 8 untouched), min pack 5: 12 rounded up to 15.
        // (With one row of 20 the partly used row is occupied and not counted as free: 12 of the store, rounded down to 10.)
        data.getJSONArray("pom_mftstock").getJSONObject(0).getJSONArray("stockentry").remove(2);
        // Removing index 2 before index 1 keeps index 1 pointing at the same line.
        data.getJSONArray("pom_mftstock").getJSONObject(0).getJSONArray("stockentry").remove(1);
        data.getJSONArray("pom_mftstock").getJSONObject(0).getJSONArray("stockentry").getJSONObject(0).put("qty", 12);
        // The first balance row gives 12 at W1 and the added row gives 8 more, making 20 in two
        // rows.
        data.getJSONArray("im_inv_realbalance").getJSONObject(0).put("baseqty", 12);
        data.getJSONArray("im_inv_realbalance").add(JSONObject.parseObject("{'id': 700502, 'org': 101, 'material': 2001, 'warehouse': 5001, 'baseqty': 8}"));
        data.getJSONArray("bd_materialinventoryinfo").getJSONObject(0).put("minpackqty", 5);
        data.getJSONArray("mrp_planprogram").getJSONObject(0).put("isminpack", true);
        run();
        assertEquals(Arrays.asList("12/15"), newPlans());
    }

    @Test
    void withoutInventoryInfoThePlansAreSavedInTheBaseUnit() throws Exception {
        data.remove("bd_materialinventoryinfo");
        DynamicObject log = run();
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("10/10", "20/20", "30/10"), newPlans());
        DynamicObject plan = QueryServiceHelper.queryOne("pom_allocationplan", "stockunitid, mplanqty",
                new QFilter[] { new QFilter("billno", "=", "AP-0001") });
        assertEquals(10L, plan.getLong("stockunitid"));
        // compareTo ignores scale, so 10.00 and 10 compare as equal.
        assertEquals(0, BigDecimal.TEN.compareTo(plan.getBigDecimal("mplanqty")));
    }

    /** One demand of 3 at O2, min pack 5; stock 3 in W5009 (no store of O2's), 20 in W5002 (priority 2) and 20 in W5001 (priority 1). */
    private void minPackFromAnotherStore() {
        JSONArray lines = data.getJSONArray("pom_mftstock").getJSONObject(0).getJSONArray("stockentry");
        lines.remove(2);
        lines.remove(1);
        lines.getJSONObject(0).put("qty", 3);
        // The first balance moves to warehouse 5009 with 3, and two rows of 20 are added in 5002
        // and 5001.
        data.getJSONArray("im_inv_realbalance").getJSONObject(0).put("warehouse", 5009);
        data.getJSONArray("im_inv_realbalance").getJSONObject(0).put("baseqty", 3);
        data.getJSONArray("im_inv_realbalance").add(JSONObject.parseObject("{'id': 700502, 'org': 101, 'material': 2001, 'warehouse': 5002, 'baseqty': 20}"));
        data.getJSONArray("im_inv_realbalance").add(JSONObject.parseObject("{'id': 700503, 'org': 101, 'material': 2001, 'warehouse': 5001, 'baseqty': 20}"));
        // Org 102 may draw from 101's warehouse 5002 at priority 2, behind 5001 at priority 1.
        data.getJSONArray("mrp_planprogram").getJSONObject(0).getJSONArray("orgentryentity").add(JSONObject.parseObject(
                "{'requireorg': 102, 'supplyorg': 101, 'entrydemandorg': 102, 'warehouse': 5002, 'invpriority': 2}"));
        data.getJSONArray("bd_materialinventoryinfo").getJSONObject(0).put("minpackqty", 5);
        data.getJSONArray("mrp_planprogram").getJSONObject(0).put("isminpack", true);
    }

    @Test
    void minPackTakesAPackFromTheMostPreferredStoreOrDropsTheDemandWithoutOne() throws Exception {
        minPackFromAnotherStore();
        run();
        // A demand of 3 becomes a pack of 5, drawn from 5001 rather than from 5002 or from the 3
        // in 5009.
        assertEquals(Arrays.asList("3/5"), newPlans());
        assertEquals(5001L, QueryServiceHelper.queryOne("pom_allocationplan", "outwarehouse",
                new QFilter[] { new QFilter("billno", "=", "AP-0001") }).getLong("outwarehouse"));

        // no store of O2 below priority 99: nothing to round to
        setUp();
        minPackFromAnotherStore();
        data.getJSONArray("mrp_planprogram").getJSONObject(0).getJSONArray("orgentryentity").forEach(r -> ((JSONObject) r).put("invpriority", 99));
        DynamicObject log = run();
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        // The demand is dropped, yet the run still finishes.
        assertTrue(newPlans().isEmpty());
    }
}
