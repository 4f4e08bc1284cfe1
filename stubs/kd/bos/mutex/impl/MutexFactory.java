// Stand-in for the Kingdee Cosmic platform (kd.bos): data mutexes held in this JVM (the platform keeps them in a shared store).
package kd.bos.mutex.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mutex.DataMutex;

public class MutexFactory {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex createDataMutex() {
        return new DataMutex() {
            @Override
            public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
                return LOCKS.putIfAbsent(key(dataObjId, entityKey, operationKey), groupId) == null;
            }

            @Override
            public boolean release(String dataObjId, String entityKey, String operationKey) {
                return LOCKS.remove(key(dataObjId, entityKey, operationKey)) != null;
            }
        };
    }

    private static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "/" + dataObjId + "/" + operationKey;
    }
}
