/*
 * Builds one peg-info document (mrp_peginfodata) for a run log from the calculation details saved
 * for it. execute loads every detail entry through loadDetails and indexes the rows that carry a
 * demand bill number by their demand line key, which is bill id concatenated with entry id. It
 * then adds one entry for each detail that has a supply entity, and setTopDemand looks up that
 * entry's top demand in the index. The document is saved only when it has at least one entry, and
 * the entry count is returned either way.
 */
package kd.mmc.mrp.algox.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生成执行结果表：由一次运算保存的计算明细（mrp_calcdetail，caculatelog 为运算日志号）生成一张执行结果表
 * （mrp_peginfodata，billno 为运算日志号），有供给的每行明细一行分录：供给、它满足的需求，以及追溯到的顶层需求。
 * 顶层需求：明细的需求来源（reqsourcebillno，顶层需求行的 单据ID + 分录ID，空时为自己的）的需求明细，有顶层需求日期（top_require_date）时取该日期的，
 * 多行时取低位码最小的（独立需求），数量为该需求行的数量
 */
public class MRPCreatePegInfoJob {

    /**
     * Copied into plandate on every document that execute builds.
     */
    private final Date planDate;

    public MRPCreatePegInfoJob(Date planDate) {
        this.planDate = planDate;
    }

    /**
     * 阻塞执行，返回执行结果表的分录数
     */
    public int execute(String mrpContextId, String runLogNumber) {
        List<DynamicObject> details = loadDetails(runLogNumber);
        // Index of demand rows by line(). A detail without billno cannot be a top demand, so it is
        // left out; setTopDemand only finds rows from this map.
        Map<String, List<DynamicObject>> demandsByLine = new HashMap<>();
        for (DynamicObject detail : details) {
            if (StringUtils.isNotBlank(detail.getString("billno"))) {
                demandsByLine.computeIfAbsent(line(detail), k -> new ArrayList<>()).add(detail);
            }
        }
        DynamicObject pegInfo = BusinessDataServiceHelper.newDynamicObject("mrp_peginfodata");
        pegInfo.set("billno", runLogNumber);
        pegInfo.set("createtime", new Date());
        pegInfo.set("plandate", planDate);
        DynamicObjectCollection entries = pegInfo.getDynamicObjectCollection("entryentity");
        for (DynamicObject detail : details) {
            // Only details with a supply entity become entries. The others still served as demand
            // rows in the index above.
            if (StringUtils.isBlank(detail.getString("supplybillf7"))) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            entry.set("detailentryid", detail.getLong("id"));
            entry.set("material", detail.getLong("material"));
            // Supply and demand fields have the same names on the detail entry and the peg entry,
            // so they are copied one to one.
            for (String field : new String[] { "supplyorg", "supplybillf7", "supplybilltype", "supplybillid", "supplybillentryid",
                    "supplybillno", "supplydate", "supplyqty", "demandbillf7", "billid", "billentryid", "billno", "demanddate", "demandqty" }) {
                entry.set(field, detail.get(field));
            }
            setTopDemand(entry, detail, demandsByLine);
        }
        // An empty document is not saved, so a run with no supplied details leaves no record and
        // returns 0.
        if (!entries.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[] { pegInfo });
        }
        return entries.size();
    }

    /** 运算保存的计算明细分录，按保存顺序 */
    private List<DynamicObject> loadDetails(String runLogNumber) {
        // The TreeSet sorts header ids ascending and drops duplicates. Details therefore come back
        // header by header in id order, which is the order execute writes entries in.
        TreeSet<Long> ids = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_calcdetail", "id",
                new QFilter[] { new QFilter("caculatelog", "=", runLogNumber) })) {
            ids.add(row.getLong("id"));
        }
        List<DynamicObject> details = new ArrayList<>();
        for (Long id : ids) {
            // One loadSingle per header; each header's entryentity rows are appended in their
            // stored order.
            details.addAll(BusinessDataServiceHelper.loadSingle(id, "mrp_calcdetail").getDynamicObjectCollection("entryentity"));
        }
        return details;
    }

    /**
     * Finds the top demand for one detail. The line key is reqsourcebillno, or the detail's own
     * line when that is blank. Among the indexed rows for that line, rows are skipped when both
     * top_require_date and their demanddate are set and differ. Of the rest, the row with the
     * smallest llc wins, and the first found wins on ties. Example: rows with llc 2 and llc 0 for
     * the same line give the llc 0 row.
     */
    private void setTopDemand(DynamicObject entry, DynamicObject detail, Map<String, List<DynamicObject>> demandsByLine) {
        String topLine = detail.getString("reqsourcebillno");
        // A detail with neither its own demand bill number nor a source line is a supply that no
        // demand used, so its entry keeps empty top fields.
        if (StringUtils.isBlank(detail.getString("billno")) && StringUtils.isBlank(topLine)) {
            return; // 未被需求使用的供给
        }
        if (StringUtils.isBlank(topLine)) {
            topLine = line(detail);
        }
        Date topDate = detail.getDate("top_require_date");
        DynamicObject top = null;
        for (DynamicObject demand : demandsByLine.getOrDefault(topLine, new ArrayList<>())) {
            if (topDate != null && demand.getDate("demanddate") != null && !topDate.equals(demand.getDate("demanddate"))) {
                continue;
            }
            if (top == null || llc(demand) < llc(top)) {
                top = demand;
            }
        }
        // Set first so that the entry keeps the detail's top date when no matching row is found.
        // When a row is found, its demanddate overwrites this value below.
        entry.set("topdemanddate", topDate);
        if (top != null) {
            entry.set("topbillno", top.get("billno"));
            entry.set("topbillf7", top.get("demandbillf7"));
            entry.set("topbillid", top.getLong("billid"));
            entry.set("topbillentryid", top.getLong("billentryid"));
            entry.set("topmaterial", top.getLong("material"));
            entry.set("topdemanddate", top.getDate("demanddate"));
            // Uses srcdemandqty, not demandqty: the full quantity of the demand line rather than
            // the part this supply covered.
            entry.set("topdemandqty", top.getBigDecimal("srcdemandqty"));
        }
    }

    /** 需求行：单据ID + 分录ID */
    private static String line(DynamicObject detail) {
        // Plain concatenation with no separator. The balance resolver writes __REQUIRE_SOURCE__ in
        // the same form, and that value becomes reqsourcebillno, so the two keys can match.
        return detail.getLong("billid") + "" + detail.getLong("billentryid");
    }

    private static int llc(DynamicObject detail) {
        String llc = detail.getString("llc");
        // A blank llc counts as 0, the lowest level; a non-numeric value throws
        // NumberFormatException.
        return StringUtils.isBlank(llc) ? 0 : Integer.parseInt(llc.trim());
    }
}
