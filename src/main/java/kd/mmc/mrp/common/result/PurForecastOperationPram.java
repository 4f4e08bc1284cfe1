package kd.mmc.mrp.common.result;

/**
 * 采购预测操作的参数
 */
public class PurForecastOperationPram {

    private final String operation;

    private PurForecastOperationPram(String operation) {
        this.operation = operation;
    }

    public static PurForecastOperationPram initPram(String operation) {
        return new PurForecastOperationPram(operation);
    }

    public String getOperation() {
        return operation;
    }
}
