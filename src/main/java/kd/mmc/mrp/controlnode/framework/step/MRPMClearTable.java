/*
 * Deletes the current plan's calculation-detail records and execution-result records that were
 * created before a cutoff, which is a configured number of hours before the plan date. It first
 * queries mrp_calcdetail for the plan's old rows, collecting their ids and their run log numbers.
 * For each id it deletes the entry rows in batches and then the header row. It then finds the
 * mrp_peginfodata headers whose billno is one of the collected numbers and clears them the same
 * way. The step log gets timings and counts after each phase and after each full batch, and the
 * single params list is shared by both phases and emptied after every header.
 */
package kd.mmc.mrp.controlnode.framework.step;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 清理计算明细表、计算执行结果表历史记录
 */
public class MRPMClearTable extends AbstractMRPStep {
    private static final Log logger = LogFactory.getLog(MRPMClearTable.class);

    public MRPMClearTable(IMRPEnvProvider ctx) {
        super(ctx);
    }

    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("清理计算明细表&执行结果表历史记录", "MRPMClearTable_5", "mmc-mrp-mservice-controlnode");
    }

    /**
     * Runs three phases in a fixed order: collect, clear detail, clear results. The result phase
     * filters on the log numbers gathered in the first phase, so it cannot run before it.
     */
    @Override
    protected void innerExecute() {
        String planId = ctx.getPlanId();

        // 统计历史数据
        ORM orm = ORM.create();
        HashSet<Long> calcDetailIds = new HashSet<Long>();
        HashSet<String> runLogNums = new HashSet<String>();
        Date date = ctx.getPlanDate();
        // The config value is a span in hours. For example, 48 hours moves the cutoff back by 48 *
        // 3,600,000 = 172,800,000 ms from the plan date.
        int hours = (int) ctx.getCfgValue(EnvCfgItem.HISTORY_CLEAR_DATE_SPAN);
        // Because 60L is a long, the product is computed as a long, so large hour spans do not
        // overflow int arithmetic.
        date = new Date(date.getTime() - hours * 60L * 60L * 1000);

        IMRPExecuteLogRecorder log = ctx.createLogRecorder();
        log.updateStepLog("entrydetailmsg", ResManager.loadKDString("正在统计历史数据...", "MRPMClearTable_9", "mmc-mrp-mservice-controlnode"));
        log.saveStepLog(false);
        long logCollectime = System.currentTimeMillis();
        // The query takes the plan's detail rows created strictly before the cutoff and aliases
        // caculatelog as number, which the loop reads by that name.
        try (DataSet dataSet = orm.queryDataSet(MRPMClearTable.class.getName(), "mrp_calcdetail", "id,caculatelog number",
                new QFilter[] {
                        new QFilter("mrpplan", "=", Long.valueOf(planId)),
                        new QFilter("createtime", "<", date) })) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                calcDetailIds.add(id);

                // Several detail rows can carry the same log number; the HashSet keeps one copy of
                // each, and the later billno filter uses these numbers.
                String number = row.getString("number");
                runLogNums.add(number);
            }
        }
        // The variable now holds elapsed milliseconds, not a start time.
        logCollectime = System.currentTimeMillis() - logCollectime;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = sdf.format(date);

        log.updateStepLog("entrydetailmsg",
                String.format(
                        ResManager.loadKDString("清理[%1$s]以前的历史数据，统计历史数据耗时：%2$s(MS)，正在清理历史明细数据...", "MRPMClearTable_6", "mmc-mrp-mservice-controlnode") +
                                "", dateStr, logCollectime));
        // The tag field records, as a JSON array, which run log numbers are about to be cleared.
        log.updateStepLog("entrydetailmsg_tag", "logs: " + JSON.toJSONString(runLogNums));
        log.saveStepLog(false);


        // 清理历史明细表历史数据
        long delDetailTime = System.currentTimeMillis();
        // Every raw query and delete below goes through the "scm" route.
        DBRoute scmRoute = new DBRoute("scm");
        int detailEntrySize = 0;
        String querySql = "select fentryid from t_mrp_caldetailentry where fid = ?";
        // This is the batch size for entry deletes. If it is 0, the size check never matches after
        // an add, so all of a header's entries are flushed at once by the remainder delete.
        int clearBatch = (int) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_CLEAR_BATCH);
        List<Object[]> params = new ArrayList<>(clearBatch);
        for (Long id : calcDetailIds) {
            // A sharding hint binds fid to this header id for the duration of the block;
            // try-with-resources closes it before the next id.
            try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet("T_MRP_CALCDETAIL",
                    new HintCondition[] { new HintCondition("fid", FilterType.eq, id) });) {
                try (DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), scmRoute, querySql, new Object[] { id })) {
                    for (Row row : dataSet) {
                        params.add(new Object[] { row.getLong(0) });
                        detailEntrySize++;
                        // The batch is flushed as soon as it is full. For example, with a batch
                        // size of 1000 and 2500 entries, two deletes of 1000 run here and the last
                        // 500 are deleted after the loop.
                        if (params.size() == clearBatch) {
                            DB.executeBatch(scmRoute, "DELETE FROM T_MRP_CALDETAILENTRY WHERE FENTRYID = ?", params);
                            params.clear();
                            log.updateStepLog("entrydetailmsg",
                                    String.format(
                                            ResManager.loadKDString("清理[%1$s]以前的历史数据，统计历史数据耗时：%2$s(MS)，清理历史明细数据分录行数： %3$s", "MRPMClearTable_7",
                                                    "mmc-mrp-mservice-controlnode") +
                                                    "", dateStr, logCollectime, detailEntrySize));
                            log.saveStepLog(false);
                        }
                    }
                }
                // The leftover entries are flushed before the header is deleted, which also leaves
                // params empty for the next header and for the result phase.
                if (!params.isEmpty()) {
                    DB.executeBatch(scmRoute, "DELETE FROM T_MRP_CALDETAILENTRY WHERE FENTRYID = ?", params);
                    params.clear();
                }
                // The header row is deleted only after all its entry rows are gone.
                DB.execute(scmRoute, "DELETE FROM T_MRP_CALCDETAIL WHERE FID = " + id);
            }
        }
        // The elapsed time covers the entry and header deletes for every collected id.
        delDetailTime = System.currentTimeMillis() - delDetailTime;

        log.updateStepLog("entrydetailmsg",
                String.format(
                        ResManager.loadKDString("清理[%1$s]以前的历史数据，统计历史数据耗时：%2$s(MS)，清理历史明细数据分录行数： %3$s, 清理历史明细数据耗时：%4$s(MS)，正在清理执行结果表历史数据...", "MRPMClearTable_8", "mmc-mrp-mservice-controlnode") +
                                "", dateStr, logCollectime, detailEntrySize, delDetailTime));
        log.saveStepLog(false);


        // 清理执行结果表
        long delPegTime = System.currentTimeMillis();
        // The SQL variable is reused to read the entry ids of the result table.
        querySql = "select fentryid from t_mrp_peginfodataentry where fid = ?";
        int pageEntrySize = 0;
        // Result headers must match one of the collected log numbers and must also be older than
        // the same cutoff.
        try (DataSet dataSet = orm.queryDataSet(MRPMClearTable.class.getName(), "mrp_peginfodata", "id",
                new QFilter[] {
                        new QFilter("billno", "in", runLogNums),
                        new QFilter("createtime", "<", date) })) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column 0 is the id, the only selected field.
                Long id = row.getLong(0);
                try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet("T_MRP_PEGINFODATA",
                        new HintCondition[] { new HintCondition("fid", FilterType.eq, id) });) {
                    try (DataSet entryDataSet = DB.queryDataSet(this.getClass().getSimpleName(), scmRoute, querySql, new Object[] { id })) {
                        for (Row entryRow : entryDataSet) {
                            params.add(new Object[] { entryRow.getLong(0) });
                            pageEntrySize++;
                            // The batching here is the same as in the detail phase. The progress
                            // message also repeats the totals from the detail phase.
                            if (params.size() == clearBatch) {
                                DB.executeBatch(scmRoute, "DELETE FROM T_MRP_PEGINFODATAENTRY WHERE FENTRYID = ?", params);
                                params.clear();
                                log.updateStepLog("entrydetailmsg",
                                        String.format(
                                                ResManager.loadKDString("清理[%1$s]以前的历史数据，统计历史数据耗时：%2$s(MS)，清理历史明细数据分录行数： %3$s, 清理历史明细数据耗时：%4$s(MS)，清理执行结果表历史数据分录行数： %5$s", "MRPMClearTable_10",
                                                        "mmc-mrp-mservice-controlnode") + "", dateStr, logCollectime, detailEntrySize, delDetailTime,
                                                pageEntrySize));
                                log.saveStepLog(false);
                            }
                        }
                    }
                    // Leftover entries for this header are deleted before the header itself.
                    if (!params.isEmpty()) {
                        DB.executeBatch(scmRoute, "DELETE FROM T_MRP_PEGINFODATAENTRY WHERE FENTRYID = ?", params);
                        params.clear();
                    }
                    DB.execute(scmRoute, "DELETE FROM T_MRP_PEGINFODATA WHERE FID = " + id);
                }


            }
        }
        delPegTime = System.currentTimeMillis() - delPegTime;

        log.updateStepLog("entrydetailmsg",
                String.format(
                        ResManager.loadKDString("清理[%1$s]以前的历史数据，统计历史数据耗时：%2$s(MS)，清理历史明细数据分录行数： %3$s, 清理历史明细数据耗时：%4$s(MS)，清理执行结果表历史数据分录行数： %5$s，清理执行结果表历史数据耗时：%6$s(MS)", "MRPMClearTable_11",
                                "mmc-mrp-mservice-controlnode") + "", dateStr, logCollectime, detailEntrySize, delDetailTime, pageEntrySize, delPegTime));
        log.saveStepLog(false);

        // The amount reported is the number of detail headers found, not the number of entry rows
        // or result rows removed.
        dataAmount = calcDetailIds.size();
    }

}
