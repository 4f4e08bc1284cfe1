/*
 * Loads the report scheme and builds the period parameters map. It also locates a date's period,
 * flags top-level demand rows, and creates, fills and saves report bills. The params map from
 * createParams is shared state: getPeriodIndex, getColumns, newBill and toDateQty read its
 * periods, columns, startdate and enddate keys, so it must be built before any of them is called.
 */
package kd.mmc.mrp.rpt.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.enums.DateType;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.rpt.entity.RptSchemeInfo;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * 报表方案与报表的时间段
 */
public class RptUtils {

    /** 报表类型的已审核、可用的报表方案（orgId 为 0 时不限组织），没有时为空 */
    public static RptSchemeInfo getRptSchemeInfo(long orgId, String rptType) {
        QFilter filter = new QFilter("rpttype", "=", rptType);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        if (orgId != 0L) {
            filter.and(new QFilter("createorg", "=", orgId));
        }
        // Ordered by id and limited to one row, so when several schemes match, the one with the
        // lowest id is used.
        DynamicObjectCollection schemes = QueryServiceHelper.query("mrp_rptscheme", "id, periodtype", new QFilter[] {filter}, "id", 1);
        if (schemes.isEmpty()) {
            return null;
        }
        DynamicObject scheme = schemes.get(0);
        QFilter idFilter = new QFilter("id", "=", scheme.getLong("id"));
        // Plans and sources are multi-valued fields, each read by its own query on the chosen
        // scheme id.
        return new RptSchemeInfo(ids("plans.fbasedataid", idFilter), ids("sources.fbasedataid", idFilter), scheme.getString("periodtype"));
    }

    private static List<Long> ids(String field, QFilter idFilter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_rptscheme", field + " value", new QFilter[] {idFilter})) {
            // Zero values are skipped, so a scheme with no plans or sources yields an empty list.
            if (row.getLong("value") != 0L) {
                ids.add(row.getLong("value"));
            }
        }
        return ids;
    }

    /**
     * 报表参数：periodtype；periods 为自最早需求日期所在时间段起、至最晚需求日期所在时间段止的各段 {起始日, 下一段起始日}；
     * columns 为各段的列名（日 yyyy-MM-dd，周 起-止，月 yyyy-MM）；startdate、enddate 为首段起始日与末段最后一日
     */
    public static Map<String, Object> createParams(RptSchemeInfo info, Date minDemandDate, Date maxDemandDate) {
        String type = info.getPeriodType();
        List<Date[]> periods = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        // If either date is null, no periods are built and startdate and enddate stay unset, so
        // every period lookup returns -1 and the bill header gets null dates.
        if (minDemandDate != null && maxDemandDate != null) {
            Date start = periodStart(type, minDemandDate);
            // Steps from the period containing the earliest date until a period would start after
            // the latest; e.g. monthly with demand in the third and fifth months yields three
            // periods, the fourth month included.
            while (!start.after(maxDemandDate)) {
                Date next = add(type, start);
                // The period's last day is one day before the next start; it is used for the week
                // column and for enddate.
                Date end = add(DateType.DAY.getValue(), next, -1);
                periods.add(new Date[] {start, next});
                if (DateType.DAY.getValue().equals(type)) {
                    columns.add(DateUtils.formatDate(start));
                } else if (DateType.MONTH.getValue().equals(type)) {
                    columns.add(DateUtils.formatMonthDate(start));
                } else {
                    columns.add(DateUtils.formatDate(start) + "-" + DateUtils.formatDate(end));
                }
                // Overwritten on each pass, so it ends as the last day of the final period.
                params.put("enddate", end);
                start = next;
            }
            params.put("startdate", periods.get(0)[0]);
        }
        params.put("periodtype", type);
        params.put("periods", periods);
        params.put("columns", columns);
        return params;
    }

    /** 日期所在时间段的序号，不在报表时间段内为 -1 */
    @SuppressWarnings("unchecked")
    static int getPeriodIndex(Map<String, Object> params, Date date) {
        List<Date[]> periods = (List<Date[]>) params.get("periods");
        // A null date or an empty period list gives -1.
        for (int i = 0; date != null && i < periods.size(); i++) {
            // Periods are half-open: a date equal to a period's next start belongs to the
            // following period.
            if (!date.before(periods.get(i)[0]) && date.before(periods.get(i)[1])) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    static List<String> getColumns(Map<String, Object> params) {
        return (List<String>) params.get("columns");
    }

    /**
     * 计算明细加字段 isdemandmaterial：'1' 为其来源单据（需求来源单号，为空时取单号）的各明细中低位码最小的，即顶层需求物料，否则 '0'；
     * prefix 为明细字段名的前缀
     */
    static DataSet markDemandMaterial(DataSet detail, String prefix) {
        String[] fields = detail.getRowMeta().getFieldNames();
        // srcbillkey is the requirement source bill number, or the bill number when that is null
        // or empty, so rows of one source bill share a key.
        DataSet keyed = detail.addField(String.format("case when %1$sreqsourcebillno == null or %1$sreqsourcebillno == '' then %1$sbillno "
            + "else %1$sreqsourcebillno end", prefix), "srcbillkey");
        // copy() lets the keyed set feed both this grouping and the join below.
        DataSet minLlc = keyed.copy().groupBy("srcbillkey").min(String.format("cast(%sllc as Integer)", prefix), "minllc").finish();
        List<String> select = new ArrayList<>(Arrays.asList(fields));
        // Every row whose llc equals its bill's minimum gets '1', so ties mark several rows; both
        // sides are cast to Integer so the comparison is numeric.
        select.add(String.format("case when cast(%sllc as Integer) == minllc then '1' else '0' end isdemandmaterial", prefix));
        // The join adds minllc to each row; the final select keeps the original fields plus the
        // flag and drops srcbillkey and minllc.
        return keyed.leftJoin(minLlc).on("srcbillkey", "srcbillkey").select(keyed.getRowMeta().getFieldNames(), new String[] {"minllc"})
            .finish().select(String.join(",", select));
    }

    /** 报表单据的表头：运算号、报表时间段 */
    static DynamicObject newBill(String entityName, String runNumber, Map<String, Object> params) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
        bill.set("caculatelog", runNumber);
        bill.set("startdate", params.get("startdate"));
        bill.set("enddate", params.get("enddate"));
        // The period column names are stored in the header as a JSON array.
        bill.set("dateinfo_tag", JSON.toJSONString(getColumns(params)));
        bill.set("createtime", new Date());
        return bill;
    }

    /** 有分录时保存报表单据 */
    static void saveBill(DynamicObject bill) {
        // A bill without entries is not saved.
        if (!bill.getDynamicObjectCollection("entryentity").isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    /** 各时间段的数量（列名 -> 数量，略去为零的段）；qtys 中第 offset + i * step 个为第 i 段 */
    static String toDateQty(Map<String, Object> params, Object[] qtys, int offset, int step) {
        Map<String, Object> dateQty = new LinkedHashMap<>();
        List<String> columns = getColumns(params);
        for (int i = 0; i < columns.size(); i++) {
            BigDecimal qty = (BigDecimal) qtys[offset + i * step];
            // Null and zero quantities are left out; e.g. columns a, b, c with supplies 5, 0, 2 at
            // positions 1, 3, 5 give {a:5, c:2}, in period order.
            if (qty != null && qty.signum() != 0) {
                dateQty.put(columns.get(i), qty);
            }
        }
        return JSON.toJSONString(dateQty);
    }

    /** 时间段的起始日：日为当天，周为周一（缺省），月为一日 */
    private static Date periodStart(String type, Date date) {
        // Any type other than month or day is treated as week.
        if (DateType.MONTH.getValue().equals(type)) {
            return DateUtils.getFirstDayOfMonth(date);
        }
        if (DateType.DAY.getValue().equals(type)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            OrgBasedCalendarModel.nomalize(cal);
            return cal.getTime();
        }
        return DateUtils.getMondayDateOfWeek(date);
    }

    private static Date add(String type, Date date) {
        return add(type, date, 1);
    }

    private static Date add(String type, Date date, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (DateType.MONTH.getValue().equals(type)) {
            cal.add(Calendar.MONTH, amount);
        } else if (DateType.DAY.getValue().equals(type)) {
            cal.add(Calendar.DATE, amount);
        } else {
            // The week step is also the fallback for any other type, matching periodStart; an
            // amount of -1 steps back one day, week or month.
            cal.add(Calendar.DATE, 7 * amount);
        }
        return cal.getTime();
    }
}
