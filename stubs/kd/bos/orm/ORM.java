// Stand-in for the Kingdee Cosmic platform (kd.bos): the ORM entry point (new objects, ids, save, queries) on the in-memory H2 database.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public interface ORM {

    static ORM create() {
        return new ORMImpl();
    }

    DynamicObject newDynamicObject(String entityName);

    Object save(DynamicObject obj);

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters);
}
