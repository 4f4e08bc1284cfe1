// Stand-in for the Kingdee Cosmic platform (kd.bos): a data entity (header or entry row, or a flat query row) whose fields are typed by its metadata, stored in the in-memory H2 database.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

/**
 * A reference field keeps the referenced id; get() loads the referenced object from the database.
 * An object whose type has no metadata (a query row) takes any property, looked up case-insensitively.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> loadedRefs = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type.getFields() != null) {
            type.getFields().forEach((f, t) -> values.put(f, DynamicObjectType.defaultValue(t)));
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            values.put(entry.getName(), new DynamicObjectCollection(entry));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String prop) {
        return value(prop, true);
    }

    public void set(String prop, Object value) {
        String p = prop.toLowerCase(Locale.ROOT);
        if (type.getFields() == null) {
            values.put(p, value);
            return;
        }
        String fieldType = type.getFieldType(p);
        if (fieldType == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + prop);
        }
        loadedRefs.remove(p);
        values.put(p, DynamicObjectType.convertValue(fieldType, value));
    }

    public String getString(String prop) {
        Object v = value(prop, false);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String prop) {
        Object v = DynamicObjectType.convertValue("long", value(prop, false));
        return v == null ? 0L : (Long) v;
    }

    public int getInt(String prop) {
        Object v = DynamicObjectType.convertValue("int", value(prop, false));
        return v == null ? 0 : (Integer) v;
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = DynamicObjectType.convertValue("decimal", value(prop, false));
        return v == null ? BigDecimal.ZERO : (BigDecimal) v;
    }

    public boolean getBoolean(String prop) {
        Object v = DynamicObjectType.convertValue("boolean", value(prop, false));
        return v != null && (Boolean) v;
    }

    /** The referenced object, or null; an entity-object field gives a row of its id and number (the entity number). */
    public DynamicObject getDynamicObject(String prop) {
        Object v = value(prop, true);
        if (v instanceof String) {
            DynamicObject entity = new DynamicObject(new DynamicObjectType("bos_entityobject"));
            entity.set("id", v);
            entity.set("number", v);
            return entity;
        }
        return (DynamicObject) v;
    }

    public Date getDate(String prop) {
        return (Date) DynamicObjectType.convertValue("datetime", value(prop, false));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = value(prop, true);
        if (!(v instanceof DynamicObjectCollection)) {
            throw new IllegalArgumentException("Property " + prop + " of " + type.getName() + " is not an entry");
        }
        return (DynamicObjectCollection) v;
    }

    /** The value of a property or dotted path; with loadRefs false a reference gives its id instead of the object. */
    private Object value(String prop, boolean loadRefs) {
        String p = prop.toLowerCase(Locale.ROOT);
        if (type.getFields() == null || !type.getEntries().containsKey(p) && type.getFieldType(p) == null) {
            if (values.containsKey(p)) {
                Object v = values.get(p);
                return !loadRefs && v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            int dot = p.indexOf('.');
            if (dot > 0) {
                Object head = value(p.substring(0, dot), true);
                if (head == null) {
                    return null;
                }
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).value(p.substring(dot + 1), loadRefs);
                }
                if ("entity".equals(type.getFieldType(p.substring(0, dot)))) {
                    return head; // id and number of an entity object are the entity number
                }
            } else if (type.getFields() != null && p.endsWith("_id")) {
                String ref = p.substring(0, p.length() - 3);
                String refType = type.getFieldType(ref);
                if (refType != null && (refType.startsWith("ref:") || "entity".equals(refType))) {
                    return values.get(ref);
                }
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + prop);
        }
        Object v = values.get(p);
        String fieldType = type.getFieldType(p);
        if (!loadRefs || v == null || fieldType == null || !fieldType.startsWith("ref:")) {
            return v;
        }
        DynamicObject ref = loadedRefs.get(p);
        if (ref == null || !v.equals(ref.getPkValue())) {
            ref = (Long) v == 0L ? null : EntityStore.load(fieldType.substring(4), v);
            if (ref != null) {
                loadedRefs.put(p, ref);
            }
        }
        return ref;
    }
}
