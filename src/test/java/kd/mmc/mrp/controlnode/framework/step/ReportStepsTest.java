/*
 * Runs the calculation steps and then the three report steps on the report example data. It checks
 * the production forecast, stock forecast and documents plan bills, together with their period
 * columns, quantities and step messages. Tests change the scheme, stock, org or order data in the
 * JSON before run, and then read the stored bills back through QueryServiceHelper. The last three
 * tests make the schemes unusable or non-matching in different ways and check that no bill is
 * saved and what each step logs.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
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
 * The report steps on stubs/example/report-run.json (post-run.json's plan P: SO-1 M1 10 due Monday 12-21, BOM M1 = 2 x M2,
 * PO-1 M2 8; details M1 plan order 10, M2 PO-1 8 and plan order 12) with a weekly scheme of each type for P and the sales
 * order source, M1's planner 9001 and strategy group (demand model B), stock M2 5 in the good warehouse 71.
 */
class ReportStepsTest {

    /**
     * The report steps sit at positions 6, 7 and 8 of this list. ExampleRun.step and amounts are
     * read at those positions.
     */
    private static final String STEPS = "MRPGetMaterialData MRPMGetRequirementData MRPMGetSupplymentData MRPMGetBOMData MRPMCalcNetDemand "
        + "MRPSaveProductionForecast MRPSaveStockForecast MRPSaveDocumentsPlan";
    /**
     * Key of the only period column in the weekly schemes: Monday 12-21 through Sunday 12-27.
     */
    private static final String WEEK = "2026-12-21-2026-12-27";

    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/report-run.json");
    }

    private DynamicObject run() throws Exception {
        DynamicObject log = ExampleRun.run(data, STEPS);
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"), ExampleRun.subSteps(log).toString());
        return log;
    }

    private JSONArray schemes() {
        return data.getJSONArray("mrp_rptscheme");
    }

    private static DynamicObjectCollection entries(String entity, String fields) {
        // Reads the head fields every report bill shares, together with the entry fields the
        // caller lists as aliases. This yields one row per entry.
        return QueryServiceHelper.query(entity, "caculatelog, dateinfo_tag, startdate, enddate, " + fields, null);
    }

    private static void assertQty(int expected, Object actual) {
        // Goes through String.valueOf so the value may be a BigDecimal or a JSON number, and
        // compareTo ignores scale. A null value gives "null", which makes new BigDecimal throw
        // rather than fail the assertion.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), String.valueOf(actual));
    }

    private static void assertWeekQty(int expected, String dateQty) {
        // The JSON must hold exactly one period, which keeps any quantity from slipping into an
        // unexpected column.
        JSONObject qtys = JSONObject.parseObject(dateQty);
        assertEquals(1, qtys.size(), dateQty);
        assertQty(expected, qtys.get(WEEK));
    }

    @Test
    void productionForecastOfTheMadeMaterialPerWeek() throws Exception {
        DynamicObject log = run();
        // The production forecast at position 6 saves one row. The stock forecast at 7 saves two,
        // and the documents plan at 8 saves one.
        assertEquals(Arrays.asList(0, 2, 1, 1, 2, 4, 1, 2, 1, 0), ExampleRun.amounts(log));
        DynamicObjectCollection rows = entries("mrp_prodforecast", "entryentity.material material, entryentity.supplyorg supplyorg, "
            + "entryentity.demandmodel demandmodel, entryentity.operator operator, entryentity.invqty invqty, "
            + "entryentity.isdemandmaterial isdemandmaterial, entryentity.demandqty_tag demandqty, entryentity.supplyqty_tag supplyqty");
        assertEquals(1, rows.size()); // M2 is bought
        DynamicObject row = rows.get(0);
        assertEquals("MRP-LOG-0300", row.getString("caculatelog"));
        assertEquals("[\"" + WEEK + "\"]", row.getString("dateinfo_tag"));
        assertEquals(MRPPostRunStepsTest.date("2026-12-21"), row.getDate("startdate").getTime());
        assertEquals(MRPPostRunStepsTest.date("2026-12-27"), row.getDate("enddate").getTime());
        assertEquals(2001L, row.getLong("material"));
        assertEquals(100L, row.getLong("supplyorg"));
        assertEquals("B", row.getString("demandmodel"));
        assertEquals(9001L, row.getLong("operator"));
        // M1 has no stock, since the only stock in the data is M2's 5.
        assertQty(0, row.getBigDecimal("invqty"));
        assertTrue(row.getBoolean("isdemandmaterial"));
        assertWeekQty(10, row.getString("demandqty"));
        // The demand of 10 is SO-1, and the supply of 10 is M1's plan order. Both fall in the one
        // week.
        assertWeekQty(10, row.getString("supplyqty"));
    }

    @Test
    void stockForecastOfTheMadeMaterialAndItsBomChild() throws Exception {
        run();
        DynamicObjectCollection rows = entries("mrp_stockforecast", "entryentity.material material, entryentity.parentmaterial parent, "
            + "entryentity.ispbom ispbom, entryentity.demandmodel demandmodel, entryentity.isserviceuse isserviceuse, "
            + "entryentity.invqty invqty, entryentity.instockqty instockqty, entryentity.weekqty weekqty, entryentity.dullqty dullqty, "
            + "entryentity.demandqty_tag demandqty, entryentity.supplyqty_tag supplyqty");
        assertEquals(2, rows.size());
        // M1 and M2 are picked by material rather than by position, so row order does not matter.
        DynamicObject m1 = rows.get(0).getLong("material") == 2001L ? rows.get(0) : rows.get(1);
        DynamicObject m2 = rows.get(0) == m1 ? rows.get(1) : rows.get(0);
        assertTrue(!m1.getBoolean("ispbom"));
        assertEquals("B", m1.getString("demandmodel"));
        assertEquals("N", m1.getString("isserviceuse")); // the plan has no plan tags: untagged materials count
        assertQty(0, m1.getBigDecimal("invqty"));
        assertWeekQty(10, m1.getString("demandqty"));
        assertWeekQty(10, m1.getString("supplyqty"));
        // M2 as M1's BOM child: 2 x M1's demand and supply, its own stock
        assertEquals(2002L, m2.getLong("material"));
        assertEquals(2001L, m2.getLong("parent"));
        assertTrue(m2.getBoolean("ispbom"));
        assertQty(5, m2.getBigDecimal("invqty"));
        assertQty(0, m2.getBigDecimal("instockqty"));
        assertQty(0, m2.getBigDecimal("weekqty"));
        assertQty(0, m2.getBigDecimal("dullqty"));
        // Demand is 2 x 10 = 20. Supply is PO-1's 8 plus the plan order of 12, which also gives
        // 20.
        assertWeekQty(20, m2.getString("demandqty"));
        assertWeekQty(20, m2.getString("supplyqty"));
    }

    @Test
    void eachSupplyOrgRowOfTheStockForecastTakesItsOwnOrgsBom() throws Exception {
        // org 101 also plans M1 (SO-2 M1 4), whose BOM there is 3 x M2; it comes first in the data
        data.getJSONArray("bos_org").add(JSONObject.parseObject("{'id': 101, 'number': 'O2', 'name': '工厂O2'}"));
        data.getJSONArray("mrp_planprogram").getJSONObject(0).getJSONArray("orgentryentity")
            .add(JSONObject.parseObject("{'requireorg': 101, 'supplyorg': 101}"));
        data.getJSONArray("mpdm_materialplan").addAll(JSONArray.parseArray("[{'id': 2111, 'createorg': 101, 'masterid': 2001, "
            + "'materialattr': '10030', 'fixedleadtime': 0, 'status': 'C', 'enable': '1'}, {'id': 2112, 'createorg': 101, 'masterid': 2002, "
            + "'materialattr': '10040', 'fixedleadtime': 0, 'status': 'C', 'enable': '1'}]"));
        // Putting org 101's BOM first means that a lookup taking the first BOM of M1 regardless of
        // org would give org 100 3 x 10 = 30 instead of 20.
        data.getJSONArray("pdm_mftbom").add(0, JSONObject.parseObject("{'id': 2211, 'number': 'BOM-M1-O2', 'createorg': 101, 'materialid': 2001, "
            + "'entryentity': [{'entrymaterialid': 2002, 'entryqtynumerator': 3, 'entryqtydenominator': 1, 'entryvaliddate': '2020-01-01', "
            + "'entryinvaliddate': '2099-12-31'}]}"));
        data.getJSONArray("sm_salorder").add(JSONObject.parseObject("{'id': 700102, 'billno': 'SO-2', 'org': 101, "
            + "'billentry': [{'material': 2001, 'qty': 4, 'date': '2026-12-21'}]}"));
        run();
        Set<String> rows = new TreeSet<>();
        for (DynamicObject row : entries("mrp_stockforecast", "entryentity.material material, entryentity.supplyorg supplyorg, "
            + "entryentity.demandqty_tag demandqty")) {
            rows.add(row.getLong("material") + "@" + row.getLong("supplyorg") + " "
                + JSONObject.parseObject(row.getString("demandqty")).getBigDecimal(WEEK).stripTrailingZeros().toPlainString());
        }
        // Org 100: M1 10, M2 2 x 10 = 20. Org 101: M1 4, M2 3 x 4 = 12.
        assertEquals("[2001@100 10, 2001@101 4, 2002@100 20, 2002@101 12]", rows.toString());
    }

    @Test
    void documentsPlanWithOneRowPerDetailOfANotBoughtMaterial() throws Exception {
        // M1 stock: 3 in the good warehouse 71, 2 in warehouse 72, 1 of configured code 5 (non-standard) there
        data.getJSONArray("im_inv_realbalance").addAll(JSONArray.parseArray("[{'id': 2702, 'org': 100, 'material': 2001, 'warehouse': 71, "
            + "'baseqty': 3}, {'id': 2703, 'org': 100, 'material': 2001, 'warehouse': 72, 'baseqty': 2}, "
            + "{'id': 2704, 'org': 100, 'material': 2001, 'warehouse': 72, 'baseqty': 1, 'configuredcode': 5}]"));
        run();
        DynamicObjectCollection rows = entries("mrp_documentsplan", "entryentity.material material, entryentity.supplyorg supplyorg, "
            + "entryentity.demandbilltype demandbilltype, entryentity.billno billno, entryentity.billid billid, "
            + "entryentity.reqsourcebillno reqsourcebillno, entryentity.supplybillf7 supplybillf7, entryentity.demanddate demanddate, "
            + "entryentity.supplydate supplydate, entryentity.demandqty demandqty, entryentity.supplyqty supplyqty, "
            + "entryentity.operator operator, entryentity.demandmodel demandmodel, entryentity.isdemandmaterial isdemandmaterial, "
            + "entryentity.invqty invqty, entryentity.goodqty goodqty, entryentity.nostandardqty nostandardqty, entryentity.period period");
        assertEquals(1, rows.size()); // M2's two details are of a bought material
        DynamicObject row = rows.get(0);
        assertEquals("MRP-LOG-0300", row.getString("caculatelog"));
        assertEquals(2001L, row.getLong("material"));
        assertEquals(100L, row.getLong("supplyorg"));
        assertEquals("销售订单", row.getString("demandbilltype"));
        assertEquals("SO-1", row.getString("billno"));
        assertEquals(700101L, row.getLong("billid"));
        assertEquals(null, row.getString("reqsourcebillno")); // an independent requirement
        assertEquals("mrp_planorder", row.getString("supplybillf7"));
        assertEquals(MRPPostRunStepsTest.date("2026-12-21"), row.getDate("demanddate").getTime());
        assertEquals(MRPPostRunStepsTest.date("2026-12-21"), row.getDate("supplydate").getTime());
        assertQty(10, row.getBigDecimal("demandqty"));
        assertQty(10, row.getBigDecimal("supplyqty"));
        assertEquals(9001L, row.getLong("operator"));
        assertEquals("B", row.getString("demandmodel"));
        assertTrue(row.getBoolean("isdemandmaterial"));
        // Total stock is 3 + 2 + 1 = 6. Only warehouse 71 counts as good (3), and the
        // configured-code row gives the non-standard 1.
        assertQty(6, row.getBigDecimal("invqty"));
        assertQty(3, row.getBigDecimal("goodqty"));
        assertQty(1, row.getBigDecimal("nostandardqty"));
        assertEquals(WEEK, row.getString("period"));
    }

    /**
     * Formats a day counted from the real clock, so these dates move with the day the test runs.
     */
    private static String day(int fromToday) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    @Test
    void weekAndMonthDemandOfTheSchemeSourcesFromToday() throws Exception {
        JSONArray lines = data.getJSONArray("sm_salorder").getJSONObject(0).getJSONArray("billentry");
        // SO-1 moves to 40 days out, and lines of 4 at day 1 and 7 at day 20 are added.
        lines.getJSONObject(0).put("date", day(40));
        lines.add(JSONObject.parseObject("{'material': 2001, 'qty': 4, 'date': '" + day(1) + "'}"));
        lines.add(JSONObject.parseObject("{'material': 2001, 'qty': 7, 'date': '" + day(20) + "'}"));
        run();
        DynamicObject m1 = QueryServiceHelper.queryOne("mrp_stockforecast", "entryentity.weekqty weekqty, entryentity.monthqty monthqty",
            new QFilter[] {new QFilter("entryentity.material", "=", 2001L)});
        // Only the day-1 line falls within the week, giving 4. The month holds 4 + 7 = 11, and the
        // 40-day line falls outside both.
        assertQty(4, m1.getBigDecimal("weekqty"));
        assertQty(11, m1.getBigDecimal("monthqty"));
    }

    private static void assertNoBill() {
        for (String entity : new String[] {"mrp_prodforecast", "mrp_stockforecast", "mrp_documentsplan"}) {
            assertTrue(QueryServiceHelper.query(entity, "id", null).isEmpty(), entity);
        }
    }

    @Test
    void withoutAnAuditedEnabledSchemeEachStepLogsAndSavesNoBill() throws Exception {
        // Each of the three schemes fails in a different way: disabled, status B, and removed.
        // Index 2 is removed after indexes 0 and 1 are changed, so those indexes still point at
        // the intended rows.
        schemes().getJSONObject(0).put("enable", "0");
        schemes().getJSONObject(1).put("status", "B");
        schemes().remove(2);
        DynamicObject log = run();
        assertEquals("生产预测生成异常：不存在审核且可用的报表方案。", ExampleRun.step(log, 6).getString("entrydetailmsg"));
        assertEquals("备料预测生成异常：不存在审核且可用的报表方案。", ExampleRun.step(log, 7).getString("entrydetailmsg"));
        assertEquals("交单计划生成异常：不存在审核且可用的报表方案。", ExampleRun.step(log, 8).getString("entrydetailmsg"));
        assertNoBill();
    }

    @Test
    void aSchemeOfAnotherPlanGivesNoBill() throws Exception {
        // All three schemes are pointed at plan 200999. Unlike the missing-scheme case, the steps
        // count 0 and log an empty message instead of an error.
        for (int i = 0; i < 3; i++) {
            schemes().getJSONObject(i).put("plans", JSONArray.parseArray("[{'fbasedataid': 200999}]"));
        }
        DynamicObject log = run();
        assertEquals(Arrays.asList(0, 0, 0), ExampleRun.amounts(log).subList(6, 9));
        assertTrue(ExampleRun.step(log, 6).getString("entrydetailmsg").isEmpty());
        assertNoBill();
    }

    @Test
    void aSchemeWithoutTheSalesOrderSourceHasNoM1DemandRow() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Every scheme's only source becomes 800003, which leaves out the sales order source.
            schemes().getJSONObject(i).put("sources", JSONArray.parseArray("[{'fbasedataid': 800003}]"));
        }
        run();
        assertNoBill(); // every detail's demand comes from the sales order
    }
}
