/*
 * Checks the net-demand calculation by running the four load steps, MRPMCalcNetDemand and usually
 * a final probe step. setUp resets the database, sets the request context, reads the example and
 * installs keepDetails as the probe. When the probe step runs, keepDetails copies the cached
 * material details and plan orders of materials 2001 and 2002 into the details map. The tests then
 * check quantities and dates in that map. Some tests chain save steps instead and query the saved
 * entities. tearDown removes the system property and the probe hook so that neither carries over
 * to the next test.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.mservice.mrp.MRPRunnerImpl;
import kd.mmc.mrp.controlnode.mservice.mrp.RecordingStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/** The net-demand calculation on the example stubs/example/mrp-calc.json (A made, lead 2 = 2 x B bought, lead 5). */
class MRPCalcNetDemandTest {

    /**
     * These are the four load steps that come before the calculation in every chain built here.
     */
    private static final String LOAD = "MRPGetMaterialData MRPMGetRequirementData MRPMGetSupplymentData MRPMGetBOMData";

    private JSONObject data;
    /**
     * Keys are "2001" and "2002" for the detail rows and "po2001" and "po2002" for the plan
     * orders; the map is filled only when a probe step runs.
     */
    private final Map<String, List<Map<String, Object>>> details = new HashMap<>();

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/mrp-calc.json");
        // The hook is installed before every test; a test may replace it, as the simulation test
        // does.
        RecordingStep.probe = this::keepDetails;
    }

    @AfterEach
    void tearDown() {
        // netsTheSameInThePublishingThread sets this property, so it is cleared after every test.
        System.clearProperty("mrp.calc.byMQ");
        RecordingStep.probe = null;
    }

    private void keepDetails(IMRPEnvProvider ctx) {
        for (String m : new String[] { "2001", "2002" }) {
            // The lists are copied into new ArrayLists so the map keeps what the cache held at
            // probe time.
            details.put(m, new ArrayList<>(MRPCacheManager.getInst().getMaterialDetails(ctx, m)));
            details.put("po" + m, new ArrayList<>(MRPCacheManager.getInst().getPlanOrders(ctx, m)));
        }
    }

    @Test
    void eachLevelNetsItsMaterialsAndPassesTheShortageOfAMadeMaterialToItsBomChildren() throws Exception {
        DynamicObject log = ExampleRun.run(data, LOAD + " MRPMCalcNetDemand probe");

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        // Entry 5 is the fifth step, MRPMCalcNetDemand; its amount of 2 matches the one plan order
        // each for A and B.
        assertEquals(2, ExampleRun.amounts(log).get(5));
        // There is one message per level. A has 1 demand and 1 supply, yields 2 detail rows and
        // passes 1 dependent demand. B has the same inputs and passes none.
        assertEquals(Arrays.asList("剩余计算事件：0, 【输入】需求数量： 1，供应数量：1。【输出】明细数量：2，相关需求数量：1。",
                "剩余计算事件：0, 【输入】需求数量： 1，供应数量：1。【输出】明细数量：2，相关需求数量：0。"), ExampleRun.subSteps(log));
        // A: 10 - stock 3 = 7, available on the due date 12-24, ordered 2 days earlier
        assertPlanOrder(details.get("po2001"), "7", "2026-12-24", "2026-12-22");
        // A's first detail row is its stock, which supplies 3.
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) details.get("2001").get(0).get("supplyqty")));
        // B needs 2 x 7 = 14 on A's order date: 14 - stock 5 = 9, ordered 5 days before 12-22
        Map<String, Object> bStock = details.get("2002").get(0);
        // The dependent demand is 2 x A's planned 7 = 14, dated on A's order date rather than its
        // due date.
        assertEquals(0, new BigDecimal("14").compareTo((BigDecimal) bStock.get("srcdemandqty")));
        assertEquals(date("2026-12-22"), bStock.get("demanddate"));
        assertTrue(((String) bStock.get("reqsourcebillno")).startsWith("700101")); // billid + billentryid of SO-1 line 1
        assertPlanOrder(details.get("po2002"), "9", "2026-12-22", "2026-12-17");
    }

    @Test
    void everyShortageOfAMadeMaterialReachesItsBomChild() throws Exception {
        // P (2001) made, lead 0 = 3 x C (2002) bought, lead 4; SO-1 P 25 due 01-15, SO-2 P 8 due 01-20; stock P 4, C 10
        data.getJSONArray("mpdm_materialplan").getJSONObject(0).put("fixedleadtime", 0);
        data.getJSONArray("mpdm_materialplan").getJSONObject(1).put("fixedleadtime", 4);
        data.getJSONArray("pdm_mftbom").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("entryqtynumerator", 3);
        data.put("sm_salorder", JSONArray.parseArray("[{'id': 700101, 'billno': 'SO-1', 'org': 100, 'billentry': [{'id': 11, 'material': 2001, 'qty': 25, 'date': '2027-01-15'}]},"
                + " {'id': 700102, 'billno': 'SO-2', 'org': 100, 'billentry': [{'id': 21, 'material': 2001, 'qty': 8, 'date': '2027-01-20'}]}]"));
        data.getJSONArray("im_inv_realbalance").getJSONObject(0).put("baseqty", 4);
        data.getJSONArray("im_inv_realbalance").getJSONObject(1).put("baseqty", 10);
        DynamicObject log = ExampleRun.run(data, LOAD + " MRPMCalcNetDemand probe");

        // At the first level, P has two sales lines and one stock row, which gives 3 detail rows
        // and 2 dependent demands for C.
        assertEquals("剩余计算事件：0, 【输入】需求数量： 2，供应数量：1。【输出】明细数量：3，相关需求数量：2。", ExampleRun.subSteps(log).get(0));
        // P: 25 - stock 4 = 21 due 01-15, and SO-2's 8 is fully unmet. With lead time 0, each
        // order date equals its available date.
        assertEquals(Arrays.asList("21 2027-01-15 2027-01-15", "8 2027-01-20 2027-01-20"), orders(details.get("po2001")));
        // C: 3 x 21 = 63 - stock 10 = 53 and 3 x 8 = 24, each ordered 4 days before its need date
        // (01-11 and 01-16).
        assertEquals(Arrays.asList("53 2027-01-15 2027-01-11", "24 2027-01-20 2027-01-16"), orders(details.get("po2002")));
    }

    @Test
    void thePegInfoOfAComponentNamesItsOwnTopDemandLine() throws Exception {
        // SO-1: A 10 due 01-15 (line 11) and A 5 due 01-20 (line 12); A = 2 x B
        data.put("sm_salorder", JSONArray.parseArray("[{'id': 700101, 'billno': 'SO-1', 'org': 100, 'billentry': [{'id': 11, 'material': 2001, 'qty': 10,"
                + " 'date': '2027-01-15'}, {'id': 12, 'material': 2001, 'qty': 5, 'date': '2027-01-20'}]}]"));
        // Plan orders and process data are saved before MRPMCreatePegInfo builds the peg rows from
        // them.
        ExampleRun.run(data, LOAD + " MRPMCalcNetDemand MRPMSavePlanOrderDatas MRPMSaveProcessDatas MRPMCreatePegInfo");

        List<String> tops = new ArrayList<>();
        // Only B's peg rows whose supply is a plan order are selected, so each row traces one of
        // B's plan orders to its top demand.
        for (DynamicObject peg : QueryServiceHelper.query("mrp_peginfodata", "entryentity.topbillno topbillno, entryentity.topbillentryid topbillentryid,"
                + " entryentity.topdemandqty topdemandqty", new QFilter[] { new QFilter("entryentity.material", "=", 2002L),
                        new QFilter("entryentity.supplybillf7", "=", "mrp_planorder") })) {
            tops.add(peg.getString("topbillno") + " " + peg.getLong("topbillentryid") + " " + peg.getBigDecimal("topdemandqty").stripTrailingZeros().toPlainString());
        }
        // The rows are sorted so the check does not depend on the order the query returns.
        tops.sort(null);
        // Each of B's plan orders points to its own SO-1 line with that line's quantity, 10 or 5,
        // not to a single shared top.
        assertEquals(Arrays.asList("SO-1 11 10", "SO-1 12 5"), tops);
    }

    @Test
    void theExampleRunSavesPlanOrdersDetailsAndPegInfoAndClearsWhatIsNoLongerUsed() throws Exception {
        // ExampleRun is not used here, so the run follows whatever step graph the example file's
        // business plan already holds.
        Launcher.loadData(data);
        DynamicObject runLog = Launcher.createRunLog(data.getJSONObject("run"));
        new MRPRunnerImpl().mrpStarter(runLog);
        assertTrue(ThreadPools.awaitIdle(60000L));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log");

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        // The amounts are read from log entries 1, 7, 8, 9 and 10.
        assertEquals(Arrays.asList(1, 2, 4, 4, 1), Arrays.asList(ExampleRun.amounts(log).get(1), ExampleRun.amounts(log).get(7),
                ExampleRun.amounts(log).get(8), ExampleRun.amounts(log).get(9), ExampleRun.amounts(log).get(10)));
        // After the run, neither the plan order with id 900501 nor the material plan with id 2103
        // can be loaded.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(900501L, "mrp_planorder"));
        assertEquals(null, BusinessDataServiceHelper.loadSingle(2103L, "mpdm_materialplan"));
        List<String> orders = new ArrayList<>();
        for (DynamicObject po : QueryServiceHelper.query("mrp_planorder", "billno, billstatus, material, orderqty, orderdate, availabledate, planoperatenum",
                new QFilter[] { new QFilter("planoperatenum", "=", "MRP-LOG-0100") })) {
            assertTrue(po.getString("billno").matches("PO-000[12]"));
            orders.add(po.getString("billstatus") + " " + po.getLong("material") + " "
                    + po.getBigDecimal("orderqty").stripTrailingZeros().toPlainString() + " " + day(po.getDate("orderdate")) + " " + day(po.getDate("availabledate")));
        }
        orders.sort(null);
        // The fields are billstatus, material, qty, orderdate and availabledate. The values match
        // the net figures in the first test: A 7 and B 9.
        assertEquals(Arrays.asList("A 2001 7 2026-12-22 2026-12-24", "A 2002 9 2026-12-17 2026-12-22"), orders);
        // There are 4 detail rows, which matches the 2 + 2 detail counts of the two levels in the
        // first test.
        assertEquals(4, QueryServiceHelper.query("mrp_calcdetail", "entryentity.id", new QFilter[] { new QFilter("caculatelog", "=", "MRP-LOG-0100") }).size());
        DynamicObjectCollection pegs = QueryServiceHelper.query("mrp_peginfodata", "entryentity.topbillno topbillno",
                new QFilter[] { new QFilter("billno", "=", "MRP-LOG-0100") });
        assertEquals(4, pegs.size());
        pegs.forEach(peg -> assertEquals("SO-1", peg.getString("topbillno")));
    }

    @Test
    void netsTheSameInThePublishingThread() throws Exception {
        // With "false" the calculation runs in the publishing thread, and it must give the same
        // plan orders as the default run.
        System.setProperty("mrp.calc.byMQ", "false");
        ExampleRun.run(data, LOAD + " MRPMCalcNetDemand probe");
        assertPlanOrder(details.get("po2001"), "7", "2026-12-24", "2026-12-22");
        assertPlanOrder(details.get("po2002"), "9", "2026-12-22", "2026-12-17");
    }

    @Test
    void leftoverSupplyIsCancelledAndALateOneAdvanced() throws Exception {
        // stock of A 15 against 10: 10 used, the other 5 suggested for cancelling
        data.getJSONArray("im_inv_realbalance").getJSONObject(0).put("baseqty", 15);
        ExampleRun.run(data, LOAD + " MRPMCalcNetDemand probe");
        // Stock of 15 covers the demand of 10, so no plan order is made.
        assertTrue(details.get("po2001").isEmpty());
        // Row 1 is the part of the stock the demand does not use.
        Map<String, Object> left = details.get("2001").get(1);
        assertEquals("建议取消", left.get("adjustsuggest"));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) left.get("adjustqty")));

        // after stock 3, a purchase order of 4 due 12-28 is used and advanced to 12-24; A without plan info: lead time 0, no BOM pass
        setUp();
        // These lines add a purchase-order source: the bill, a field mapping to requirement
        // columns, a data config using that mapping, and a supply entry in the plan program.
        data.put("pm_purorderbill", JSONArray.parseArray("[{'id': 700301, 'billno': 'PUR-1', 'org': 100,"
                + " 'billentry': [{'material': 2001, 'qty': 4, 'deliverydate': '2026-12-28'}]}]"));
        data.getJSONArray("mrp_billfieldtransfer").add(JSONObject.parseObject("{'id': 810003, 'number': 'TR-PO', 'srcbill': 'pm_purorderbill',"
                + " 'entryentity': [{'srcfield': 'billentry.material', 'targetfield': 'entryentity.material'},"
                + " {'srcfield': 'billentry.qty', 'targetfield': 'entryentity.qty'}, {'srcfield': 'billentry.deliverydate', 'targetfield': 'entryentity.date'},"
                + " {'srcfield': 'id', 'targetfield': 'entryentity.billid'}, {'srcfield': 'billno', 'targetfield': 'entryentity.billnumber'}]}"));
        data.getJSONArray("mrp_resource_dataconfig").add(JSONObject.parseObject("{'id': 800003, 'number': 'DS-PO', 'name': '采购订单', 'billfieldtransfer': 810003}"));
        data.getJSONArray("mrp_planprogram").getJSONObject(0).getJSONArray("scentryentity")
                .add(JSONObject.parseObject("{'resourceregisters': 800003, 'entrysupplyres': 'pm_purorderbill', 'entryisscmrpoperat': true}"));
        // Removing the first material plan leaves A without plan info, so A has lead time 0 and
        // its shortage goes to no BOM child.
        data.getJSONArray("mpdm_materialplan").remove(0);
        ExampleRun.run(data, LOAD + " MRPMCalcNetDemand probe");
        Map<String, Object> po = details.get("2001").get(1);
        assertEquals("PUR-1", po.get("supplybillno"));
        assertEquals("建议提前", po.get("adjustsuggest"));
        assertEquals(date("2026-12-24"), po.get("adjustdate"));
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) po.get("adjustqty")));
        // 10 - stock 3 - order 4 = 3 remains, planned for 12-24; with lead time 0 it is also
        // ordered that day.
        assertPlanOrder(details.get("po2001"), "3", "2026-12-24", "2026-12-24");
        // B's first row has no bill number and B gets no plan order, so nothing reached B through
        // the BOM.
        assertTrue(details.get("2002").get(0).get("billno") == null && details.get("po2002").isEmpty());
    }

    @Test
    void aBoughtMaterialWithABomPassesNoDependentRequirement() throws Exception {
        // With materialattr set to "10040", A is still netted to a plan order of 7, but its BOM
        // child B gets nothing.
        data.getJSONArray("mpdm_materialplan").getJSONObject(0).put("materialattr", "10040");
        ExampleRun.run(data, LOAD + " MRPMCalcNetDemand probe");
        assertPlanOrder(details.get("po2001"), "7", "2026-12-24", "2026-12-22");
        assertTrue(details.get("2002").get(0).get("billno") == null && details.get("po2002").isEmpty());
    }

    @Test
    void aReservingPlanSavesTheReserveRelationsAndReleasesItsEarlierRecords() throws Exception {
        data.getJSONArray("mrp_planprogram").getJSONObject(0).put("isreserve", true);
        // The existing reserve record for A, with datasource 'B', is the earlier record the
        // release step should free.
        data.put("msmod_reserverecord", JSONArray.parseArray("[{'id': 1, 'bill_id': 1, 'material': 2001, 'base_qty': 2, 'datasource': 'B'}]"));
        ExampleRun.run(data, LOAD + " MRPReleaseReserveRecord MRPMCalcNetDemand MRPSaveReserveRelationDatas");
        // the earlier MRP record is released; A's and B's stock are reserved for their requirements
        assertEquals(2, QueryServiceHelper.query("msmod_reserverecord", "id", null).size());
        DynamicObject a = QueryServiceHelper.queryOne("msmod_reserverecord", "bill_id, bal_id, base_qty",
                new QFilter[] { new QFilter("material", "=", 2001L) });
        assertEquals(700101L, a.getLong("bill_id"));
        assertEquals(700201L, a.getLong("bal_id"));
        // A's reservation is its full stock of 3, linked to the bill 700101 and the balance
        // 700201.
        assertEquals(0, new BigDecimal("3").compareTo(a.getBigDecimal("base_qty")));
    }

    @Test
    void savingTheDetailsOfASimulationRunMarksItsBillCalculated() throws Exception {
        data.put("mrp_simulation", JSONArray.parseArray("[{'id': 66, 'billno': 'SIM-1', 'simulationstatus': 'A'}]"));
        // The probe runs before MRPMSaveProcessDatas and sets simulationbillid, which is what lets
        // the save step find bill 66.
        RecordingStep.probe = ctx -> ctx.putCustomParams("simulationbillid", "66");
        DynamicObject log = ExampleRun.run(data, LOAD + " MRPMCalcNetDemand probe MRPMSaveProcessDatas");
        // Entry 7 is the save step; it saved 4 detail rows.
        assertEquals(4, ExampleRun.amounts(log).get(7));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(66L, "mrp_simulation").getString("simulationstatus"));
    }

    @Test
    void theRealTimeReportStepCalculatesTheOneMaterialItIsGiven() throws Exception {
        // The property names the one material to calculate and is removed in finally, so a failing
        // run cannot leak it.
        System.setProperty("real_time_rpt_material_id", "2002");
        try {
            ExampleRun.run(data, LOAD + " MRPMCalcNetDemand4RealTimeRpt probe");
        } finally {
            System.clearProperty("real_time_rpt_material_id");
        }
        // A has no detail rows at all, and B gets one row but no plan order.
        assertTrue(details.get("2001").isEmpty() && details.get("po2002").isEmpty());
        assertEquals(1, details.get("2002").size());
    }

    /**
     * Checks that the list holds exactly one plan-order supply with the given quantity and the
     * given available and order dates. BigDecimal compareTo ignores scale, so "7" equals 7.00.
     */
    private static void assertPlanOrder(List<Map<String, Object>> orders, String qty, String available, String ordered) throws Exception {
        assertEquals(1, orders.size());
        assertEquals("mrp_planorder", orders.get(0).get("supplybillf7"));
        assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) orders.get(0).get("supplyqty")));
        assertEquals(date(available), orders.get(0).get("supplydate"));
        assertEquals(date(ordered), orders.get(0).get("orderdate"));
    }

    /** qty, available and order date of each plan order */
    private static List<String> orders(List<Map<String, Object>> orders) {
        List<String> ret = new ArrayList<>();
        // The cached maps hold dates as Long epoch milliseconds, which are turned back into Date
        // to format them.
        orders.forEach(o -> ret.add(((BigDecimal) o.get("supplyqty")).stripTrailingZeros().toPlainString() + " "
                + day(new java.util.Date((Long) o.get("supplydate"))) + " " + day(new java.util.Date((Long) o.get("orderdate")))));
        return ret;
    }

    private static String day(java.util.Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static long date(String day) throws Exception {
        // The result is local midnight in epoch milliseconds, the same form the cached rows use
        // for dates.
        return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime();
    }
}
