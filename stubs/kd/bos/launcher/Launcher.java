// Stand-in for the Kingdee Cosmic platform (kd.bos): the example's part of the host. It boots the stand-in platform on a
// data file, creates the run log, calls an MRP service the way the platform would, waits for the run and prints its log.
package kd.bos.launcher;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Pls;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SMaterPlan;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlan;
import kd.mmc.mrp.controlnode.mservice.mrp.AutoExecuteSelectPlanService;
import kd.mmc.mrp.controlnode.mservice.mrp.MRPRunnerImpl;
import kd.mmc.mrp.controlnode.mservice.mrp.RunCPSServiceImpl;
import kd.bos.exception.KDException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

/**
 * Usage: Launcher DATA_FILE METHOD [ARGS]
 *   METHOD: mrpStarter | pomStarter | mrpStarterByBizPlan BIZ_PLAN_ID | clearMutexByPlanId PLAN_ID ENTITY
 *         | pls (MRPRunner4Pls on the run log) | task CLASS key=value... (a scheduled task, which makes its own run logs)
 *         | autoExecuteSelectPlan4PlanGram PLAN ENTITY FIELD IDS [BIZPLAN [ONLYSELECT [SINGLE]]] (the service makes its run log)
 *         | selectMaterialPlan ORG:MAT[:SCOPE],... [single] (MRPRunner4SMaterPlan on the run log)
 *         | simulate BILL_ID (the simulation form's part: MRPRunner4SPlan on the bill's lines, on mrpStarter's env with simulationbillid)
 *         | startCPS PLAN_NUMBER ENTITY BILLNO[:LINE],... (the full-kit form's part: RunCPSServiceImpl.startCPS makes its run log)
 * DATA_FILE: a JSON object; "user" is the calling user's id, "run" the fields of the run log to create, and every
 * other key an entity whose rows (objects of field values, entries as arrays of rows) are saved first.
 */
public class Launcher {

    private static final long RUN_TIMEOUT_MILLIS = 10 * 60 * 1000L;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Launcher DATA_FILE mrpStarter|pomStarter|mrpStarterByBizPlan ID|clearMutexByPlanId PLAN_ID ENTITY|pls|task CLASS key=value..."
                    + "|autoExecuteSelectPlan4PlanGram PLAN ENTITY FIELD IDS [BIZPLAN [ONLYSELECT [SINGLE]]]|selectMaterialPlan ORG:MAT[:SCOPE],... [single]|simulate BILL_ID|startCPS PLAN_NUMBER ENTITY BILLNO[:LINE],...");
            System.exit(2);
        }
        JSONObject data = readData(args[0]);
        RequestContext.set(new RequestContext(data.getLongValue("user")));
        DB.reset();
        loadData(data);
        if ("task".equals(args[1])) {
            runTask(args[2], Arrays.copyOfRange(args, 3, args.length));
            return;
        }
        if ("autoExecuteSelectPlan4PlanGram".equals(args[1])) {
            autoExecuteSelectPlan(Arrays.copyOfRange(args, 2, args.length));
            return;
        }
        if ("startCPS".equals(args[1])) {
            startCPS(args[2], args[3], args[4]);
            return;
        }
        DynamicObject runLog = createRunLog(data.getJSONObject("run"));
        MRPRunnerImpl service = new MRPRunnerImpl();
        switch (args[1]) {
            case "mrpStarter":
                service.mrpStarter(runLog);
                break;
            case "pomStarter":
                service.pomStarter(runLog);
                break;
            case "mrpStarterByBizPlan":
                service.mrpStarterByBizPlan(runLog, Long.valueOf(args[2]));
                break;
            case "clearMutexByPlanId":
                service.clearMutexByPlanId(args[2], args[3]);
                System.out.println("mutex cleared: " + args[3] + " " + args[2]);
                return;
            case "pls":
                new MRPRunner4Pls().run(MRPIntegrateFactory.createMRPEnv(runLog));
                break;
            case "selectMaterialPlan":
                selectMaterialPlan(runLog, args[2], args.length > 3 && "single".equals(args[3]));
                break;
            case "simulate":
                simulate(runLog, args[2]);
                break;
            default:
                throw new IllegalArgumentException("unknown method: " + args[1]);
        }
        if (!ThreadPools.awaitIdle(RUN_TIMEOUT_MILLIS)) {
            throw new IllegalStateException("the run did not end in time");
        }
        System.out.print(formatRunLog(runLog.getPkValue()));
    }

    /** Creates the task by class name as the scheduler does, calls execute with the key=value parameters and prints every run log. */
    private static void runTask(String className, String[] params) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (String param : params) {
            int eq = param.indexOf('=');
            map.put(param.substring(0, eq), param.substring(eq + 1));
        }
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), map);
        if (!ThreadPools.awaitIdle(RUN_TIMEOUT_MILLIS)) {
            throw new IllegalStateException("the runs did not end in time");
        }
        for (DynamicObject log : EntityStore.query("mrp_caculate_log", "id,runtype,plantype,plangramentity,plangram", null, "number")) {
            System.out.printf("run type %s (%s), scheme %s %s%n", log.get("runtype"), log.get("plantype"), log.get("plangramentity"), log.get("plangram"));
            System.out.print(formatRunLog(log.get("id")));
        }
    }

    /**
     * The select-bill form's call: PLAN ENTITY FIELD IDS [BIZPLAN [ONLYSELECT [SINGLE]]], the bills whose FIELD is in IDS;
     * the overload by argument count. Prints the run log number and, once the run ends, the log; a business error's
     * message ends the program with 1.
     */
    private static void autoExecuteSelectPlan(String[] a) throws InterruptedException {
        Long planId = Long.valueOf(a[0]);
        List<Long> ids = new ArrayList<>();
        for (String id : a[3].split(",")) {
            ids.add(Long.valueOf(id));
        }
        QFilter filter = new QFilter(a[2], "in", ids);
        AutoExecuteSelectPlanService service = new AutoExecuteSelectPlanService();
        String number;
        try {
            if (a.length == 4) {
                number = service.autoExecuteSelectPlan4PlanGram(planId, a[1], filter);
            } else if (a.length == 5) {
                number = service.autoExecuteSelectPlan4PlanGram(planId, a[1], filter, Long.valueOf(a[4]));
            } else if (a.length == 6) {
                number = service.autoExecuteSelectPlan4PlanGram(planId, a[1], filter, Long.valueOf(a[4]), Boolean.parseBoolean(a[5]));
            } else {
                number = service.autoExecuteSelectPlan4PlanGram(planId, a[1], filter, Boolean.parseBoolean(a[6]), Long.valueOf(a[4]),
                        Boolean.parseBoolean(a[5]));
            }
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("run log number: " + number);
        if (!ThreadPools.awaitIdle(RUN_TIMEOUT_MILLIS)) {
            throw new IllegalStateException("the run did not end in time");
        }
        Object id = EntityStore.query("mrp_caculate_log", "id", new QFilter[] { new QFilter("number", "=", number) }, null).get(0).get("id");
        System.out.print(formatRunLog(id));
    }

    /** The select-material service's part: ORG:MAT[:SCOPE],... are the chosen materials of each org (plan scope 0 when not given). */
    private static void selectMaterialPlan(DynamicObject runLog, String materials, boolean single) {
        Set<String> mIds = new HashSet<>();
        Map<String, Map<String, Set<String>>> org2material = new HashMap<>();
        for (String item : materials.split(",")) {
            String[] parts = item.split(":");
            mIds.add(parts[1]);
            org2material.computeIfAbsent(parts[0], k -> new HashMap<>()).computeIfAbsent(parts[1], k -> new HashSet<>())
                    .add((parts.length > 2 ? parts[2] : "0") + "\u0001" + "0");
        }
        new MRPRunner4SMaterPlan(mIds, org2material, single).run(MRPIntegrateFactory.createMRPEnv(runLog));
    }

    public static JSONObject readData(String file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** Saves the rows of every entity key of the data (all keys but "user" and "run"). */
    public static void loadData(JSONObject data) {
        for (Map.Entry<String, Object> entity : data.entrySet()) {
            if ("user".equals(entity.getKey()) || "run".equals(entity.getKey())) {
                continue;
            }
            for (Object row : (JSONArray) entity.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(obj, (JSONObject) row);
                SaveServiceHelper.save(new DynamicObject[] { obj });
            }
        }
    }

    /** Creates and saves the run log as the platform's run form does: the given fields, started now. */
    public static DynamicObject createRunLog(JSONObject run) {
        DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("mrp_caculate_log");
        fill(runLog, run);
        runLog.set("startdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] { runLog });
        return runLog;
    }

    public static String formatRunLog(Object runLogId) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(runLogId, "mrp_caculate_log");
        StringBuilder out = new StringBuilder();
        out.append("run log ").append(runLog.getString("number")).append(": calculatestatus=")
                .append(runLog.getString("calculatestatus")).append(", summin=").append(runLog.getBigDecimal("summin").stripTrailingZeros().toPlainString())
                .append(System.lineSeparator());
        for (DynamicObject step : runLog.getDynamicObjectCollection("entryentity")) {
            BigDecimal minutes = step.getBigDecimal("entryoperatmin");
            out.append(String.format("  %d. %s | result: %s | data: %d | min: %s | %s%n", step.getInt("entrystepseq"),
                    step.getString("entrystepname"), step.getString("entryresult"), step.getInt("entryprocessdata"),
                    minutes == null ? "" : minutes.stripTrailingZeros().toPlainString(),
                    step.getString("entrydetailmsg") == null ? "" : step.getString("entrydetailmsg")));
        }
        return out.toString();
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> field : (row == null ? Collections.<String, Object>emptyMap() : row).entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                for (Object entryRow : (JSONArray) field.getValue()) {
                    fill(obj.getDynamicObjectCollection(field.getKey()).addNew(), (JSONObject) entryRow);
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
    }

    /** The simulation form's part: the env as mrpStarter builds it, with the simulation bill's id as custom param simulationbillid */
    /**
     * The simulation form's part: on the env mrpStarter builds, simulationbillid = the mrp_simulation bill and a select-bill
     * run (MRPRunner4SPlan) of the bill's lines (billid, billentryid) as the chosen lines of the plan program's mrp_simulation
     * requirement source, with the lines' materials.
     */
    public static void simulate(DynamicObject runLog, String billId) {
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
        env.putCustomParams("simulationbillid", billId);
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(runLog.getLong("plangram"), "mrp_planprogram");
        Long source = 0L;
        for (DynamicObject entry : plan.getDynamicObjectCollection("entryentity")) {
            if ("mrp_simulation".equals(entry.getString("entrydemandsrc_id"))) {
                source = entry.getLong("resourceregister_id");
            }
        }
        List<Object[]> lines = new ArrayList<>();
        Set<String> materials = new HashSet<>();
        for (DynamicObject entry : BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), "mrp_simulation").getDynamicObjectCollection("entryentity")) {
            lines.add(new Object[] { entry.getLong("billid"), entry.getLong("billentryid"), "entryentity", 0L, 0L, entry.getLong("org_id") });
            materials.add(String.valueOf(entry.getLong("material")));
        }
        new MRPRunner4SPlan(Collections.singletonMap(source, lines), materials).run(env);
    }

    /**
     * The full-kit (CPS) form's part: the CPS plan (mrp_cps_planpro) by number, the chosen bills of ENTITY by bill number, a
     * line (LINE, 1-based, of the bill's treeentryentity) or the whole bill; calls RunCPSServiceImpl.startCPS, waits for the
     * run and prints its log. A business error's message ends the program with 1.
     */
    private static void startCPS(String planNumber, String entity, String bills) throws InterruptedException {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mrp_cps_planpro", new QFilter[] { new QFilter("number", "=", planNumber) });
        List<Long[]> ids = new ArrayList<>();
        for (String item : bills.split(",")) {
            String[] parts = item.split(":");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("billno", "=", parts[0]) });
            Long entryId = parts.length > 1
                    ? (Long) bill.getDynamicObjectCollection("treeentryentity").get(Integer.parseInt(parts[1]) - 1).getPkValue() : null;
            ids.add(new Long[] { (Long) bill.getPkValue(), entryId });
        }
        Long logId;
        try {
            logId = new RunCPSServiceImpl().startCPS(plan == null ? 0L : (Long) plan.getPkValue(), entity, ids);
        } catch (KDException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }
        if (!ThreadPools.awaitIdle(RUN_TIMEOUT_MILLIS)) {
            throw new IllegalStateException("the run did not end in time");
        }
        System.out.print(formatRunLog(logId));
    }
}
