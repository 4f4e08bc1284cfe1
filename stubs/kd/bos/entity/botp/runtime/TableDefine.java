// Stand-in for the Kingdee Cosmic platform (kd.bos): the entity a bill tracking table belongs to.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
