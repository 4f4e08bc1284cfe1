// Stand-in for the Kingdee Cosmic platform (kd.bos): entity operations; "submit" moves a saved bill (status A) to submitted (B).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;

public class OperationServiceHelper {

    /** Submits each object saved as A (with its changed fields); any other gives an error for its id, naming its bill number. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        if (!"submit".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey + " of " + entityNumber);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            if ("A".equals(obj.getString("billstatus"))) {
                obj.set("billstatus", "B");
                EntityStore.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                result.addError(obj.getPkValue(), obj.getString("billno") + "：单据状态不是暂存，不能提交。");
            }
        }
        return result;
    }
}
