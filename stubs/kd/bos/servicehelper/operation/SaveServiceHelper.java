// Stand-in for the Kingdee Cosmic platform (kd.bos): saves entity objects (header merged, entry rows replaced) to the in-memory H2 database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    /** Inserts or updates each object, giving ids to the header and entry rows that have none; returns the objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.save(obj);
        }
        return dataEntities.clone();
    }

    /** Writes the changed object back (header merged, entry rows replaced). */
    public static void update(DynamicObject dataEntity) {
        EntityStore.save(dataEntity);
    }

    /** Updates saved objects: the same as save in the stand-in. */
    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
