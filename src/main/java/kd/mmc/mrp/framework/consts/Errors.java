package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * MRP运算错误码
 */
public class Errors {

    public static ErrorCode getFailedRequestMutex() {
        return new ErrorCode("mrp.failedRequestMutex", ResManager.loadKDString("方案正在运算中，运算日志%s申请互斥锁失败。", "Errors_0", "mmc-mrp-framework"));
    }
}
