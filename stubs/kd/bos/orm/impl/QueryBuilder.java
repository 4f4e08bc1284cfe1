// Stand-in for the Kingdee Cosmic platform (kd.bos): turns an entity's select list, QFilters and orderBy (dotted property paths) into SQL on the in-memory H2 database.
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Paths: field, id, entry.field / entry.id / entry.seq (LEFT JOIN of the entry table, one row per entry row),
 * ref.field (LEFT JOIN of the referenced entity's table), and chains of these; one join per distinct path.
 */
final class QueryBuilder {

    private final MainEntityType main;
    private final Map<String, String> joinAliases = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();
    /**
     * Filled as conditions are built; bind them in order to the marks of the SQL that build
     * returns.
     */
    final List<Object> params = new ArrayList<>();
    final List<String> names = new ArrayList<>();

    QueryBuilder(MainEntityType main) {
        this.main = main;
    }

    /** The SQL of a query; its parameters are in {@link #params}, the result field names in {@link #names}. */
    String build(String selectFields, QFilter[] filters, String orderBy) {
        StringBuilder select = new StringBuilder();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            String name;
            // Only the shape "path op path alias" with a single arithmetic sign is read as an
            // expression; other shapes of more than three words are refused below.
            if (words.length == 4 && words[1].matches("[-+*/]")) { // "path op path alias"
                select.append(select.length() == 0 ? "" : ", ").append(column(words[0])[0]).append(' ').append(words[1]).append(' ')
                        .append(column(words[2])[0]).append(" AS \"").append(words[3].replace("\"", "\"\"")).append('"');
                names.add(words[3]);
                continue;
            }
            if (words.length == 1) {
                name = words[0];
            } else if (words.length == 2) {
                name = words[1];
            } else if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                name = words[2];
            } else {
                throw new IllegalArgumentException("Cannot read select item '" + item + "' of " + main.getName());
            }
            select.append(select.length() == 0 ? "" : ", ").append(column(words[0])[0])
                    .append(" AS \"").append(name.replace("\"", "\"\"")).append('"');
            names.add(name);
        }
        StringBuilder where = new StringBuilder();
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(condition(filters[i]));
            }
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                if (words.length > 2 || words.length == 2 && !words[1].matches("(?i)asc|desc")) {
                    throw new IllegalArgumentException("Cannot read order item '" + item + "' of " + main.getName());
                }
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(words[0])[0])
                        .append(words.length == 2 ? " " + words[1].toUpperCase(Locale.ROOT) : "");
            }
        }
        return "SELECT " + select + " FROM " + main.getTableName() + " h" + joins + where + order;
    }

    /** {SQL column, field type} of a property path, adding the joins it needs. */
    private String[] column(String path) {
        String[] parts = path.trim().replaceAll("^\\((.*)\\)$", "$1").toLowerCase(Locale.ROOT).split("\\.");
        if (parts.length == 1 && main.getEntries().containsKey(parts[0])) {
            parts = new String[] { parts[0], "id" }; // an entry's name stands for its row id
        }
        DynamicObjectType type = main;
        String alias = "h";
        String prefix = "";
        for (int i = 0; i < parts.length - 1; i++) {
            String part = parts[i];
            prefix = prefix.isEmpty() ? part : prefix + "." + part;
            DynamicObjectType entry = type.isEntry() ? null : type.getEntries().get(EntityMetadataCache.getEntryName(type.getName(), part));
            String fieldType = type.getFieldType(part);
            String on;
            if (entry != null) {
                on = ".FID = " + alias + ".FID";
            } else if ("entity".equals(fieldType) && i == parts.length - 2) {
                return new String[] { alias + "." + type.getColumn(part), "entity" };
            } else if (fieldType != null && fieldType.startsWith("ref:")) {
                if (i == parts.length - 2 && "id".equals(parts[i + 1])) {
                    return new String[] { alias + "." + type.getColumn(part), "long" };
                }
                entry = EntityMetadataCache.getDataEntityType(fieldType.substring(4));
                on = ".FID = " + alias + "." + type.getColumn(part);
            } else {
                throw new IllegalArgumentException("Unknown path " + path + " on " + main.getName() + ": "
                        + part + " is neither an entry nor a reference of " + type.getName());
            }
            String joined = joinAliases.get(prefix);
            if (joined == null) {
                // Aliases count up per distinct path: the first join is t1 and the second t2, and
                // a repeated prefix reuses its alias, so entry.a and entry.b share one join.
                joined = "t" + (joinAliases.size() + 1);
                joinAliases.put(prefix, joined);
                joins.append(" LEFT JOIN ").append(entry.getTableName()).append(' ').append(joined).append(" ON ").append(joined).append(on);
            }
            type = entry;
            alias = joined;
        }
        String last = parts[parts.length - 1];
        String fieldType = type.getFieldType(last);
        if (fieldType == null) {
            throw new IllegalArgumentException("Unknown path " + path + " on " + main.getName() + ": " + type.getName() + " has no field " + last);
        }
        return new String[] { alias + "." + type.getColumn(last), fieldType };
    }

    private String condition(QFilter filter) {
        String[] column = column(filter.getProperty());
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
        Object value = filter.getValue();
        String sql;
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = values(value);
            if (values.isEmpty()) {
                // An empty list matches nothing for in and everything for not in, so no IN () is
                // ever written.
                sql = "in".equals(cp) ? "1 = 0" : "1 = 1";
            } else {
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(DynamicObjectType.convertValue(column[1], v));
                }
                sql = column[0] + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks + ")";
            }
        } else if (Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like").contains(cp)) {
            String op = "!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ROOT);
            // A null value with = or != becomes IS NULL or IS NOT NULL; with the other operators
            // it is bound as a null parameter.
            if (value == null && ("=".equals(op) || "<>".equals(op))) {
                sql = column[0] + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
            } else {
                sql = column[0] + " " + op + " ?";
                params.add("LIKE".equals(op) ? String.valueOf(value) : DynamicObjectType.convertValue(column[1], value));
            }
        } else {
            throw new IllegalArgumentException("Unsupported compare operator '" + filter.getCP() + "' on " + filter.getProperty());
        }
        for (QFilter and : filter.getAnds()) {
            sql += " AND " + condition(and);
        }
        // Each or wraps everything built so far, so a.and(b).or(c) gives ((a AND b) OR c).
        for (QFilter or : filter.getOrs()) {
            sql = "(" + sql + ") OR " + condition(or);
        }
        return "(" + sql + ")";
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }
}
