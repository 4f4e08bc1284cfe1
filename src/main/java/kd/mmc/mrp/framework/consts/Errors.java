/*
 * Factories for MRP error codes with localized message text; each call builds a new ErrorCode.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * MRP运算错误码
 */
public class Errors {

    public static ErrorCode getFailedRequestMutex() {
        // The %s in the message is filled from the first argument given when the exception is
        // raised, for example the args of MRPBizException.
        return new ErrorCode("mrp.failedRequestMutex", ResManager.loadKDString("方案正在运算中，运算日志%s申请互斥锁失败。", "Errors_0", "mmc-mrp-framework"));
    }

    public static ErrorCode getOverflowMaxLlc() {
        return new ErrorCode("mrp.overflowMaxLlc", ResManager.loadKDString("BOM结构存在循环嵌套或层级超过最大低位码，无法计算低位码。", "Errors_1", "mmc-mrp-framework"));
    }
}
