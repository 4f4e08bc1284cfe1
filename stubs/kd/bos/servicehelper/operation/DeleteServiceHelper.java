// Stand-in for the Kingdee Cosmic platform (kd.bos): deletes entity objects (header and entry rows) from the in-memory H2 database.
package kd.bos.servicehelper.operation;

import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the objects that match the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
