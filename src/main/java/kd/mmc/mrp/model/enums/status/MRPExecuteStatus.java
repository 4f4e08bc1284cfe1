/*
 * Pairs each run status code stored in the run log with a display text. The text is fetched
 * through ResManager once, when the enum is initialized, and is then kept for the life of the
 * class.
 */
package kd.mmc.mrp.model.enums.status;

import kd.bos.dataentity.resource.ResManager;

/**
 * 运算状态：value为运算日志calculatestatus的取值，alias为显示文本
 */
public enum MRPExecuteStatus {

    FINISHED("A", ResManager.loadKDString("运算完成", "MRPExecuteStatus_0", "mmc-mrp-model")),
    ERROR_STOP("B", ResManager.loadKDString("异常终止", "MRPExecuteStatus_1", "mmc-mrp-model")),
    MANU_STOP("C", ResManager.loadKDString("手工终止", "MRPExecuteStatus_2", "mmc-mrp-model"));

    private final String value;
    private final String alias;

    MRPExecuteStatus(String value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }
}
