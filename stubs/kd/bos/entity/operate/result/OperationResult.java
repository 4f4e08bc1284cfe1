// Stand-in for the Kingdee Cosmic platform (kd.bos): the result of an entity operation: the objects done and an error per object that failed.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** The summary message: empty, the errors are per object. */
    public String getMessage() {
        return "";
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addError(Object pkValue, String message) {
        errors.add(new IOperateInfo() {
            public Object getPkValue() {
                return pkValue;
            }

            public String getMessage() {
                return message;
            }
        });
    }
}
