// Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM entry point (queries, new objects, ids, saves) on the in-memory H2 database.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public interface ORM {

    static ORM create() {
        return new ORMImpl();
    }

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);

    DynamicObject newDynamicObject(String entityName);

    long genLongId(String entityName);

    /** Inserts or updates the object (header and entries); returns its id. */
    Object save(DynamicObject obj);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy);

    /** The stand-in does not cut the rows at top: callers read the first ones. */
    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top);

    long[] genLongIds(String entityName, int count);

    /** Ids for new rows of the type (an entity or an entry). */
    long[] genLongIds(kd.bos.dataentity.metadata.IDataEntityType type, int count);
}
