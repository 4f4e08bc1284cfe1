// Stand-in for the Kingdee Cosmic platform (kd.bos): creates, loads, queries and saves entity DynamicObjects on the in-memory H2 database.
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Keeps entity objects in SQL tables of one route: a header table keyed by FID and, per entry, a
 * table keyed by FENTRYID that also holds FID and FSEQ. A load reads the header, then each entry's
 * rows ordered by seq. A save merges the header and rewrites all entry rows in one transaction.
 */
public final class EntityStore {

    private static final DBRoute ROUTE = DBRoute.of("orm");

    private EntityStore() {
    }

    /** An object of the entity, or of one of its entries ("entity.entry"). */
    public static DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot > 0) {
            return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName.substring(0, dot)).getEntries().get(entityName.substring(dot + 1)));
        }
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Rows of the select list; field names are the aliases, or the select text when there is none. */
    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        QueryBuilder query = new QueryBuilder(EntityMetadataCache.getDataEntityType(entityName));
        String sql = query.build(selectFields, filters, orderBy);
        return DB.queryDataSet(entityName, ROUTE, sql, query.params.toArray());
    }

    /** The rows of a query as flat DynamicObjects, whose properties are the result field names. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try (DataSet ds = queryDataSet(entityName, selectFields, filters, orderBy)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(rowType);
                for (int i = 0; i < names.length; i++) {
                    obj.set(names[i], row.get(i));
                }
                rows.add(obj);
            }
        }
        return rows;
    }

    /** The whole object (header and entries ordered by seq), or null when there is no such row. */
    public static DynamicObject load(String entityName, Object pk) {
        // The key may be a DynamicObject, whose pk is used, or any value convertible to long; a
        // null id gives null.
        Long id = (Long) DynamicObjectType.convertValue("long", pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        if (id == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject obj = null;
        try (DataSet ds = DB.queryDataSet(entityName, ROUTE, selectSql(type, "FID", "FID = ?"), new Object[] { id })) {
            for (Row row : ds) {
                obj = new DynamicObject(type);
                fill(obj, type, row, new String[] { "id" });
            }
        }
        if (obj == null) {
            return null;
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
            try (DataSet ds = DB.queryDataSet(entityName, ROUTE, selectSql(entry, "FENTRYID, FSEQ", "FID = ? ORDER BY FSEQ"), new Object[] { id })) {
                for (Row row : ds) {
                    fill(rows.addNew(), entry, row, new String[] { "id", "seq" });
                }
            }
        }
        return obj;
    }

    /**
     * Inserts or updates the header, gives an id to the header and entry rows that have none,
     * and replaces the entry rows (seq = position). Returns the id.
     */
    public static Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (!(type instanceof MainEntityType)) {
            throw new IllegalArgumentException("Only an entity's object can be saved, not one of " + type.getName());
        }
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        Object id = obj.getPkValue();
        try (Connection c = DB.getConnection()) {
            c.setAutoCommit(false);
            List<Object> values = new ArrayList<>();
            values.add(id);
            fieldValues(obj, type, values);
            try (PreparedStatement ps = c.prepareStatement("MERGE INTO " + type.getTableName() + " (FID" + columns(type)
                    + ") KEY (FID) VALUES (" + marks(values.size()) + ")")) {
                bind(ps, values);
                ps.executeUpdate();
            }
            // Entry rows are deleted and inserted again on every save, so a row keeps its id only
            // if the object holds it, and seq is renumbered from 1 by position.
            for (DynamicObjectType entry : type.getEntries().values()) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + entry.getTableName() + " WHERE FID = ?")) {
                    ps.setObject(1, id);
                    ps.executeUpdate();
                }
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + entry.getTableName() + " (FENTRYID, FID, FSEQ" + columns(entry)
                        + ") VALUES (" + marks(3 + entry.getFields().size()) + ")")) {
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = rows.get(i);
                        if (row.getLong("id") == 0L) {
                            row.set("id", ID.genLongId());
                        }
                        row.set("seq", i + 1);
                        List<Object> rowValues = new ArrayList<>();
                        rowValues.add(row.getPkValue());
                        rowValues.add(id);
                        rowValues.add(i + 1);
                        fieldValues(row, entry, rowValues);
                        bind(ps, rowValues);
                        ps.addBatch();
                    }
                    if (!rows.isEmpty()) {
                        ps.executeBatch();
                    }
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot save " + type.getName() + " " + id + ": " + e.getMessage(), e);
        }
        return id;
    }

    /** Deletes the objects (header and entry rows) that match the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        // Matching ids are collected first; then the entry tables are emptied before the header
        // table, all in one transaction.
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet ds = queryDataSet(entityName, "id", filters, null)) {
            for (Row row : ds) {
                ids.add(row.get(0));
            }
        }
        if (ids.isEmpty()) {
            return 0;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> tables = new ArrayList<>();
        for (DynamicObjectType entry : type.getEntries().values()) {
            tables.add(entry.getTableName());
        }
        tables.add(type.getTableName());
        try (Connection c = DB.getConnection()) {
            c.setAutoCommit(false);
            for (String table : tables) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE FID = ?")) {
                    for (Object id : ids) {
                        ps.setObject(1, id);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete " + entityName + " " + ids + ": " + e.getMessage(), e);
        }
        return ids.size();
    }

    private static String selectSql(DynamicObjectType type, String keyColumns, String where) {
        return "SELECT " + keyColumns + columns(type) + " FROM " + type.getTableName() + " WHERE " + where;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Row row, String[] keys) {
        int i = 0;
        for (String key : keys) {
            obj.set(key, row.get(i++));
        }
        for (String field : type.getFields().keySet()) {
            obj.set(field, row.get(i++));
        }
    }

    /** ", column" per declared field. */
    private static String columns(DynamicObjectType type) {
        StringBuilder cols = new StringBuilder();
        for (String field : type.getFields().keySet()) {
            cols.append(", ").append(type.getColumn(field));
        }
        return cols.toString();
    }

    /** The stored value of each declared field (the id for a reference). */
    private static void fieldValues(DynamicObject obj, DynamicObjectType type, List<Object> values) {
        for (Map.Entry<String, String> f : type.getFields().entrySet()) {
            // A reference field is stored through its "<field>_id" property, which holds the
            // referenced object's id.
            values.add(obj.get(f.getValue().startsWith("ref:") ? f.getKey() + "_id" : f.getKey()));
        }
    }

    private static String marks(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(i == 0 ? "?" : ", ?");
        }
        return s.toString();
    }

    private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object v = values.get(i);
            ps.setObject(i + 1, v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
        }
    }
}
