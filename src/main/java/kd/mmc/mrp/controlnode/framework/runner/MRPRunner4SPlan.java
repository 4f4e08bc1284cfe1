package kd.mmc.mrp.controlnode.framework.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.IMRPStep;

/**
 * 按选择单据计算的运行器
 *
 *
 **/

public class MRPRunner4SPlan extends MRPRunner4Config {
    private final Map<Long,List<Object[]>> selectBills;
    private final Set<String> mIds;
    private Map<String,Map<String,Set<String>>> org2material =null;
    private boolean is_single_calc = false ;
    private boolean isOnlySelectBillPlan=true;

    public MRPRunner4SPlan(Map<Long,List<Object[]>> selectBills, Set<String> mIds) {
        this.selectBills = selectBills;
        this.mIds = mIds;
    }

    public MRPRunner4SPlan(Map<Long,List<Object[]>> selectBills, Set<String> mIds,Map<String,Map<String, Set<String>>> org2material, boolean is_single_calc,boolean isOnlySelectBillPlan) {
        this.selectBills = selectBills;
        this.mIds = mIds;
        this.is_single_calc=is_single_calc;
        this.org2material=org2material;
        this.isOnlySelectBillPlan=isOnlySelectBillPlan;
    }

    @Override
    protected void calc(List<IMRPStep> steps) {
        //以下是单据缓存
        int selectBillSize=0;
        for (Map.Entry<Long, List<Object[]>> entry : selectBills.entrySet()) {
            MRPCacheManager.getInst().putSubData(ctx, "selectbills", MRPRuntimeConsts.getSelectBillDataKey(ctx.getMRPContextId(),entry.getKey())
                    ,JSON.toJSONString(entry.getValue(), SerializerFeature.DisableCircularReferenceDetect));
            selectBillSize+=entry.getValue().size();
        }
        //以下是物料缓存
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(mIds) );
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getOriginSelectBillMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(mIds) );
        MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()), String.valueOf(selectBillSize));
        //以下是节点缓存
        if (is_single_calc) {
            MRPCacheManager.getInst().putData(ctx,MRPRuntimeConsts.getSelectMaterialIsSingleCalcKey(ctx.getMRPContextId()),"1");
        }
        //以下是供需范围缓存
        if (!isOnlySelectBillPlan){
            if (org2material!=null && !org2material.isEmpty()) {
                for (Map.Entry<String, Map<String, Set<String>>> mapEntry : org2material.entrySet()) {
                    for (Map.Entry<String, Set<String>> entry : mapEntry.getValue().entrySet()) {
                        MRPCacheManager.getInst().putSubData(ctx, "materialscope_relation" + "\u0001" + mapEntry.getKey(), MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), entry.getKey()), JSON.toJSONString(entry.getValue()));
                    }
                }
                MRPCacheManager.getInst().putData(ctx, MRPRuntimeConsts.getSelectMaterialOrgKey(ctx.getMRPContextId()), JSON.toJSONString(org2material.keySet()));
            }
        }
        super.calc(steps);
    }


}
