// Stand-in for the Kingdee Cosmic platform (kd.bos): the base data service; the stand-in keeps no base data filter cache.
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    /** Drops the cached base data filter of the entity in the org: nothing to drop in the stand-in. */
    public void clearBaseDataFilterCache(String entityName, Long orgId) {
    }
}
