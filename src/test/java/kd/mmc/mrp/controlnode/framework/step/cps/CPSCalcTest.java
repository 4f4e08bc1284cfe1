/*
 * Runs the full-kit calculation end to end and checks its saved rows. `setUp` gives each test a
 * reset store and the parsed example data. A test edits `data` (stock, plan flags, extra orders,
 * BOMs), then `run` loads it, starts the calculation for the chosen work order entries and waits
 * for the thread pool to go idle. `details`, `shortages` and `results` then query the saved
 * entities and turn each row into a short sorted string, using `name` and `qty`, so assertions
 * compare plain lists. All edits to `data` must come before `run`, because `run` is what copies
 * them into the store.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.orm.impl.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.mservice.mrp.RunCPSServiceImpl;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * The full-kit calculation (CalcNetDemand, CalcShortage, CalcCPSResultReport) through RunCPSServiceImpl.startCPS on
 * stubs/example/cps.json: WO-001 FG 10 with the material list C1 20, C2 10; stock C1 12, C2 20.
 */
class CPSCalcTest {

    /**
     * Plan id given as the first argument to `startCPS` in every run.
     */
    private static final long PLAN = 200001L;
    /**
     * A {bill id, entry id} pair; `WO-002` is later passed as {700102, 12}, matching its order id
     * and its `treeentryentity` id.
     */
    private static final Long[] WO_001 = { 700101L, 11L };

    /**
     * Parsed example data for the current test, edited in place before `run` loads it.
     */
    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        // The store and request context are rebuilt here, so a test can call `setUp` again to
        // start a second, independent run.
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/cps.json");
    }

    @Test
    void theExampleKitsSixOfTen() throws Exception {
        // C1 allows 12 / 2 = 6 kits and C2 allows 20, so 6 of 10 are kitted. C1 gives all 12 and
        // C2 only 6; the 4 missing FG still need C1 20 - 12 = 8.
        DynamicObject log = run(WO_001);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("C1 <- stock 12", "C2 <- stock 6", "FG <- WO-001 6"), details());
        assertEquals(Arrays.asList("C1 8", "FG 4"), shortages());
        assertEquals(Arrays.asList("WO-001 FG 10 6 D"), results());
    }

    @Test
    void withoutLetOffTheShortagesComeFromTheKitStepWithTheSameRows() throws Exception {
        // Only the let-off flag of the first plan row changes; the expected rows match the first
        // test exactly.
        data.getJSONArray("mrp_cps_planpro").getJSONObject(0).put("islet", false);
        DynamicObject log = run(WO_001);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        assertEquals(Arrays.asList("C1 <- stock 12", "C2 <- stock 6", "FG <- WO-001 6"), details());
        assertEquals(Arrays.asList("C1 8", "FG 4"), shortages());
        assertEquals(Arrays.asList("WO-001 FG 10 6 D"), results());
    }

    @Test
    void enoughStockKitsTheWholeOrder() throws Exception {
        // Material 6002 is C1; with 20 in stock it covers all 10, and C2 gives 10 of its 20, so
        // the status is A.
        stock(6002).put("baseqty", 20);
        run(WO_001);

        assertEquals(Arrays.asList("C1 <- stock 20", "C2 <- stock 10", "FG <- WO-001 10"), details());
        assertEquals(Collections.emptyList(), shortages());
        assertEquals(Arrays.asList("WO-001 FG 10 10 A"), results());
    }

    @Test
    void noStockOfOneComponentKitsNothing() throws Exception {
        // `stock` returns the very object held in the array, so this removes C1's row; nothing can
        // be kitted and the status is C.
        data.getJSONArray("im_inv_realbalance").remove(stock(6002));
        run(WO_001);

        assertEquals(Collections.emptyList(), details());
        assertEquals(Arrays.asList("C1 20", "FG 10"), shortages());
        assertEquals(Arrays.asList("WO-001 FG 10 0 C"), results());
    }

    @Test
    void aPurchaseOrderCoversTheRestAndSetsTheKitDate() throws Exception {
        // A purchase order of C1 8, delivering on 2026-12-14, covers 20 - 12 = 8.
        data.put("pm_purorderbill", JSON.parseArray("[{'id': 700401, 'billno': 'PO-001', 'org': 100001,"
                + " 'billentry': [{'id': 41, 'material': 6002, 'qty': 8, 'deliverydate': '2026-12-14'}]}]"));
        run(WO_001);

        assertEquals(Arrays.asList("C1 <- PO-001 8", "C1 <- stock 12", "C2 <- stock 10", "FG <- WO-001 10"), details());
        assertEquals(Collections.emptyList(), shortages());
        assertEquals(Arrays.asList("WO-001 FG 10 10 B 2026-12-14"), results(true));
    }

    @Test
    void aWorkOrderOfAComponentCoversTheRestAsAnOrderOnTheWay() throws Exception {
        // An order that makes C1 8, ending 2026-12-14, acts as C1 supply still to come.
        data.getJSONArray("pom_mftorder").add(JSON.parseObject("{'id': 700103, 'billno': 'WO-C1', 'org': 100001, 'treeentryentity':"
                + " [{'id': 13, 'material': 6002, 'qty': 8, 'planbegintime': '2026-12-12', 'planendtime': '2026-12-14'}]}"));
        run(WO_001);

        assertEquals(Arrays.asList("C1 <- WO-C1 8", "C1 <- stock 12", "C2 <- stock 10", "FG <- WO-001 10"), details());
        assertEquals(Collections.emptyList(), shortages());
        // kitted with a supply still open (B), on the order's date
        assertEquals(Arrays.asList("WO-001 FG 10 10 B 2026-12-14"), results(true));
    }

    @Test
    void ofTwoOrdersCompetingForAComponentTheEarlierIsServedFirst() throws Exception {
        // WO-002 (FG 5, C1 10) comes after WO-001 in the data but starts a day earlier
        data.getJSONArray("pom_mftorder").add(JSON.parseObject("{'id': 700102, 'billno': 'WO-002', 'org': 100001, 'treeentryentity':"
                + " [{'id': 12, 'material': 6001, 'qty': 5, 'planbegintime': '2026-12-14', 'planendtime': '2026-12-17'}]}"));
        // WO-002's material list needs C1 10 for its FG 5.
        data.getJSONArray("pom_mftstock").add(JSON.parseObject("{'id': 700302, 'billno': 'WO-002', 'org': 100001, 'orderentryid': 12,"
                + " 'material': 6001, 'stockentry': [{'id': 33, 'materialid': 6002, 'qty': 10, 'date': '2026-12-14'}]}"));
        // Both work order entries are chosen in one run.
        run(WO_001, new Long[] { 700102L, 12L });

        // WO-002 starts earlier, so it takes C1 10 of the 12 and kits 5. The C1 2 left kit one FG
        // of WO-001, so 20 - 2 = 18 of C1 and 9 FG are short.
        assertEquals(Arrays.asList("WO-001 FG 10 1 D", "WO-002 FG 5 5 A"), results());
        assertEquals(Arrays.asList("C1 18", "FG 9"), shortages());
    }

    @Test
    void aMadeComponentShortOfStockIsKittedFromItsBom() throws Exception {
        // C1 is made of C3 (1:1): its 8 missing come from C3's stock through C1's BOM
        madeC1AndBoughtC3();
        // BOM of C1: one C3 (6004) per C1.
        data.getJSONArray("pdm_mftbom").add(JSON.parseObject("{'id': 6202, 'number': 'BOM-C1', 'createorg': 100001, 'materialid': 6002,"
                + " 'entryentity': [{'entrymaterialid': 6004, 'entryqtynumerator': 1, 'entryqtydenominator': 1}]}"));
        // C3 stock 10 is enough to make C1's missing 8, leaving 2.
        data.getJSONArray("im_inv_realbalance").add(JSON.parseObject("{'id': 700203, 'org': 100001, 'material': 6004, 'warehouse': 5001, 'baseqty': 10}"));
        run(WO_001);

        // C1's 8 to make are a planned link to C3
        assertEquals(Arrays.asList("C1 <- plan 8", "C1 <- stock 12", "C2 <- stock 10", "C3 <- stock 8", "FG <- WO-001 10"), details());
        assertEquals(Collections.emptyList(), shortages());
        assertEquals(Arrays.asList("WO-001 FG 10 10 A"), results());
    }

    /** WO-C1 (C1 8, its material list C3 8; stock C3 2) is on work; with C2's stock 6, WO-001 kits 6 and its shortage meets WO-C1. */
    private void workOrderOfC1OnWork() {
        // C1 becomes made and C3 bought, so WO-C1 below is a made-material order.
        madeC1AndBoughtC3();
        data.getJSONArray("pom_mftorder").add(JSON.parseObject("{'id': 700103, 'billno': 'WO-C1', 'org': 100001, 'treeentryentity':"
                + " [{'id': 13, 'material': 6002, 'qty': 8, 'planbegintime': '2026-12-12', 'planendtime': '2026-12-14'}]}"));
        data.getJSONArray("pom_mftstock").add(JSON.parseObject("{'id': 700303, 'billno': 'WO-C1', 'org': 100001, 'orderentryid': 13,"
                + " 'material': 6002, 'stockentry': [{'id': 34, 'materialid': 6004, 'qty': 8, 'date': '2026-12-12'}]}"));
        data.getJSONArray("im_inv_realbalance").add(JSON.parseObject("{'id': 700203, 'org': 100001, 'material': 6004, 'warehouse': 5001, 'baseqty': 2}"));
        // C2 (6003) stock of 6 caps WO-001 at 6 kits.
        stock(6003).put("baseqty", 6);
    }

    @Test
    void aWorkOrderThatIsNotChosenServesTheShortageOfItsMaterialAsAnOrder() throws Exception {
        workOrderOfC1OnWork();
        // Only WO-001 is chosen, so WO-C1 is not calculated itself.
        DynamicObject log = run(WO_001);

        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"));
        // C2 is short 10 - 6 = 4.
        assertEquals(Arrays.asList("C2 4", "FG 4"), shortages()); // C1's 8 from WO-C1
    }

    @Test
    void aSaveBatchSmallerThanTheShortageRowsSavesNoRowOfATrialThatIsRolledBack() throws Exception {
        workOrderOfC1OnWork();
        // WO-C1 is chosen too; its C3 need of 8 against stock 2 gives the C3 6 row.
        run(WO_001, new Long[] { 700103L, 13L });
        List<String> rows = shortages();
        assertEquals(Arrays.asList("C1 6", "C1 8", "C2 4", "C3 6", "FG 4"), rows);

        // A fresh store and data, with the same case rebuilt, so the second run starts from the
        // same state as the first.
        setUp();
        workOrderOfC1OnWork();
        // A save batch of 0 for material plan info; the same rows are still expected.
        System.setProperty("mrp.material.planinfo.batch", "0");
        try {
            run(WO_001, new Long[] { 700103L, 13L });
        } finally {
            // Cleared in `finally` so later tests see the default batch even if `run` throws.
            System.clearProperty("mrp.material.planinfo.batch");
        }
        assertEquals(rows, shortages());
    }

    @Test
    void aSubstituteOfAMadeComponentKeepsTheReservationOfTheComponentsOwnStock() throws Exception {
        // a reserving, substituting plan: WO-001 kits 6 (C2 stock 6); of the 4 short, C1 (made, stock 16) takes its 4 left and makes
        // the other 4 of C3 or its substitute C4 (BOM-C1, plan 9002), none in stock
        JSONObject plan = data.getJSONArray("mrp_cps_planpro").getJSONObject(0);
        // Turns on reservation and substitution for the first plan row.
        plan.put("isreserve", true);
        plan.put("isreplace", true);
        stock(6003).put("baseqty", 6);
        // C1 stock 16: six kits use 12, leaving 4 for the shortage.
        stock(6002).put("baseqty", 16);
        madeC1AndBoughtC3();
        data.getJSONArray("bd_material").add(JSON.parseObject("{'id': 6005, 'number': 'C4', 'name': 'C4', 'baseunit': 10}"));
        data.getJSONArray("mpdm_materialplan").add(JSON.parseObject("{'id': 6105, 'createorg': 100001, 'masterid': 6005,"
                + " 'materialattr': '10040', 'fixedleadtime': 1, 'status': 'C', 'enable': '1'}"));
        data.getJSONArray("pdm_mftbom").add(JSON.parseObject("{'id': 6202, 'number': 'BOM-C1', 'createorg': 100001, 'materialid': 6002,"
                + " 'entryentity': [{'entrymaterialid': 6004, 'entryqtynumerator': 1, 'entryqtydenominator': 1, 'entryreplaceplan': 9002, 'entryreplacepriority': 1},"
                + " {'entrymaterialid': 6005, 'entryqtynumerator': 1, 'entryqtydenominator': 1, 'entryreplaceplan': 9002, 'entryreplacepriority': 2}]}"));
        run(WO_001);

        List<String> reserves = new ArrayList<>();
        // Reads every reservation record to check what entry 11 reserved.
        for (DynamicObject r : EntityStore.query("msmod_reserverecord", "billentry_id, bal_id, material, base_qty", null, null)) {
            reserves.add(r.get("billentry_id") + " " + name(r.getLong("material")) + " <- " + r.get("bal_id") + " " + qty(r.getBigDecimal("base_qty")));
        }
        Collections.sort(reserves);
        // Entry 11 reserves C1 4 from balance 700201 and FG 6 from bill 700101.
        assertEquals(Arrays.asList("11 C1 <- 700201 4", "11 FG <- 700101 6"), reserves);
    }

    /** C1 made, of C3 bought (lead 1 day). */
    private void madeC1AndBoughtC3() {
        data.getJSONArray("bd_material").add(JSON.parseObject("{'id': 6004, 'number': 'C3', 'name': 'C3', 'baseunit': 10}"));
        // Relies on the example's order of material plan rows: the row at index 1 is the one
        // changed here.
        data.getJSONArray("mpdm_materialplan").getJSONObject(1).put("materialattr", "10030");
        data.getJSONArray("mpdm_materialplan").add(JSON.parseObject("{'id': 6104, 'createorg': 100001, 'masterid': 6004,"
                + " 'materialattr': '10040', 'fixedleadtime': 1, 'status': 'C', 'enable': '1'}"));
    }

    /**
     * Returns the first stock row of the material as the live object in `data`, so `put` and
     * `remove` on it change what `run` loads; throws if the material has no row.
     */
    private JSONObject stock(long material) {
        JSONArray stocks = data.getJSONArray("im_inv_realbalance");
        for (int i = 0; i < stocks.size(); i++) {
            if (stocks.getJSONObject(i).getLongValue("material") == material) {
                return stocks.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("no stock of " + material);
    }

    /**
     * Each argument is a {bill id, entry id} pair. The run is asynchronous, so the log is read
     * only after the pool reports idle within 60 seconds.
     */
    private DynamicObject run(Long[]... bills) throws Exception {
        Launcher.loadData(data);
        Long logId = new RunCPSServiceImpl().startCPS(PLAN, "pom_mftorder", Arrays.asList(bills));
        assertTrue(ThreadPools.awaitIdle(60000L));
        return BusinessDataServiceHelper.loadSingle(logId, "mrp_caculate_log");
    }

    /** Kit details: "demand material <- supply bill (stock) qty", sorted. */
    private static List<String> details() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : EntityStore.query("mrp_cps_detail",
                "entryentity.material m,entryentity.supplybillf7 f7,entryentity.supplybillno no,entryentity.supplyqty q", null, null)) {
            // Rows with no material are left out of the list.
            if (r.get("m") != null) {
                // The supply is labelled `stock` when the supply bill type is the stock balance
                // entity, `plan` when the bill number is empty, and the bill number otherwise.
                String supply = "im_inv_realbalance".equals(r.getString("f7")) ? "stock" : r.getString("no").isEmpty() ? "plan" : r.getString("no");
                rows.add(name(r.getLong("m")) + " <- " + supply + " " + qty(r.getBigDecimal("q")));
            }
        }
        Collections.sort(rows);
        return rows;
    }

    /** Shortage rows with a missing qty: "material qty", sorted. */
    private static List<String> shortages() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : EntityStore.query("mrp_cps_shortage", "entryentity.material m,entryentity.adjustqty q", null, null)) {
            // Only positive quantities are kept, so an empty list means nothing is short.
            if (r.get("m") != null && r.getBigDecimal("q").signum() > 0) {
                rows.add(name(r.getLong("m")) + " " + qty(r.getBigDecimal("q")));
            }
        }
        Collections.sort(rows);
        return rows;
    }

    private static List<String> results() {
        return results(false);
    }

    /** Result rows: "bill material qty kittable status [kit date]", sorted. */
    private static List<String> results(boolean withDate) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : EntityStore.query("mrp_cps_resultdatas", "entryentity.billno b,entryentity.material m,entryentity.cpsqty q,"
                + "entryentity.cancpsqty c,entryentity.status s,entryentity.cpsdate d", null, null)) {
            // The kit date is added only when asked for.
            rows.add(r.getString("b") + " " + name(r.getLong("m")) + " " + qty(r.getBigDecimal("q")) + " " + qty(r.getBigDecimal("c")) + " " + r.getString("s")
                    + (withDate ? " " + new SimpleDateFormat("yyyy-MM-dd").format((Date) r.get("d")) : ""));
        }
        Collections.sort(rows);
        return rows;
    }

    private static String name(long material) {
        // Ids outside the four known materials print as their number; for example, 6005 prints as
        // "6005".
        return material == 6001L ? "FG" : material == 6002L ? "C1" : material == 6003L ? "C2" : material == 6004L ? "C3" : String.valueOf(material);
    }

    private static String qty(BigDecimal q) {
        // Gives a plain form without trailing zeros: 12.000 gives "12", and 10.00 (stripped to
        // 1E+1) gives "10".
        return q.stripTrailingZeros().toPlainString();
    }
}
