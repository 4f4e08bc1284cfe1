// Stand-in for the Kingdee Cosmic platform (kd.bos): transactions; the stand-in database commits each statement, a transaction scope only records a rollback request.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    /** A scope that runs outside any transaction. */
    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
