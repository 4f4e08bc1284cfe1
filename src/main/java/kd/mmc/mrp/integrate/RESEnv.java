/*
 * MRP environment subtype for resource planning, built from its run log.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资源计划运算环境：由资源计划方案（mrp_res_scheme）的运算日志创建
 */
public class RESEnv extends KDCloudMRPEnv {

    public RESEnv(DynamicObject runLog) {
        super(runLog);
    }
}
