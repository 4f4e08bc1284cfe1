/*
 * Runs an example data set through a step graph built from a space-separated list of step names
 * and returns the reloaded run log. For each name it registers an algorithm, adds a graph vertex,
 * and links each vertex to the one before it, so the steps form one straight chain. The graph XML
 * and cell data go into the first business plan before the data is loaded. The run log is created
 * from the data's "run" object and handed to a starter. The run must leave the thread pools idle
 * within 60 seconds before the log is reloaded. The small helpers read the reloaded log's entry
 * rows and sub-entry rows.
 */
package kd.mmc.mrp.controlnode.framework.step;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.mservice.mrp.MRPRunnerImpl;
import kd.mmc.mrp.controlnode.mservice.mrp.RecordingStep;

/** Runs an example data file through MRPRunnerImpl.mrpStarter with a graph of the named steps in a chain. */
final class ExampleRun {

    private ExampleRun() {
    }

    /** Step class names of framework/step, or "probe" for RecordingStep; returns the ended run log. */
    static DynamicObject run(JSONObject data, String steps) throws Exception {
        return run(data, steps, runLog -> new MRPRunnerImpl().mrpStarter(runLog));
    }

    /** The same, started by the given start of MRPRunnerImpl (e.g. pomStarter). */
    static DynamicObject run(JSONObject data, String steps, Consumer<DynamicObject> starter) throws Exception {
        JSONArray algos = new JSONArray();
        StringBuilder xml = new StringBuilder("<root>");
        JSONObject cells = new JSONObject();
        String[] names = steps.split(" ");
        for (int i = 0; i < names.length; i++) {
            // The name "probe" selects RecordingStep, so a test can read the run's state at that
            // point in the chain; any other name must be a class in this package.
            String cls = "probe".equals(names[i]) ? RecordingStep.class.getName() : "kd.mmc.mrp.controlnode.framework.step." + names[i];
            // Algorithm ids count up from 300101, so the steps "A B C" get 300101, 300102 and
            // 300103.
            algos.add(JSONObject.parseObject("{'id': " + (300101 + i) + ", 'name': '" + names[i] + "', 'algoimpletcalss': '" + cls + "'}"));
            // Vertex ids start at 2 (i + 2), so the cell map and the edges below use the same
            // numbering.
            xml.append("<mxCell id='").append(i + 2).append("' value='").append(names[i]).append("' vertex='1'/>");
            if (i > 0) {
                // Each edge joins the previous vertex (i + 1) to this one (i + 2); for three steps
                // that gives e1 2→3 and e2 3→4.
                xml.append("<mxCell id='e").append(i).append("' edge='1' source='").append(i + 1).append("' target='").append(i + 2).append("'/>");
            }
            // Each vertex id points to its algorithm id, which is how the graph cell finds the
            // step class.
            cells.put(String.valueOf(i + 2), JSONObject.parseObject("{'algomodel': '" + (300101 + i) + "'}"));
        }
        data.put("mrp_algoregister", algos);
        JSONObject plan = data.getJSONArray("mrp_businessplan").getJSONObject(0);
        plan.put("xml_tag", xml.append("</root>").toString());
        plan.put("cellsdata_tag", cells.toJSONString());
        Launcher.loadData(data);
        DynamicObject runLog = Launcher.createRunLog(data.getJSONObject("run"));
        starter.accept(runLog);
        // Reading the log before the pools are idle could return a log the run has not finished
        // writing.
        assertTrue(ThreadPools.awaitIdle(60000L));
        return BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log");
    }

    static DynamicObject step(DynamicObject log, int idx) {
        return log.getDynamicObjectCollection("entryentity").get(idx);
    }

    /**
     * The result has one value per entry row, in row order, read from the entryprocessdata field
     * as an int.
     */
    static List<Integer> amounts(DynamicObject log) {
        List<Integer> amounts = new ArrayList<>();
        log.getDynamicObjectCollection("entryentity").forEach(e -> amounts.add(e.getInt("entryprocessdata")));
        return amounts;
    }

    /** The detail messages of the sub-steps (e.g. the low-level codes of the net-demand calculation). */
    static List<String> subSteps(DynamicObject log) {
        List<String> msgs = new ArrayList<>();
        log.getDynamicObjectCollection("subentryentity").forEach(e -> msgs.add(e.getString("entrydetailmsg")));
        return msgs;
    }
}
