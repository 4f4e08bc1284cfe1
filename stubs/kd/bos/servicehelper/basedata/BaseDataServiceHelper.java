// Stand-in for the Kingdee Cosmic platform (kd.bos): base data helpers; the stand-in keeps no base data cache.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

    /** Drops the cached copies of a saved object: nothing to drop in the stand-in. */
    public static void clearCache(DynamicObject obj) {
    }

    /** Refreshes the orgs' use range of the base data: the stand-in shares all base data. */
    public static void refreshBaseDataUseRange(String entityName, List<Long> orgIds) {
    }
}
