// Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition on an entity property path, turned into SQL on the in-memory H2 database.
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
