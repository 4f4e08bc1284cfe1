// Stand-in for the Kingdee Cosmic platform (kd.bos): new and loaded entity objects (header and entries) on the in-memory H2 database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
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

    /** The whole object: the stand-in loads every field, so that a save of it keeps the fields not selected. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The stand-in keeps no cache: the same as loadSingle. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The whole object, whatever properties are asked for. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** The first object the filters find, with all its properties, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "id", filters);
    }

    /** The whole objects of the ids that exist, in id order. */
    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> objs = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject obj = EntityStore.load(type.getName(), pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        objs.sort(Comparator.comparingLong(o -> o.getLong("id")));
        return objs.toArray(new DynamicObject[0]);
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
