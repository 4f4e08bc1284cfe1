// Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition on an entity property path, turned into SQL on the in-memory H2 database.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds a condition that must hold too; changes this filter and returns it. */
    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    /** Renames the property in place. */
    public void __setProperty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    /** The filter as text (JSON: property, cp, value, ands), e.g. to pass it in an event. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        JSONArray andList = new JSONArray();
        for (QFilter and : ands) {
            andList.add(and.toJson());
        }
        json.put("ands", andList);
        return json;
    }

    /** The filter of {@link #toSerializedString()}; dates come back as epoch milliseconds, collections as lists. */
    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        for (Object and : json.getJSONArray("ands")) {
            filter.and(fromJson((JSONObject) and));
        }
        return filter;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions added with {@link #and(QFilter)}. */
    public List<QFilter> getAnds() {
        return Collections.unmodifiableList(ands);
    }
}
