/*
 * Runs the five calculation steps on the post-run example data, then one post-run step, and checks
 * what that step leaves in storage: adjust suggestions for purchase orders, the auto-audit of the
 * run's plan orders with its drop log and message, the material plan sync, and the purchase
 * forecast bill. A test may change the JSON data first, because run passes that same object to
 * ExampleRun.run. A test that needs a second scenario calls setUp again to clear the database and
 * reload the file. Results are read back through QueryServiceHelper and are often turned into
 * sorted strings so that row order does not matter.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * The post-run steps on stubs/example/post-run.json: SO-1 M1 10 due 12-21, BOM M1 = 2 x M2, PO-1 M2 8 due 12-28,
 * lead times 0: plan order M1 10 and M2 12 on 12-21, PO-1 advanced to 12-21.
 */
class MRPPostRunStepsTest {

    /**
     * The net demand calculation runs ahead of every step under test, because the post-run steps
     * work on its results. In the base data that gives M2 a gross need of 2 x 10 = 20, of which
     * PO-1 covers 8, leaving a plan order of 12.
     */
    private static final String CALC = "MRPGetMaterialData MRPMGetRequirementData MRPMGetSupplymentData MRPMGetBOMData MRPMCalcNetDemand";

    /**
     * Parsed example data for the current test, reloaded by setUp. Tests edit it in place before
     * calling run.
     */
    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        // Clears the stored tables and sets the request context before the data is read, so that
        // rows from an earlier test or scenario cannot leak into this one.
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/post-run.json");
    }

    /**
     * Appends the given step names to the calculation steps and fails unless the run log reports
     * FINISHED. The sub-step list is used as the failure message so that a broken step shows up.
     */
    private DynamicObject run(String step) throws Exception {
        DynamicObject log = ExampleRun.run(data, CALC + " " + step);
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"), ExampleRun.subSteps(log).toString());
        return log;
    }

    /**
     * Gives the first plan program row of the loaded data. Changes made through it reach the next
     * run.
     */
    private JSONObject plan() {
        return data.getJSONArray("mrp_planprogram").getJSONObject(0);
    }

    @Test
    void adjustSuggestionOfThePurchaseOrderWithSupplierAndPurchaser() throws Exception {
        run("adjust.MRPEdcAdjustCalStep");
        DynamicObjectCollection rows = QueryServiceHelper.query("mrp_adjustsuggest",
                "billno, billtype, adjustsuggest, qty, origindate, suggestdate, supplier, purchaser", null);
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("PO-1", row.getString("billno"));
        assertEquals("pm_purorderbill", row.getString("billtype"));
        assertEquals("2", row.getString("adjustsuggest")); // 建议提前
        // compareTo is used instead of equals so that a stored scale such as 8.00 still matches 8.
        assertEquals(0, row.getBigDecimal("qty").compareTo(new java.math.BigDecimal(8)));
        assertEquals(date("2026-12-28"), row.getDate("origindate").getTime());
        assertEquals(date("2026-12-21"), row.getDate("suggestdate").getTime());
        assertEquals(5001L, row.getLong("supplier"));
        assertEquals(9002L, row.getLong("purchaser"));
    }

    @Test
    void oneAdjustSuggestionPerSupplyLineThoughItServesSeveralRequirements() throws Exception {
        // PO-1 is raised to 30 due 01-08, and SO-1's lines are replaced by three direct M2 demands
        // of 19, 7 and 3, which total 29. The purchase order therefore serves all three demands
        // and has 1 left over.
        JSONObject po = data.getJSONArray("pm_purorderbill").getJSONObject(0).getJSONArray("billentry").getJSONObject(0);
        po.put("qty", 30);
        po.put("deliverydate", "2027-01-08");
        data.getJSONArray("sm_salorder").getJSONObject(0).put("billentry", JSONArray.parseArray("[{'material': 2002, 'qty': 19, "
                + "'date': '2027-01-02'}, {'material': 2002, 'qty': 7, 'date': '2027-01-05'}, {'material': 2002, 'qty': 3, 'date': '2027-01-20'}]"));
        run("adjust.MRPEdcAdjustCalStep");
        List<String> rows = new ArrayList<>();
        QueryServiceHelper.query("mrp_adjustsuggest", "adjustsuggest, qty, suggestdate", null).forEach(r -> rows.add(
                r.getString("adjustsuggest") + " " + r.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " " + r.getDate("suggestdate")));
        // Sorting by the suggestion code puts the cancel row "0" before the advance row "2". The
        // advance row carries the whole 30 and the earliest demand date, 01-02. The expected date
        // is built with new Date so that it formats the same way as the stored one.
        rows.sort(null);
        assertEquals("[0 1 null, 2 30 " + new Date(date("2027-01-02")) + "]", rows.toString()); // 建议取消 the 1 left, 建议提前 once
    }

    @Test
    void noAdjustSuggestionForABillTypeOrAPlanTagNotConfigured() throws Exception {
        // With the plan's result types narrowed to "0,1", the step saves no suggestion.
        plan().getJSONArray("rearentryentity").getJSONObject(0).put("resulttype", "0,1");
        run("adjust.MRPEdcAdjustCalStep");
        assertTrue(QueryServiceHelper.query("mrp_adjustsuggest", "id", null).isEmpty());

        // Second scenario on fresh data: the plan now carries plan tag 601 (T1), and again nothing
        // is saved.
        setUp();
        data.put("mrp_plantag", JSONArray.parseArray("[{'id': 601, 'number': 'T1'}]"));
        plan().put("plantags", JSONArray.parseArray("[{'fbasedataid': 601}]"));
        run("adjust.MRPEdcAdjustCalStep");
        assertTrue(QueryServiceHelper.query("mrp_adjustsuggest", "id", null).isEmpty());
    }

    /** "material ordertype billstatus planpersonid" of the run's plan orders (PLO-OLD is an earlier run's) */
    private static Set<String> orders() {
        // A TreeSet sorts the rows and also merges identical ones, so two orders with the same
        // material, type, status and planner would appear once. Filtering on this run's operate
        // number keeps out PLO-OLD.
        Set<String> rows = new TreeSet<>();
        QueryServiceHelper.query("mrp_planorder", "material, ordertype, billstatus, planpersonid",
                new QFilter[] { new QFilter("planoperatenum", "=", "MRP-LOG-0200") }).forEach(r -> rows.add(r.getLong("material") + " "
                + r.getString("ordertype") + " " + r.getString("billstatus") + " " + r.getLong("planpersonid")));
        return rows;
    }

    @Test
    void autoAuditSubmitsThePlanOrdersOfTheRunByTheirMaterialAttribute() throws Exception {
        DynamicObject log = run("MRPMSavePlanOrderDatas MRPMAutoAuditPlanOrderDatas");
        // Position 7 is the auto-audit step's place in the listed steps. It counts the run's two
        // plan orders.
        assertEquals(2, ExampleRun.amounts(log).get(7));
        assertEquals("[2001 A B 9001, 2002 B B 9001]", orders().toString()); // made A, bought B; planner = material plan operator
        // PLO-OLD belongs to another run, so its status stays A.
        assertEquals("A", QueryServiceHelper.queryOne("mrp_planorder", "billstatus", new QFilter[] { new QFilter("billno", "=", "PLO-OLD") })
                .getString("billstatus"));
        assertTrue(QueryServiceHelper.queryOne("mrp_planorder", "isautodrop", new QFilter[] { new QFilter("material", "=", 2002L) })
                .getBoolean("isautodrop"));
    }

    @Test
    void autoAuditLeavesOtherOrderTypesAndLogsAnOrderThatCannotBeDropped() throws Exception {
        // Only order type A is set for auditing, so M1's type-A order moves to B while M2's type-B
        // order keeps status A.
        plan().put("auditordertype", "A");
        run("MRPMSavePlanOrderDatas MRPMAutoAuditPlanOrderDatas");
        assertEquals("[2001 A B 9001, 2002 B A 9001]", orders().toString());

        // Second scenario: an extra plan order with status C and this run's operate number cannot
        // be dropped. This produces exactly one drop log row of fail type B and one message to
        // planner 9001 that names the run.
        setUp();
        // a percent sign in the bill number, and so in the platform's message, stays text
        data.getJSONArray("mrp_planorder").add(JSONObject.parseObject("{'id': 900602, 'billno': 'PLO-2%', 'billstatus': 'C', "
                + "'proorpurorg': 100, 'material': 2002, 'planprogram': 200100, 'planoperatenum': 'MRP-LOG-0200', 'ordertype': 'B', "
                + "'planpersonid': 9001}"));
        run("MRPMSavePlanOrderDatas MRPMAutoAuditPlanOrderDatas");
        DynamicObjectCollection drops = QueryServiceHelper.query("mrp_droplog", "billno, failtype, schedule, droptype", null);
        assertEquals(1, drops.size());
        assertEquals("PLO-2%", drops.get(0).getString("billno"));
        assertEquals("B", drops.get(0).getString("failtype"));
        assertTrue(drops.get(0).getString("schedule").contains("计划订单编码：PLO-2%。PLO-2%：单据状态不是暂存"), drops.get(0).getString("schedule"));
        DynamicObjectCollection msgs = QueryServiceHelper.query("msg_message", "org, receivers, content", null);
        assertEquals(1, msgs.size());
        assertEquals("9001", msgs.get(0).getString("receivers"));
        assertTrue(msgs.get(0).getString("content").contains("MRP-LOG-0200"));
    }

    @Test
    void syncCreatesTheMaterialPlanOfABomMaterialWithManufacturingInfo() throws Exception {
        DynamicObject log = run("MRPMaterialIPlanSync");
        // One material plan is created out of the two that need syncing. The other is counted as
        // lacking manufacturing info, as the step message states.
        assertEquals(1, ExampleRun.amounts(log).get(6));
        assertTrue(ExampleRun.step(log, 6).getString("entrydetailmsg").contains("需同步总量 2条,已完成同步数量：1 条,找不到物料生产信息：1"),
                ExampleRun.step(log, 6).getString("entrydetailmsg"));
        // Only materials 2003 and 2004 are queried, so material plans already in the example data
        // do not count.
        DynamicObjectCollection plans = QueryServiceHelper.query("mpdm_materialplan", "masterid, materialattr, createorg, ismrp, status",
                new QFilter[] { new QFilter("masterid", "in", java.util.Arrays.asList(2003L, 2004L)) });
        assertEquals(1, plans.size());
        assertEquals(2003L, plans.get(0).getLong("masterid"));
        assertEquals("10030", plans.get(0).getString("materialattr"));
        assertEquals(100L, plans.get(0).getLong("createorg"));
        assertTrue(plans.get(0).getBoolean("ismrp"));

        setUp();
        // Without the second manufacturing BOM nothing is synced, which ties the created plan to
        // that BOM row.
        data.getJSONArray("pdm_mftbom").remove(1);
        log = run("MRPMaterialIPlanSync");
        assertEquals(0, ExampleRun.amounts(log).get(6));
    }

    /**
     * Flattens the forecast bill's entry rows through field aliases. dateqty is a JSON object that
     * maps each period column to its quantity.
     */
    private DynamicObjectCollection forecastEntries() {
        return QueryServiceHelper.query("mrp_pur_fctdata", "entryentity.material material, entryentity.datatype datatype, "
                + "entryentity.totalqty totalqty, entryentity.dateqty_tag dateqty, entryentity.supplier supplier, "
                + "entryentity.wasteqty wasteqty, entryentity.published published", null);
    }

    @Test
    void purchaseForecastOfTheBoughtMaterialFromItsFirstSupplyDate() throws Exception {
        DynamicObject log = run("MRPSavePurForecast");
        assertEquals(2, ExampleRun.amounts(log).get(6));
        DynamicObject head = QueryServiceHelper.queryOne("mrp_pur_fctdata", "planstartdate, sumdim, dateinfo_tag, caculatelog", null);
        // The plan starts on 12-21, the date to which the supplies were pulled in, as the first
        // supply date.
        assertEquals(date("2026-12-21"), head.getDate("planstartdate").getTime());
        assertEquals("MRP-LOG-0200", head.getString("caculatelog"));
        JSONArray cols = JSONArray.parseArray(head.getString("dateinfo_tag"));
        assertEquals(28 + 75, cols.size()); // default periods: 28 days, 75 weeks
        assertEquals("2026-12-21", cols.getString(0));
        // Day columns run from 12-21 to 12-21 + 27 = 01-17. The first week column then starts the
        // next day, 01-18.
        assertEquals("2027-01-17", cols.getString(27));
        assertEquals("2027-01-18-2027-01-24", cols.getString(28));
        DynamicObjectCollection entries = forecastEntries();
        assertEquals(2, entries.size()); // M1 is made: ignored; M2 system output and publish rows
        for (DynamicObject entry : entries) {
            assertEquals(2002L, entry.getLong("material"));
            // M2's 20 is PO-1's 8, advanced to 12-21, plus the plan order of 12 on 12-21, so the
            // whole amount falls in the first day column.
            assertEquals(0, entry.getBigDecimal("totalqty").compareTo(new java.math.BigDecimal(20)));
            assertEquals(0, JSONObject.parseObject(entry.getString("dateqty")).getBigDecimal("2026-12-21").compareTo(new java.math.BigDecimal(20)));
            assertTrue(!entry.getBoolean("published"));
        }
        // The check assumes the query returns the system output row (A) before the publish row
        // (B).
        assertEquals("A,B", entries.get(0).getString("datatype") + "," + entries.get(1).getString("datatype"));
    }

    @Test
    void purchaseForecastSummedBySupplierOnTheDateSetPeriodsWithWasteStockAndRelease() throws Exception {
        // A date set for this plan and org switches the summing to supplier (B), with 3 day
        // periods and 2 natural weeks, and releases the bill automatically.
        data.put("mrp_dateset", JSONArray.parseArray("[{'id': 2601, 'createorg': 100, 'mrpplanprogram': 200100, 'enable': '1', "
                + "'sumdim': 'B', 'forecast_inputtype': 'A', 'isauto_release': true, "
                + "'entryentity': [{'type': 'A', 'num': 3}, {'type': 'B', 'num': 2, 'isnatural': true}]}]"));
        // Stock of 3 in waste warehouse 77 of org 100 shows up as each entry's wasteqty.
        plan().put("wasteentryentity", JSONArray.parseArray("[{'wasteorg': 100, 'wastewarehouse': 77}]"));
        data.put("im_inv_realbalance", JSONArray.parseArray("[{'id': 2701, 'org': 100, 'material': 2002, 'warehouse': 77, 'baseqty': 3}]"));
        data.getJSONArray("pm_purorderbill").add(JSONObject.parseObject("{'id': 700302, 'billno': 'PO-2', 'org': 100, 'supplier': 5002, "
                + "'billentry': [{'material': 2002, 'qty': 5, 'deliverydate': '2026-12-28'}]}"));
        run("MRPSavePurForecast");
        DynamicObject head = QueryServiceHelper.queryOne("mrp_pur_fctdata", "sumdim, dataset, dateinfo_tag", null);
        assertEquals("B", head.getString("sumdim"));
        assertEquals(2601L, head.getLong("dataset"));
        // 3 days from Monday 12-21, natural weeks: days up to Sunday 12-27, then 2 weeks from Monday
        assertEquals(JSONArray.parseArray("['2026-12-21', '2026-12-22', '2026-12-23', '2026-12-24', '2026-12-25', '2026-12-26', "
                + "'2026-12-27', '2026-12-28-2027-01-03', '2027-01-04-2027-01-10']"),
                JSONArray.parseArray(head.getString("dateinfo_tag")));
        DynamicObjectCollection entries = forecastEntries();
        List<String> bySupplier = new ArrayList<>();
        entries.forEach(e -> bySupplier.add(e.getLong("supplier") + " " + e.getBigDecimal("totalqty").stripTrailingZeros().toPlainString()));
        // The plan order is 20 - 8 - 5 = 7. Its supplier reads as 0.
        bySupplier.sort(null); // M2 20: PO-1 8 of 5001, PO-2 5 of 5002, plan order 7 without supplier; system output and publish each
        assertEquals("[0 7, 0 7, 5001 8, 5001 8, 5002 5, 5002 5]", bySupplier.toString());
        for (DynamicObject entry : entries) {
            assertEquals(0, entry.getBigDecimal("wasteqty").compareTo(new java.math.BigDecimal(3)));
            assertTrue(entry.getBoolean("published"));
        }
    }

    /**
     * Parses a day at midnight in the default time zone and returns epoch milliseconds.
     * ReportStepsTest uses it as well.
     */
    static long date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime();
    }
}
