/*
 * Declares the MRP run service: starters that take a run-log record, one of them also bound to a
 * business plan, and mutex clearing per plan or in batch.
 */
package kd.mmc.mrp.mservice.api.mrp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * MRP运算服务
 */
public interface IMRPRunnerApi {

    void mrpStarter(DynamicObject runLog);

    void pomStarter(DynamicObject runLog);

    void mrpStarterByBizPlan(DynamicObject runLog, Long bizPlanId);

    void clearMutexByPlanId(String planId, String entityName);

    void batchClearMutexByPlanId(Map<String, String> planIdToEntity);
}
