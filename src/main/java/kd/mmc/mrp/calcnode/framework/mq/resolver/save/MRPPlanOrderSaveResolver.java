/*
 * Saves the new planned orders of one material. For a save-data event it reads the material's
 * planned orders from the run cache and builds one plan order bill per order, in the saved state
 * with the MRP data source. It saves all the bills in one call, then writes each bill's id and
 * number back into the cached order at the same position. Later saves of calculation details can
 * then point at the bills. The event's reply count for its tag grows by the number of bills.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPSaveDataEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;

/**
 * 保存计划订单事件的解析器：把物料在运算缓存中的新计划订单保存为计划订单（暂存，数据来源MRP运算），
 * 并把计划订单的id、编号写回缓存中的明细（supplybillid、supplybillno），之后保存的计算明细指向它
 */
public class MRPPlanOrderSaveResolver implements IEventResolver {

    /** 数据来源：MRP运算 */
    private static final String DATASOURCE_MRP = "B";

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        MRPSaveDataEvent saveEvent = (MRPSaveDataEvent) event;
        String materialId = saveEvent.getMaterialId();
        // The write-back below pairs orders.get(i) with bills.get(i), so this list's order must
        // not change between building and saving.
        List<Map<String, Object>> orders = MRPCacheManager.getInst().getPlanOrders(ctx, materialId);
        // The bill entity comes from the require data model's output type, and the same name is
        // passed to the code rule.
        String entityName = ctx.getService(RequireDataModel.class).getOutputType();
        // Loaded once per event and keyed by org id, so each order only does a map lookup.
        Map<Long, DynamicObject> materialPlans = getMaterialPlans(materialId);
        List<DynamicObject> bills = new ArrayList<>(orders.size());
        for (Map<String, Object> order : orders) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
            Object supplyOrg = order.get("supplyorg");
            bill.set("billstatus", PlanOrderStatus.SAVED.getValue());
            bill.set("datasource", DATASOURCE_MRP);
            bill.set("org", order.get("requireorg"));
            bill.set("proorpurorg", supplyOrg);
            bill.set("material", order.get("material"));
            // The supply org is matched as a Long against the plan's createorg. A null org looks
            // up the null key and finds no plan, which leaves materialplanid and planpersonid
            // null.
            DynamicObject materialPlan = materialPlans.get(supplyOrg == null ? null : Long.valueOf(supplyOrg.toString()));
            bill.set("materialplanid", materialPlan == null ? null : materialPlan.getLong("id"));
            bill.set("planpersonid", materialPlan == null ? null : materialPlan.getLong("operator"));
            // 订单类型：自制件 A，外购件 B
            bill.set("ordertype", "10030".equals(order.get("materialattr")) ? "A" : "10040".equals(order.get("materialattr")) ? "B" : "");
            bill.set("planprogram", Long.valueOf(ctx.getPlanId()));
            bill.set("planoperatenum", ctx.getRunLogNumber());
            bill.set("orderqty", order.get("supplyqty"));
            bill.set("orderdate", order.get("orderdate"));
            bill.set("availabledate", order.get("supplydate"));
            // The number is asked for after every field is set and is passed the supply org as a
            // string; a null org is passed as "null".
            bill.set("billno", CodeRuleServiceHelper.getNumber(entityName, bill, String.valueOf(supplyOrg)));
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        // The ids are read back from the bills after the save, at the same index as the cached
        // orders.
        for (int i = 0; i < bills.size(); i++) {
            orders.get(i).put("supplybillid", bills.get(i).getLong("id"));
            orders.get(i).put("supplybillno", bills.get(i).getString("billno"));
        }
        // The count is added even when no orders exist, in which case zero is added.
        event.addReplyCount(saveEvent.getTag(), bills.size());
    }

    /** 物料在各组织的物料计划（mpdm_materialplan）：组织 -> 物料计划（id、计划员） */
    private Map<Long, DynamicObject> getMaterialPlans(String materialId) {
        Map<Long, DynamicObject> plans = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialplan", "id, createorg, operator",
                new QFilter[] { new QFilter("masterid", "=", Long.valueOf(materialId)) })) {
            // If several plans share a createorg, the last row read wins.
            plans.put(row.getLong("createorg"), row);
        }
        return plans;
    }
}
