/*
 * Creates an empty parameter object for an operation.
 */
package kd.mmc.mrp.common.result;

/**
 * 采购预测操作的参数
 */
public class PurForecastOperationPram {

    /** 操作的参数：本产品的采购预测只有发布（release）操作，参数不带其他内容 */
    public static PurForecastOperationPram initPram(String operation) {
        return new PurForecastOperationPram();
    }
}
