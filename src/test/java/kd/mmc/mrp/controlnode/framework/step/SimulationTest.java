package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * Simulation of the mrp_simulation bill 600001 on stubs/example/simulation.json (plan date 2026-12-11, no calendar;
 * FG made, lead 2 = 2 x C1 bought, lead 3; C1 stock 8; the bill's entry FG 10 by 12-20).
 */
class SimulationTest {

    private static final long BILL = 600001L;
    private static final long FG = 3001L;
    private static final long C1 = 3002L;

    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/simulation.json");
    }

    /** What the launcher's simulate start does, on the (changed) data. */
    private DynamicObject simulate() throws Exception {
        Launcher.loadData(data);
        DynamicObject runLog = Launcher.createRunLog(data.getJSONObject("run"));
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
        env.putCustomParams("simulationbillid", String.valueOf(BILL));
        new MRPRunner4Config().run(env);
        assertTrue(ThreadPools.awaitIdle(60000L));
        return BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log");
    }

    private static String day(Date date) {
        return date == null ? null : new SimpleDateFormat("MM-dd").format(date);
    }

    private static String qty(BigDecimal qty) {
        return qty.stripTrailingZeros().toPlainString();
    }

    private static DynamicObject bill() {
        return BusinessDataServiceHelper.loadSingle(BILL, "mrp_simulation");
    }

    /** The bill entry as "delivery promise invqty wayqty". */
    private static String billEntry() {
        DynamicObject e = bill().getDynamicObjectCollection("entryentity").get(0);
        return day(e.getDate("deliverydate")) + " " + day(e.getDate("promisedate")) + " " + qty(e.getBigDecimal("invqty")) + " "
                + qty(e.getBigDecimal("wayqty"));
    }

    private static void addRow(JSONObject data, String entity, String row) {
        data.getJSONArray(entity).add(JSONObject.parseObject(row));
    }

    @Test
    void theLauncherSimulatesTheBillOrdersTreeSummaryAndDemandLine() throws Exception {
        Launcher.main(new String[] { "stubs/example/simulation.json", "simulate", String.valueOf(BILL) });

        Map<Long, String> orders = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("mrp_simulateorder", "material, orderqty, orderdate, availabledate", null)) {
            orders.put(o.getLong("material"), qty(o.getBigDecimal("orderqty")) + " " + day(o.getDate("orderdate")) + ".." + day(o.getDate("availabledate")));
        }
        assertEquals("10 12-18..12-20", orders.get(FG));
        assertEquals("12 12-15..12-18", orders.get(C1));
        assertEquals(2, orders.size());
        assertTrue(QueryServiceHelper.query("mrp_planorder", "id", null).isEmpty());

        DynamicObject bill = bill();
        assertEquals("C", bill.getString("simulationstatus"));
        Map<Long, DynamicObject> tree = new HashMap<>();
        bill.getDynamicObjectCollection("treeentryentity").forEach(t -> tree.put(t.getDynamicObject("d_material").getLong("id"), t));
        DynamicObject fg = tree.get(FG);
        DynamicObject c1 = tree.get(C1);
        assertEquals("1 true 12-18..12-20 12-20", fg.getInt("d_level") + " " + fg.getBoolean("d_longestpath") + " "
                + day(fg.getDate("d_begindate")) + ".." + day(fg.getDate("d_finishdate")) + " " + day(fg.getDate("d_promisedate")));
        assertEquals("2 true 12-15..12-18", c1.getInt("d_level") + " " + c1.getBoolean("d_longestpath") + " "
                + day(c1.getDate("d_begindate")) + ".." + day(c1.getDate("d_finishdate")));
        assertEquals(fg.getString("id"), c1.getString("pid"));
        assertEquals("0", fg.getString("pid"));
        // 供给类型的数量列：新建计划订单、库存
        Map<String, String> qtyKeys = new HashMap<>();
        bill.getDynamicObjectCollection("fieldentry").forEach(f -> qtyKeys.put(f.getString("fieldentity"), f.getString("fieldkey")));
        assertEquals("12 8", qty(c1.getBigDecimal(qtyKeys.get("mrp_simulateorder"))) + " " + qty(c1.getBigDecimal(qtyKeys.get("im_inv_realbalance"))));

        Map<Long, String> summary = new HashMap<>();
        bill.getDynamicObjectCollection("groupentryentity").forEach(g -> summary.put(g.getLong("g_material"),
                "demand " + qty(g.getBigDecimal("g_demandqty")) + " dependent " + qty(g.getBigDecimal("g_dependentqty")) + " stock "
                        + qty(g.getBigDecimal("g_invqty")) + " plan " + qty(g.getBigDecimal("g_planqty"))));
        assertEquals("demand 10 dependent 0 stock 0 plan 10", summary.get(FG));
        assertEquals("demand 0 dependent 20 stock 8 plan 12", summary.get(C1));

        assertEquals("12-16 12-20 4 4", billEntry());
    }

    @Test
    void withoutSimulationBillIdTheSimulationStepsWriteNothingAndTheOrdersArePlanOrders() throws Exception {
        data.getJSONArray("mrp_simulation").getJSONObject(0).put("simulationstatus", "A");
        DynamicObject log = ExampleRun.run(data, "MRPGetMaterialData MRPMGetRequirementData MRPMGetSupplymentData MRPMGetBOMData"
                + " MRPMCalcNetDemand MRPMSaveSimulateDatas MRPMSaveSimulateOrderDatas MRPMCalcLongestPath MRPMCalcInventoryQty MRPMSaveProcessDatas");
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList(0, 2, 0, 0, 3), ExampleRun.amounts(log).subList(6, 11));
        assertTrue(QueryServiceHelper.query("mrp_simulationdetail", "id", null).isEmpty());
        assertTrue(QueryServiceHelper.query("mrp_simulateorder", "id", null).isEmpty());
        assertEquals(2, QueryServiceHelper.query("mrp_planorder", "id", null).size());
        DynamicObject bill = bill();
        assertEquals("A", bill.getString("simulationstatus"));
        assertTrue(bill.getDynamicObjectCollection("treeentryentity").isEmpty());
        assertNull(bill.getDynamicObjectCollection("entryentity").get(0).getDate("deliverydate"));
    }

    @Test
    void theDemandLineGetsTheFewestKitsOfItsChildrenAtMostItsOwnDemand() throws Exception {
        // 子项 C1 库存 8 / 2 = 4 套，C2 库存 3 / 1 = 3 套 -> 3 套
        addRow(data, "bd_material", "{'id': 3003, 'number': 'C2', 'baseunit': 10}");
        addRow(data, "mpdm_materialplan", "{'id': 3103, 'createorg': 100, 'masterid': 3003, 'materialattr': '10040', 'fixedleadtime': 1, 'status': 'C', 'enable': '1'}");
        data.getJSONArray("pdm_mftbom").getJSONObject(0).getJSONArray("entryentity")
                .add(JSONObject.parseObject("{'entrymaterialid': 3003, 'entryqtynumerator': 1, 'entryqtydenominator': 1}"));
        addRow(data, "im_inv_realbalance", "{'id': 700202, 'org': 100, 'material': 3003, 'warehouse': 5001, 'baseqty': 3}");
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), simulate().getString("calculatestatus"));
        assertEquals("12-16 12-20 3 3", billEntry());

        // C1 库存 30 / 2 = 15 套，多于需求 10
        setUp();
        data.getJSONArray("im_inv_realbalance").getJSONObject(0).put("baseqty", 30);
        simulate();
        assertEquals(10, bill().getDynamicObjectCollection("entryentity").get(0).getBigDecimal("invqty").intValue());
    }

    @Test
    void aDemandLineCoveredByStockIsDeliveredAndPromisedOnThePlanDate() throws Exception {
        addRow(data, "im_inv_realbalance", "{'id': 700202, 'org': 100, 'material': 3001, 'warehouse': 5001, 'baseqty': 10}");
        simulate();
        assertEquals("12-11 12-11 10 10", billEntry());
        assertTrue(QueryServiceHelper.query("mrp_simulateorder", "id", null).isEmpty());
    }

    @Test
    void aDemandLineDueBeforeItCanBeDeliveredIsPromisedOnTheDeliveryDate() throws Exception {
        data.getJSONArray("mrp_simulation").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("requiredate", "2026-12-12");
        simulate();
        DynamicObject e = bill().getDynamicObjectCollection("entryentity").get(0);
        assertEquals("12-16 12-16", day(e.getDate("deliverydate")) + " " + day(e.getDate("promisedate")));
    }
}
