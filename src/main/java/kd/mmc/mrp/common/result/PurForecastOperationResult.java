/*
 * Per-instance holder for the changed objects and an OperationResult. Both are created empty and
 * returned live, so callers fill them through the getters.
 */
package kd.mmc.mrp.common.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 采购预测操作的结果：改过的预测（表头及分录，待保存）与按表头的操作结果
 */
public class PurForecastOperationResult {

    private final List<DynamicObject> data = new ArrayList<>();
    private final OperationResult operationResult = new OperationResult();

    public List<DynamicObject> getData() {
        return data;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
