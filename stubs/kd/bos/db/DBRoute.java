// Stand-in for the Kingdee Cosmic platform (kd.bos): a database route; every route goes to the one in-memory H2 database.
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
