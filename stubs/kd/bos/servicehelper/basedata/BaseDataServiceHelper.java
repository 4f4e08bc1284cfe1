// Stand-in for the Kingdee Cosmic platform (kd.bos): base data helpers; the stand-in keeps no base data cache.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

    /** Drops the cached copies of a saved object: nothing to drop in the stand-in. */
    public static void clearCache(DynamicObject obj) {
    }
}
