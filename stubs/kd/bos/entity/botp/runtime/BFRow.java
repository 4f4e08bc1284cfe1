// Stand-in for the Kingdee Cosmic platform (kd.bos): a node of the bill tracking graph.
package kd.bos.entity.botp.runtime;

public class BFRow {

    private final BFRowId id;

    public BFRow(BFRowId id) {
        this.id = id;
    }

    public BFRowId getId() {
        return id;
    }
}
