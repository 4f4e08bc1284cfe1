// Stand-in for the Kingdee Cosmic platform (kd.bos): a lock on one data object for one operation.
package kd.bos.mutex;

public interface DataMutex {

    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

    boolean release(String dataObjId, String entityKey, String operationKey);
}
