/*
 * Builds the standard MRP environment from a run log.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 运算环境工厂
 */
public class MRPIntegrateFactory {

    public static IMRPEnvProvider createMRPEnv(DynamicObject runLog) {
        // Always a KDCloudMRPEnv, whatever kind of run log is passed.
        return new KDCloudMRPEnv(runLog);
    }
}
