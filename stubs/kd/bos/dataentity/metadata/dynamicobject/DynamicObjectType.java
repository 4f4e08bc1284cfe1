// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a DynamicObject read from metadata/<entity>.json (table, typed fields, entries), stored in the in-memory H2 database.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Field types: text, long, int, decimal, boolean, datetime, ref:&lt;entity&gt; (the referenced row's id),
 * entity (a reference to bos_entityobject, whose id is the entity number).
 * A type made with {@link #DynamicObjectType(String)} has no metadata: it types the flat rows of a query,
 * which take any property.
 */
public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {

    private final String name;
    private final String tableName;
    private final Map<String, String> fields;
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private DynamicObjectType parent;

    /** A type without metadata, for query result rows. */
    public DynamicObjectType(String name) {
        this(name, null, null);
    }

    /** fields: lower-case field name -> field type, in column order. */
    public DynamicObjectType(String name, String tableName, Map<String, String> fields) {
        this.name = name;
        this.tableName = tableName;
        this.fields = fields == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    /** Adds an entry (child table) of this entity; called while the metadata is built. */
    public void addEntry(DynamicObjectType entry) {
        entry.parent = this;
        entries.put(entry.getName(), entry);
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    /** The declared fields (without "id" and "seq"), or null for a type without metadata. */
    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    public boolean isEntry() {
        return parent != null;
    }

    /** The type of a field, "long" for "id", "int" for an entry's "seq"; null when there is no such field. */
    public String getFieldType(String field) {
        String f = field.toLowerCase(Locale.ROOT);
        if ("id".equals(f)) {
            return "long";
        }
        if ("seq".equals(f) && isEntry()) {
            return "int";
        }
        return fields == null ? null : fields.get(f);
    }

    /** The column of a field: FID / FENTRYID for "id", FSEQ for "seq", F + NAME (+ ID for a reference). */
    public String getColumn(String field) {
        String f = field.toLowerCase(Locale.ROOT);
        if ("id".equals(f)) {
            return isEntry() ? "FENTRYID" : "FID";
        }
        if ("seq".equals(f) && isEntry()) {
            return "FSEQ";
        }
        String type = getFieldType(f);
        if (type == null) {
            throw new IllegalArgumentException("Entity " + name + " has no field " + field);
        }
        return "F" + f.toUpperCase(Locale.ROOT) + (type.startsWith("ref:") ? "ID" : "");
    }

    /** SQL column type of a field type. */
    public static String getSqlType(String fieldType) {
        if (fieldType.startsWith("ref:")) {
            return "BIGINT";
        }
        switch (fieldType) {
            case "text":
            case "entity": return "VARCHAR";
            case "long": return "BIGINT";
            case "int": return "INT";
            case "decimal": return "DECIMAL(23,10)";
            case "boolean": return "BOOLEAN";
            case "datetime": return "TIMESTAMP";
            default: throw new IllegalArgumentException("Unknown field type " + fieldType);
        }
    }

    /** The value of an unset field: 0, "", false; null for references and dates. */
    public static Object defaultValue(String fieldType) {
        switch (fieldType) {
            case "text": return "";
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    /** Converts a value to the Java type of a field type (String, Long, Integer, BigDecimal, Boolean, Date; Long for ref). */
    public static Object convertValue(String fieldType, Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (fieldType.startsWith("ref:")) {
                return value instanceof DynamicObject ? toLong(((DynamicObject) value).getPkValue()) : toLong(value);
            }
            switch (fieldType) {
                case "text":
                case "entity": return String.valueOf(value);
                case "long": return toLong(value);
                case "int": {
                    Long l = toLong(value);
                    return l == null ? null : Integer.valueOf(l.intValue());
                }
                case "decimal": {
                    if (value instanceof BigDecimal) {
                        return value;
                    }
                    String s = String.valueOf(value).trim();
                    return s.isEmpty() ? null : new BigDecimal(s);
                }
                case "boolean": {
                    if (value instanceof Boolean) {
                        return value;
                    }
                    if (value instanceof Number) {
                        return ((Number) value).intValue() != 0;
                    }
                    String s = String.valueOf(value).trim();
                    if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                        return Boolean.TRUE;
                    }
                    if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                        return Boolean.FALSE;
                    }
                    break;
                }
                case "datetime": return toDate(value);
                default: throw new IllegalArgumentException("Unknown field type " + fieldType);
            }
        } catch (NumberFormatException | ArithmeticException | ParseException e) {
            // reported below
        }
        throw new IllegalArgumentException("Cannot convert " + value + " (" + value.getClass().getSimpleName() + ") to " + fieldType);
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? null : Long.valueOf(new BigDecimal(s).longValueExact());
    }

    private static Date toDate(Object value) throws ParseException {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Long) {
            return new Date((Long) value); // epoch milliseconds
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return null;
        }
        return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
    }

    /** The declared properties by name (containsKey tells whether the type has a field), empty without metadata. */
    public Map<String, String> getProperties() {
        return fields == null ? Collections.emptyMap() : fields;
    }

    /** A new object of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }
}
