// Stand-in for the Kingdee Cosmic platform (kd.bos): new and loaded entity objects (header and entries) on the in-memory H2 database.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newDynamicObject(entityName);
    }

    /** The whole object with its entries ordered by seq, or null when missing. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.load(entityName, pk);
    }

    /** The stand-in keeps no cache: the same as loadSingle. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The first object the filters find (all its properties are loaded), or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /** The objects the filters find, in id order (all their properties are loaded). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, "id", filters, "id");
        DynamicObject[] objs = new DynamicObject[rows.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = EntityStore.load(entityName, rows.get(i).get("id"));
        }
        return objs;
    }
}
