/*
 * Checks the gross-demand source step after a full load and net calculation on the post-run
 * example. Each saved source row is reduced to a text key "material/parent type qty productmodel
 * materialgroup", and the set of keys is compared with the example rows plus each test's extra
 * rows. The tests change the gross-demand definition, forecasts, safety stock or purchase orders
 * in the data before running. A run must finish, and on failure its sub-step messages are shown.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

/**
 * The gross-demand source on stubs/example/post-run.json (definition: demand type "D", supply type "S"): SO-1 M1 10 is a
 * top demand served by plan order M1 10; M2 (bought, 2 x in BOM-M1) is served by PO-1 8 and plan order M2 12. Rows per
 * (material, parent): M1/M1 and M2/M2 their own top demands and supplies, M2/M1 the top demands and supplies of its
 * made parent M1.
 */
class MRPMGetGrossdemandSourceTest {

    /**
     * MRPMGetGrossdemandSource is step 6, so its log entry is 6.
     */
    private static final String STEPS = "MRPGetMaterialData MRPMGetRequirementData MRPMGetSupplymentData MRPMGetBOMData MRPMCalcNetDemand "
            + "MRPMGetGrossdemandSource";

    /**
     * These are the six rows of the base example; a row such as 2002/2001 is the child M2 listed
     * under its made parent M1.
     */
    private static final String[] EXAMPLE = { "2001/2001 D_销售订单 10 6001 6101", "2001/2001 S_新建计划订单 10 6001 6101",
            "2002/2001 D_销售订单 10 0 0", "2002/2001 S_新建计划订单 10 0 0", "2002/2002 S_采购订单 8 0 0", "2002/2002 S_新建计划订单 12 0 0" };

    private JSONObject data;

    @BeforeEach
    void setUp() throws Exception {
        DB.reset();
        RequestContext.set(new RequestContext(1001L));
        data = Launcher.readData("stubs/example/post-run.json");
    }

    private DynamicObject run() throws Exception {
        DynamicObject log = ExampleRun.run(data, STEPS);
        // The sub-step messages are the failure text, so a stopped run shows why it stopped.
        assertEquals(MRPExecuteStatus.FINISHED.getValue(), log.getString("calculatestatus"), ExampleRun.subSteps(log).toString());
        return log;
    }

    private JSONObject define() {
        return data.getJSONArray("mrp_grossdemand_define").getJSONObject(0);
    }

    /** "material/parent requirementtype qty productmodel materialgroup" of the saved rows of the run. */
    private static Set<String> rows(DynamicObject log) {
        // A TreeSet sorts the keys, and two identical saved rows would count once.
        Set<String> rows = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_gdd_source_base",
                "materialcode, materialparentcode, requirementtype, qty, productmodel, materialgroup, caculatelog", null)) {
            // Every saved row must belong to this run's log.
            assertEquals(log.getLong("id"), row.getLong("caculatelog"));
            rows.add(row.getLong("materialcode") + "/" + row.getLong("materialparentcode") + " " + row.getString("requirementtype") + " "
                    + row.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " " + row.getLong("productmodel") + " "
                    + row.getLong("materialgroup"));
        }
        return rows;
    }

    private static Set<String> example(String... more) {
        Set<String> rows = new TreeSet<>(Arrays.asList(EXAMPLE));
        rows.addAll(Arrays.asList(more));
        return rows;
    }

    @Test
    void grossDemandPerMaterialParentAndTypeByTheDefinition() throws Exception {
        DynamicObject log = run();
        assertEquals(example(), rows(log));
        // The amount 6 is one per saved row.
        assertEquals(6, ExampleRun.amounts(log).get(6));
    }

    @Test
    void noDefinitionOfThePlanOrgSavesNothing() throws Exception {
        // With the definition disabled, the step logs that the definition is missing and saves no
        // rows.
        define().put("enable", "0");
        DynamicObject log = run();
        assertEquals("获取毛需求来源失败，请维护毛需求定义。", ExampleRun.step(log, 6).getString("entrydetailmsg"));
        assertTrue(QueryServiceHelper.query("mrp_gdd_source_base", "id", null).isEmpty());
    }

    @Test
    void forecastOfEachSetOffSettingOfTheLatestDispatchByItsParent() throws Exception {
        // The enabled dispatch names forecast tool 3101, whose sets are 3201 and 3202; the
        // definition maps them to the names FA and FB.
        data.put("mrp_plandispatch", JSONArray.parseArray("[{'id': 3001, 'plangram': 200100, 'enable': '1', 'status': 'C', "
                + "'forecastids': '3101', 'createtime': '2026-12-10'}]"));
        data.put("mds_setoffsetting", JSONArray.parseArray("[{'id': 3201, 'number': 'SET-A'}, {'id': 3202, 'number': 'SET-B'}]"));
        data.put("mds_setofftool", JSONArray.parseArray("[{'id': 3101, 'number': 'ST-1', 'entryentity': [{'setid': 3201}, {'setid': 3202}]}]"));
        define().put("gdmdefineentry", JSONArray.parseArray("[{'setoffsetting': 3201, 'setofftype': 'a', 'setoffname': 'FA'}, "
                + "{'setoffsetting': 3202, 'setofftype': 'a', 'setoffname': 'FB'}]"));
        // 3201 + 2002 = 3202 + 2001 on the same day: both forecasts count
        data.put("mds_fnreport", JSONArray.parseArray("[{'id': 3301, 'setid': 3201, 'materialid': 2002, 'srcmaterialid': 2002, "
                + "'fordate': '2026-12-21', 'forecastqty': 7}, {'id': 3302, 'setid': 3202, 'materialid': 2001, 'srcmaterialid': 2001, "
                + "'fordate': '2026-12-21', 'forecastqty': 4}]"));
        DynamicObject log = run();
        // FA 7 is M2's own forecast. FB 4 is M1's forecast, which also appears under its child row
        // 2002/2001 with the parent's quantity of 4.
        assertEquals(example("2002/2002 FA 7 0 0", "2001/2001 FB 4 6001 6101", "2002/2001 FB 4 6001 6101"), rows(log));
    }

    @Test
    void safetyStockOfTheParentAndASupplyToCancelTakeTheirTypesFromTheDefinition() throws Exception {
        define().put("safetystock", "SS");
        define().put("supplysluggishtype", "Z");
        // a private (7) safety stock replaces a global shared (5) one of the same material, and adds to one of another strategy (6)
        data.put("mds_safetystock", JSONArray.parseArray("[{'id': 3401, 'createorg': 100, 'material': 2001, 'qty': 3, 'ctrlstrategy': '5', "
                + "'enable': '1', 'status': 'C', 'saftytype': 'B', 'effecttime': '2020-01-01', 'loseeffecttime': '2099-12-31'}, "
                + "{'id': 3402, 'createorg': 100, 'material': 2001, 'qty': 2, 'ctrlstrategy': '6', "
                + "'enable': '1', 'status': 'C', 'saftytype': 'B', 'effecttime': '2020-01-01', 'loseeffecttime': '2099-12-31'}, "
                + "{'id': 3403, 'createorg': 100, 'material': 2001, 'qty': 5, 'ctrlstrategy': '7', "
                + "'enable': '1', 'status': 'C', 'saftytype': 'B', 'effecttime': '2020-01-01', 'loseeffecttime': '2099-12-31'}]"));
        // M3 has no demand: its purchase order is suggested 建议取消
        data.getJSONArray("pm_purorderbill").add(JSONObject.parseObject("{'id': 700302, 'billno': 'PO-2', 'org': 100, "
                + "'billentry': [{'material': 2003, 'qty': 6, 'deliverydate': '2026-12-28'}]}"));
        DynamicObject log = run();
        // The SS quantity 7 is the private 5 plus the strategy-6 2, with the global 3 replaced. It
        // appears for M1 and for the M2 row under M1, while M3's unused order takes the Z type.
        assertEquals(example("2001/2001 SS 7 6001 6101", "2002/2001 SS 7 6001 6101", "2003/2003 Z_采购订单 6 0 0"), rows(log));
    }
}
