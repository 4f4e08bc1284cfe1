/*
 * Maps each plan order status to the one-letter code that getValue returns.
 */
package kd.mmc.mrp.model.enums.status;

/**
 * 计划订单（协同计划单）的单据状态
 */
public enum PlanOrderStatus {

    /** 暂存 */
    SAVED("A"),
    /** 已提交 */
    SUBMITED("B"),
    /** 已审核 */
    AUDITED("C");

    /**
     * Letter code stored for the status, A to C.
     */
    private final String value;

    PlanOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
