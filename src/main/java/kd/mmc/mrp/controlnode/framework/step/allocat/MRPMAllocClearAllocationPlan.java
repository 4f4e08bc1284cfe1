/*
 * Closes the open allocation plans of the demand organizations in the current MRP plan, as one MRP
 * step. It loads the plan, gathers the demand org of each org entry, and loads allocation plans
 * with status A for those orgs. It then uses the BOTP tracker to find plans with a downstream
 * im_transdirbill, and those stay open. The rest get status D, the current user as closer and the
 * current time as close time. They are saved in one call, and their count becomes the step's data
 * amount.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.botp.ConvertDataService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.RunLogModel;

public class MRPMAllocClearAllocationPlan extends AbstractMRPStep
{

    public MRPMAllocClearAllocationPlan(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        // The step reports the number of allocation plans it closed.
        dataAmount = clearAllocPlan();
    }
    
    private int clearAllocPlan() {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        String planEntity = runLogModel.getPlanEntity();
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(ctx.getPlanId(), planEntity);
        DynamicObjectCollection orgEntries = plan.getDynamicObjectCollection("orgentryentity");
        List<Object> orgList = new ArrayList<>(4);
        for (DynamicObject oe : orgEntries) {
            Object orgid = oe.getDynamicObject("entrydemandorg").getPkValue();
            orgList.add(orgid);
        }
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", orgList), new QFilter("status", "=", "A")};
        List<Long> allocPlanIds = new ArrayList<>(4);
        // Only id, status, closer and closetime are loaded, which are exactly the fields read or
        // written further down.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pom_allocationplan", String.join(",", "id","status", "closer", "closetime"), filters);
        for (DynamicObject bill : bills) {
            allocPlanIds.add(bill.getLong("id"));
        }
        List<Long> unCloseIds = new ArrayList<>(4);
        ConvertDataService reader = new ConvertDataService();
        // The result is keyed by source allocation plan id, with the linked target bill rows for
        // each.
        Map<Long, List<BFRow>> dirtTargetBills = BFTrackerServiceHelper.findDirtTargetBills("pom_allocationplan",
            allocPlanIds.toArray(new Long[0]));
        for (Map.Entry<Long, List<BFRow>> entry : dirtTargetBills.entrySet()) {// 下游已有直接调拨单的调拨计划不关闭
            Long srcId = entry.getKey();
            for (BFRow bfRow : entry.getValue()) {
                Long mainTableId = bfRow.getId().getMainTableId();
                // The row's main table id is resolved to its entity number, and rows whose table
                // definition is null are skipped.
                TableDefine tableDefine = reader.loadTableDefine(mainTableId);
                if (tableDefine != null) {
                    String entityNumber = tableDefine.getEntityNumber();
                    if ("im_transdirbill".equals(entityNumber)) {
                        unCloseIds.add(srcId);
                        // One direct transfer bill is enough to keep the plan open, so the inner
                        // loop stops here and the id is added only once.
                        break;
                    } 
                }
            }
        } 
        List<DynamicObject> closeDyns = 
                Arrays.<DynamicObject>stream(bills)
                .filter(x -> 
                        !unCloseIds.contains(
                            x.getLong("id")
                                )
                        ).collect(Collectors.toList());
        for (DynamicObject dyn : closeDyns) {
            dyn.set("status", "D");
            dyn.set("closer", RequestContext.get().getCurrUserId());
            dyn.set("closetime", new Date());
        } 
        // All closed plans go out in a single save, and an empty array is passed when none
        // qualify.
        SaveServiceHelper.save(closeDyns.toArray(new DynamicObject[0]));
        return closeDyns.size();
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getClearPlanorders();
    }

}
