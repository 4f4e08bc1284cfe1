// Stand-in for the Kingdee Cosmic platform (kd.bos): a transaction scope (see TX).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /** The stand-in's statements commit one by one: there is nothing to roll back. */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
