/*
 * Tells whether a plan scheme currently has a running calculation by querying mrp_caculate_log for
 * any log of that plan in the running status.
 */
package kd.mmc.mrp.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划方案的运算状态
 */
public class GlobalPlanHelper {

    /** 运算日志的运算状态：运算中 */
    private static final String RUNNING = "D";

    /**
     * 计划方案是否有正在运算的运算日志（运算状态为运算中；新建未开始的日志不算）
     */
    public static boolean isExistMRPRunning(Long planId) {
        // queryOne gives null when nothing matches; several running logs still give true.
        return QueryServiceHelper.queryOne("mrp_caculate_log", "id", new QFilter[] { new QFilter("plangram", "=", planId),
                new QFilter("calculatestatus", "=", RUNNING) }) != null;
    }
}
