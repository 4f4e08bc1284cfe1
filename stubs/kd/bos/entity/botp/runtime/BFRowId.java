// Stand-in for the Kingdee Cosmic platform (kd.bos): the id of a bill tracking node (the main table of the target bill).
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final Long mainTableId;

    public BFRowId(Long mainTableId) {
        this.mainTableId = mainTableId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }
}
