/*
 * Builds the filters that select bills left by earlier MRP runs, and deletes those bills by
 * publishing clear events in batches. The filter lists are plain QFilter lists that the caller
 * combines; getDeleteAuditBillFilters and addCollaborativeorderBillStatusFilter swap out the bill
 * status condition. Both clearHisData overloads split the ids into batches of
 * PLAN_ORDER_CLEAR_BATCH and hand each batch to publishClearEvent. That method counts bills and
 * entries, then publishes one event per batch through the context's MQ manager without waiting.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;

/**
 * 清理运算历史数据（以前运算生成的计划订单、协同计划单）
 */
public class MRPClearDataUtil {

    private static final String BILLSTATUS = "billstatus";
    /** 数据来源：MRP运算 */
    private static final String DATASOURCE_MRP = "B";

    /**
     * 以前运算生成、未审核的单据：需求组织、供应组织条件，暂存或已提交，数据来源为MRP运算
     */
    public static List<QFilter> getMRPClearHistoryDataFilter(IMRPEnvProvider ctx, QFilter requireOrgFilter, QFilter supplyOrgFilter) {
        // The returned list is a mutable ArrayList, so the methods below can later replace its
        // status condition.
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(requireOrgFilter);
        filters.add(supplyOrgFilter);
        filters.add(getUnAuditFilter());
        filters.add(new QFilter("datasource", "=", DATASOURCE_MRP));
        return filters;
    }

    /**
     * 已审核、订单类型在自动投放类型中的单据：filters 去掉 baseFilters 的单据状态条件，换成已审核与订单类型
     */
    public static List<QFilter> getDeleteAuditBillFilters(List<QFilter> baseFilters, List<QFilter> filters, List<String> orderTypes) {
        List<QFilter> ret = new ArrayList<>(filters);
        for (QFilter filter : baseFilters) {
            if (BILLSTATUS.equals(filter.getProperty())) {
                // List.remove matches by QFilter equality with the base list's entries, so a
                // status filter in filters that is not in baseFilters stays.
                ret.remove(filter);
            }
        }
        ret.add(new QFilter(BILLSTATUS, "=", PlanOrderStatus.AUDITED.getValue()));
        ret.add(new QFilter("ordertype", "in", orderTypes));
        return ret;
    }

    /**
     * 协同计划单只清理暂存、已提交的：替换列表中的单据状态条件
     */
    public static void addCollaborativeorderBillStatusFilter(List<QFilter> filters) {
        // Unlike getDeleteAuditBillFilters, this removes every status condition by property name
        // and changes the list in place.
        filters.removeIf(filter -> BILLSTATUS.equals(filter.getProperty()));
        filters.add(getUnAuditFilter());
    }

    /**
     * 分批发出清理事件删除数据集中的单据（每批 PLAN_ORDER_CLEAR_BATCH 张），不等待应答
     *
     * @return {单据数, 单据分录数}
     */
    public static int[] clearHisData(DataSet ids, IMRPEnvProvider ctx, String entityName, String tag,
            Class<? extends MRPEvent> eventClass) {
        int batchSize = (int) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_CLEAR_BATCH);
        int[] counts = new int[2];
        List<Long> batch = new ArrayList<>();
        for (Row row : ids) {
            batch.add(row.getLong("id"));
            // Example: a batch size of 500 with 1200 ids publishes batches of 500, 500 and the
            // remaining 200, and returns 1200 as the bill count.
            if (batch.size() >= batchSize) {
                publishClearEvent(batch, ctx, entityName, tag, eventClass, counts);
                batch = new ArrayList<>();
            }
        }
        if (!batch.isEmpty()) {
            publishClearEvent(batch, ctx, entityName, tag, eventClass, counts);
        }
        return counts;
    }

    /**
     * 分批发出清理事件删除这些单据（选单、选料运算清理本次计算物料的历史单据），不等待应答
     */
    public static void clearHisData(Set<Long> ids, IMRPEnvProvider ctx, String entityName, String tag,
            Class<? extends MRPEvent> eventClass, boolean flag) {
        int batchSize = (int) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_CLEAR_BATCH);
        List<Long> all = new ArrayList<>(ids);
        for (int i = 0; i < all.size(); i += batchSize) {
            // Each batch is a subList view of all; the counts array is discarded, so this overload
            // reports no totals.
            publishClearEvent(all.subList(i, Math.min(all.size(), i + batchSize)), ctx, entityName, tag, eventClass, new int[2]);
        }
    }

    private static void publishClearEvent(List<Long> ids, IMRPEnvProvider ctx, String entityName, String tag,
            Class<? extends MRPEvent> eventClass, int[] counts) {
        // counts is shared across batches: index 0 sums the bill ids, and index 1 sums the entry
        // rows found for them.
        counts[0] += ids.size();
        try (DataSet entries = QueryServiceHelper.queryDataSet(tag, entityName, "entryentity.id",
                new QFilter[] { new QFilter("id", "in", ids), new QFilter("entryentity.id", ">", 0L) }, null)) {
            while (entries.hasNext()) {
                entries.next();
                counts[1]++;
            }
        }
        MRPEvent event;
        try {
            // The event class needs a public no-argument constructor; any reflection failure is
            // rethrown as IllegalStateException.
            event = eventClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER, entityName);
        event.setParam(MultiThreadCacheKey.KEY_BILL_IDS, ids);
        ctx.getMQManager().publishCalcEvent(event);
    }

    private static QFilter getUnAuditFilter() {
        return new QFilter(BILLSTATUS, "in", new String[] { PlanOrderStatus.SAVED.getValue(), PlanOrderStatus.SUBMITED.getValue() });
    }
}
