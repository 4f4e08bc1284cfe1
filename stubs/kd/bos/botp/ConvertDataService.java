// Stand-in for the Kingdee Cosmic platform (kd.bos): the conversion service's table definitions (botp_tabledefine rows: table id, entity number) on the in-memory H2 database.
package kd.bos.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.impl.EntityStore;

public class ConvertDataService {

    /** The definition of a tracking table, or null when unknown. */
    public TableDefine loadTableDefine(Long tableId) {
        DynamicObject table = EntityStore.load("botp_tabledefine", tableId);
        return table == null ? null : new TableDefine(table.getString("entitynumber"));
    }
}
