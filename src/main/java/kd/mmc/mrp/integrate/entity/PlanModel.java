package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 计划方案模型：运算的计划方案（mrp_planprogram），首次使用时读取
 */
public class PlanModel {

    protected final IMRPEnvProvider ctx;
    private DynamicObject plan;
    private HashSet<String> enabledRequires;
    private Set<String> enabledSupplys;

    public PlanModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public synchronized DynamicObject getPlan() {
        if (plan == null) {
            plan = BusinessDataServiceHelper.loadSingle(Long.valueOf(ctx.getPlanId()), "mrp_planprogram");
        }
        return plan;
    }

    /** 参与运算的需求数据源（mrp_resource_dataconfig id） */
    public synchronized HashSet<String> getEnabledRequires() {
        if (enabledRequires == null) {
            enabledRequires = new HashSet<>();
            for (DynamicObject entry : getPlan().getDynamicObjectCollection("entryentity")) {
                if (entry.getBoolean("entryismrpoperat") && entry.getLong("resourceregister_id") != 0L) {
                    enabledRequires.add(entry.getString("resourceregister_id"));
                }
            }
        }
        return enabledRequires;
    }

    /** 参与运算的供给数据源（mrp_resource_dataconfig id） */
    public synchronized Set<String> getEnabledSupplys() {
        if (enabledSupplys == null) {
            enabledSupplys = new HashSet<>();
            for (DynamicObject entry : getPlan().getDynamicObjectCollection("scentryentity")) {
                if (entry.getBoolean("entryisscmrpoperat") && entry.getLong("resourceregisters_id") != 0L) {
                    enabledSupplys.add(entry.getString("resourceregisters_id"));
                }
            }
        }
        return enabledSupplys;
    }

    /** 计划方案的计划类型（运算日志的 plantype）：计划方案运算为MRP计划 */
    public static String getPlanType(DynamicObject planProgram) {
        return ResManager.loadKDString("MRP计划", "PlanModel_0", "mmc-mrp-integrate");
    }

    public boolean isReserve() {
        return getPlan().getBoolean("isreserve");
    }
}
