// Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM implementation on the in-memory H2 database.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Passes queries, new objects and saves to EntityStore; ids come from ID.genLongId whatever the
 * entity name.
 */
public class ORMImpl implements ORM {

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, null);
    }

    @Override
    public DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newDynamicObject(entityName);
    }

    @Override
    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    @Override
    public Object save(DynamicObject obj) {
        return EntityStore.save(obj);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBy);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryDataSet(entityName, selectFields, filters, orderBy);
    }

    @Override
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }

    @Override
    public long[] genLongIds(kd.bos.dataentity.metadata.IDataEntityType type, int count) {
        return genLongIds(type.getName(), count);
    }
}
