/*
 * Extends the selected-bill plan runner so a caller can name a business plan by id. When given,
 * getBusinessConfig queries that plan's tag fields directly; otherwise the parent's lookup is
 * used.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 支持单独指定业务方案
 *
 *
 **/

public class MRPRunner4SPlanAndBizPlan extends MRPRunner4SPlan {
	/**
	 * Null or a value of zero or less means no override.
	 */
	private final Long bizPlanId;
    public MRPRunner4SPlanAndBizPlan(Map<Long, List<Object[]>> selectBills, Set<String> mIds, Map<String, Map<String, Set<String>>> org2material, boolean is_single_calc, Long bizPlanId, boolean isOnlySelectBillPlan
) {
        // All selection arguments pass straight to the parent; only the plan id is kept here.
        super(selectBills, mIds, org2material, is_single_calc, isOnlySelectBillPlan);
        this.bizPlanId = bizPlanId;
    }

    @Override
    protected DynamicObject getBusinessConfig(String runMode, String planOrgId) {
    	// For example, a bizPlanId of 0 falls through to the parent lookup by run mode and plan
    	// organisation.
    	if(bizPlanId != null && bizPlanId>0){
    		return QueryServiceHelper.queryOne("mrp_businessplan", "xml_tag,cellsdata_tag", new QFilter[]{new QFilter("id","=",bizPlanId)});
    	}
        return  super.getBusinessConfig(runMode, planOrgId);
    }

   

}
