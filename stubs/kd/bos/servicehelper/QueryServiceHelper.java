// Stand-in for the Kingdee Cosmic platform (kd.bos): entity queries (flat rows named by the select list) on the in-memory H2 database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters, null);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first top rows in orderBy order. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters, orderBy);
        while (rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBy);
    }

    /** The stand-in does not cut the rows at top: callers read the first ones. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }
}
