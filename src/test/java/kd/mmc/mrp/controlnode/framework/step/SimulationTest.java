/*
 * Simulates the bill SIM-2 on the simulation example data. The launcher is started either through
 * main or through simulate, after which the test waits for the worker threads and reloads the
 * bill. Checks cover the simulate orders, each entry's delivery and promise dates with stock and
 * in-transit kits, the per-entry BOM trees and the per-material summary. One test instead runs the
 * calculation steps directly with SIM-2 not submitted, and checks that the simulation steps write
 * nothing and that plain plan orders are saved. The other tests change stock, dates or products in
 * the JSON before simulating.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * Simulation of the mrp_simulation bill SIM-2 (600001) on stubs/example/simulation.json (plan date 2026-12-01, no calendar;
 * FG made, lead 2 = 1 SA + 2 C2; SA made, lead 3 = 3 C1; C1 bought, lead 5, stock 12; C2 bought, lead 4, stock 6 and a
 * purchase order of 4 due 12-16; SIM-2's entries FG 5 by 12-20 and FG 3 by 12-28; SIM-OTHER FG 7 by 12-22).
 */
class SimulationTest {

    private static final long BILL = 600001L;
    private static final long C1 = 3002L;
    private static final long C2 = 3003L;
    private static final long SA = 3004L;

    /**
     * Parsed example data for the current test. simulate loads it in its current, possibly changed
     * state.
     */
    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/simulation.json");
    }

    /** The launcher's simulate start on the (changed) data. */
    private DynamicObject simulate() throws Exception {
        // The data is loaded only now, so edits made in the test take effect.
        Launcher.loadData(data);
        DynamicObject runLog = Launcher.createRunLog(data.getJSONObject("run"));
        Launcher.simulate(runLog, String.valueOf(BILL));
        // The simulation runs on pool threads. The test fails if they are still busy after 60
        // seconds.
        assertTrue(ThreadPools.awaitIdle(60000L));
        // The log is reloaded by its key so that the status set by the worker threads is the one
        // read.
        return BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log");
    }

    private static String day(Date date) {
        // A null date stays null, so that an unset date can be told apart in the string.
        return date == null ? null : new SimpleDateFormat("MM-dd").format(date);
    }

    private static String qty(BigDecimal qty) {
        // Strips trailing zeros so that 3.00 and 3 both print as 3.
        return qty.stripTrailingZeros().toPlainString();
    }

    private static DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(BILL, "mrp_simulation");
    }

    /** The bill entries as "delivery promise invqty wayqty". */
    private static List<String> billEntries() {
        List<String> entries = new ArrayList<>();
        bill().getDynamicObjectCollection("entryentity").forEach(e -> entries.add(day(e.getDate("deliverydate")) + " " + day(e.getDate("promisedate"))
                + " " + qty(e.getBigDecimal("invqty")) + " " + qty(e.getBigDecimal("wayqty"))));
        return entries;
    }

    private static void addRow(JSONObject data, String entity, String row) {
        data.getJSONArray(entity).add(JSONObject.parseObject(row));
    }

    @Test
    void theLauncherSimulatesTheBillOrdersTreeSummaryAndDemandLine() throws Exception {
        Launcher.main(new String[] { "stubs/example/simulation.json", "simulate", String.valueOf(BILL) });

        List<String> orders = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("mrp_simulateorder", "material, orderqty, orderdate, availabledate", null)) {
            orders.add(o.getLong("material") + " " + qty(o.getBigDecimal("orderqty")) + " " + day(o.getDate("orderdate")) + ".." + day(o.getDate("availabledate")));
        }
        orders.sort(null);
        // FG: 5 for 12-20 and 3 for 12-28 with lead 2. SA: 5 and 3 with lead 3. C1 needs 3 x 5 =
        // 15 by 12-15, of which stock covers 12, leaving an order of 3, and then 9 by 12-23. C2
        // needs 2 x 5 = 10 by 12-18, covered by stock 6 and the PO of 4, and then 6 by 12-26 with
        // lead 4.
        assertEquals(Arrays.asList("3001 3 12-26..12-28", "3001 5 12-18..12-20", "3002 3 12-10..12-15", "3002 9 12-18..12-23",
                "3003 6 12-22..12-26", "3004 3 12-23..12-26", "3004 5 12-15..12-18"), orders);
        // A simulation saves simulate orders in place of plan orders.
        assertTrue(QueryServiceHelper.query("mrp_planorder", "id", null).isEmpty());

        DynamicObject bill = bill();
        assertEquals("C", bill.getString("simulationstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(600002L, "mrp_simulation").getString("simulationstatus"));
        // Delivery is 12-01 plus the longest lead path FG 2 + SA 3 + C1 5 = 12-11. Stock gives
        // min(12 / 3, 6 / 2) = 3 kits. With C2's order of 4 added, min(12 / 3, (6 + 4) / 2) = 4.
        // Entry 1's demand of 5 uses up all of the stock, so entry 2 gets 0.
        assertEquals(Arrays.asList("12-11 12-20 3 4", "12-11 12-28 0 0"), billEntries());
        // 每个分录一棵树：FG 根下 SA（C1）与 C2
        List<String> tree = new ArrayList<>();
        bill.getDynamicObjectCollection("treeentryentity").forEach(t -> tree.add(t.getInt("d_level") + " " + t.getDynamicObject("d_material").getLong("id")
                + ("0".equals(t.getString("pid")) ? " root " + t.getString("d_billentryid") : "")));
        tree.sort(null);
        assertEquals(Arrays.asList("1 3001 root 600011", "1 3001 root 600012", "2 3003", "2 3003", "2 3004", "2 3004", "3 3002", "3 3002"), tree);

        Map<Long, String> summary = new HashMap<>();
        bill.getDynamicObjectCollection("groupentryentity").forEach(g -> summary.put(g.getLong("g_material"),
                "dependent " + qty(g.getBigDecimal("g_dependentqty")) + " stock " + qty(g.getBigDecimal("g_invqty")) + " plan " + qty(g.getBigDecimal("g_planqty"))));
        // SA: 5 + 3 = 8. C1: 3 x 8 = 24, of which stock is 12 and orders 3 + 9 = 12. C2: 2 x 8 =
        // 16, of which stock is 6 and the order 6.
        assertEquals("dependent 8 stock 0 plan 8", summary.get(SA));
        assertEquals("dependent 24 stock 12 plan 12", summary.get(C1));
        assertEquals("dependent 16 stock 6 plan 6", summary.get(C2));
    }

    @Test
    void withoutSimulationBillIdTheSimulationStepsWriteNothingAndTheOrdersArePlanOrders() throws Exception {
        // With SIM-2 not submitted, the run has no simulation bill to work on, and the steps
        // behave like a normal run.
        data.getJSONArray("mrp_simulation").getJSONObject(0).put("simulationstatus", "A");
        DynamicObject log = ExampleRun.run(data, "MRPGetMaterialData MRPMGetRequirementData MRPMGetSupplymentData MRPMGetBOMData"
                + " MRPMCalcNetDemand MRPMSaveSimulateDatas MRPMSaveSimulateOrderDatas MRPMCalcLongestPath MRPMCalcInventoryQty MRPMSaveProcessDatas");
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList(0, 11, 0, 0, 14), ExampleRun.amounts(log).subList(6, 11)); // both bills' three lines
        assertTrue(QueryServiceHelper.query("mrp_simulationdetail", "id", null).isEmpty());
        assertTrue(QueryServiceHelper.query("mrp_simulateorder", "id", null).isEmpty());
        assertEquals(11, QueryServiceHelper.query("mrp_planorder", "id", null).size());
        DynamicObject bill = bill();
        assertEquals("A", bill.getString("simulationstatus"));
        assertTrue(bill.getDynamicObjectCollection("treeentryentity").isEmpty());
        assertNull(bill.getDynamicObjectCollection("entryentity").get(0).getDate("deliverydate"));
    }

    @Test
    void theDemandLineGetsItsKitsAtMostItsOwnDemand() throws Exception {
        // C1 库存 30 / 3 = 10 套，C2 库存 30 / 2 = 15 套，多于分录 1 的需求 5
        data.getJSONArray("im_inv_realbalance").getJSONObject(0).put("baseqty", 30);
        data.getJSONArray("im_inv_realbalance").getJSONObject(1).put("baseqty", 30);
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), simulate().getString("calculatestatus"));
        // Kits available are min(10, 15) = 10, which is capped at entry 1's demand of 5.
        assertEquals(5, bill().getDynamicObjectCollection("entryentity").get(0).getBigDecimal("invqty").intValue());
    }

    @Test
    void anEntryOfAnotherProductGetsItsOwnTreeAndDates() throws Exception {
        // 分录 2：FG2 3 by 12-28，FG2 自制提前期 1 = 1 x C2
        addRow(data, "bd_material", "{'id': 3005, 'number': 'FG2', 'baseunit': 10}");
        addRow(data, "mpdm_materialplan", "{'id': 3105, 'createorg': 100, 'masterid': 3005, 'materialattr': '10030', 'fixedleadtime': 1, 'status': 'C', 'enable': '1'}");
        addRow(data, "pdm_mftbom", "{'id': 3203, 'createorg': 100, 'materialid': 3005, 'entryentity': [{'entrymaterialid': 3003, 'entryqtynumerator': 1, 'entryqtydenominator': 1}]}");
        data.getJSONArray("mrp_simulation").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1).put("material", 3005);
        simulate();
        // FG2 path: own lead 1 + C2 lead 4 = 5 days after 12-01, giving 12-06.
        assertEquals("12-06 12-28", billEntries().get(1).substring(0, 11));
        List<String> roots = new ArrayList<>();
        bill().getDynamicObjectCollection("treeentryentity").stream().filter(t -> "0".equals(t.getString("pid")))
                .forEach(t -> roots.add(t.getDynamicObject("d_material").getLong("id") + " " + t.getString("d_billentryid")));
        roots.sort(null);
        assertEquals(Arrays.asList("3001 600011", "3005 600012"), roots);
    }

    @Test
    void aDemandLineCoveredByStockIsDeliveredAndPromisedOnThePlanDate() throws Exception {
        // FG stock of 8 equals 5 + 3, so both entries are covered in full and nothing needs
        // ordering.
        addRow(data, "im_inv_realbalance", "{'id': 700203, 'org': 100, 'material': 3001, 'warehouse': 5001, 'baseqty': 8}");
        simulate();
        assertEquals(Arrays.asList("12-01 12-01 5 5", "12-01 12-01 3 3"), billEntries());
        assertTrue(QueryServiceHelper.query("mrp_simulateorder", "id", null).isEmpty());
    }

    @Test
    void aDemandLineDueBeforeItCanBeDeliveredIsPromisedOnTheDeliveryDate() throws Exception {
        // The entry is due 12-05, before its delivery date of 12-11, so it is promised on 12-11.
        data.getJSONArray("mrp_simulation").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("requiredate", "2026-12-05");
        simulate();
        assertEquals("12-11 12-11", billEntries().get(0).substring(0, 11));
    }
}
