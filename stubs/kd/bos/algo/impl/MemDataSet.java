// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet whose rows are held in memory; its operations run in the in-memory H2 database (AlgoSql).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Holds rows as Object arrays under a RowMeta and hands them out through its own cursor, so each
 * instance can be read through only once; copy shares the same row list but starts a new cursor at
 * zero. Each operation builds one SELECT over T0 (T1 for a join's right side, T1, T2, ... for
 * union inputs), runs it through AlgoSql.query, and returns a new MemDataSet, leaving this one
 * unread. Ordering by RN keeps input order: union keeps inputs in argument order, groupBy orders
 * groups by their first row, and a left join orders by left row, then right row. Results read back
 * turn SQL timestamps into java.util.Date.
 */
public class MemDataSet implements DataSet {

    /** The DataSets each thread made and has not closed (Algo.closeAllDataSet). */
    private static final ThreadLocal<Set<MemDataSet>> OPEN = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new WeakHashMap<>()));

    private final RowMeta rowMeta;
    private List<Object[]> rows;
    private int next;

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        OPEN.get().add(this);
    }

    /** Reads a whole result: field names are the given names, else the column labels; types come from the columns. */
    public static MemDataSet read(ResultSet rs, String[] names) throws SQLException {
        try (ResultSet r = rs) {
            ResultSetMetaData md = r.getMetaData();
            String[] fields = new String[md.getColumnCount()];
            DataType[] types = new DataType[fields.length];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = names == null ? md.getColumnLabel(i + 1) : names[i];
                types[i] = AlgoSql.dataType(md.getColumnType(i + 1));
            }
            List<Object[]> rows = new ArrayList<>();
            while (r.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    Object v = r.getObject(i + 1);
                    if (v instanceof Timestamp) {
                        v = new Date(((Timestamp) v).getTime());
                    } else if (v instanceof LocalDateTime) {
                        v = Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
                    }
                    row[i] = v;
                }
                rows.add(row);
            }
            return new MemDataSet(new RowMeta(fields, types), rows);
        }
    }

    public static void closeAll() {
        Set<MemDataSet> open = OPEN.get();
        for (MemDataSet ds : new ArrayList<>(open)) {
            ds.close();
        }
        open.clear();
    }

    List<Object[]> rows() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        next = 0;
        OPEN.get().remove(this);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rowMeta, rows);
    }

    @Override
    public DataSet where(String expr) {
        return query(fieldNames(), "SELECT " + AlgoSql.columns("T0.", all()) + " FROM T0 WHERE "
                + AlgoSql.expr(expr, rowMeta, "T0") + " ORDER BY T0.RN");
    }

    @Override
    public DataSet filter(String expr) {
        return where(expr);
    }

    @Override
    public DataSet select(String exprs) {
        List<String> items = AlgoSql.splitList(exprs);
        String[] names = new String[items.size()];
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < names.length; i++) {
            String[] item = AlgoSql.selectItem(items.get(i), rowMeta, "T0");
            sql.append(i == 0 ? "" : ", ").append(item[0]);
            names[i] = item[1];
        }
        return query(names, sql.append(" FROM T0 ORDER BY T0.RN").toString());
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] { expr }, new String[] { alias });
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        StringBuilder sql = new StringBuilder("SELECT ").append(AlgoSql.columns("T0.", all()));
        for (String expr : exprs) {
            sql.append(", ").append(AlgoSql.expr(expr, rowMeta, "T0"));
        }
        List<String> names = new ArrayList<>(Arrays.asList(fieldNames()));
        names.addAll(Arrays.asList(aliases));
        return query(names.toArray(new String[0]), sql.append(" FROM T0 ORDER BY T0.RN").toString());
    }

    @Override
    public DataSet updateField(String field, String expr) {
        int index = rowMeta.getFieldIndex(field, true);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < all().length; i++) {
            sql.append(i == 0 ? "" : ", ").append(i == index ? AlgoSql.expr(expr, rowMeta, "T0") : "T0.C" + i);
        }
        return query(fieldNames(), sql.append(" FROM T0 ORDER BY T0.RN").toString());
    }

    @Override
    public DataSet removeFields(String... fields) {
        List<Integer> removed = new ArrayList<>();
        for (String f : fields) {
            removed.add(rowMeta.getFieldIndex(f, true));
        }
        String[] all = fieldNames();
        List<String> names = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < all.length; i++) {
            if (!removed.contains(i)) {
                sql.append(names.isEmpty() ? "" : ", ").append("T0.C").append(i);
                names.add(all[i]);
            }
        }
        return query(names.toArray(new String[0]), sql.append(" FROM T0 ORDER BY T0.RN").toString());
    }

    @Override
    public DataSet union(DataSet... others) {
        MemDataSet[] inputs = new MemDataSet[others.length + 1];
        inputs[0] = this;
        String cols = AlgoSql.columns("", all());
        StringBuilder sql = new StringBuilder("SELECT ").append(cols).append(" FROM (SELECT 0 K, RN, ").append(cols).append(" FROM T0");
        for (int t = 1; t < inputs.length; t++) {
            inputs[t] = (MemDataSet) others[t - 1];
            if (inputs[t].fieldNames().length != fieldNames().length) {
                throw new IllegalArgumentException("union: " + String.join(",", fieldNames()) + " and " + String.join(",", inputs[t].fieldNames()));
            }
            sql.append(" UNION ALL SELECT ").append(t).append(", RN, ").append(cols).append(" FROM T").append(t);
        }
        return AlgoSql.query(inputs, fieldNames(), sql.append(") U ORDER BY K, RN").toString());
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupBy(fields);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join((MemDataSet) right);
    }

    private String[] fieldNames() {
        return rowMeta.getFieldNames();
    }

    private int[] all() {
        int[] all = new int[fieldNames().length];
        Arrays.setAll(all, i -> i);
        return all;
    }

    private MemDataSet query(String[] names, String sql) {
        return AlgoSql.query(new MemDataSet[] { this }, names, sql);
    }

    private final class GroupBy implements GroupbyDataSet {

        private final String[] fields;
        private final List<String> names = new ArrayList<>();
        private final List<String> aggregates = new ArrayList<>();

        GroupBy(String[] fields) {
            this.fields = fields;
        }

        private GroupbyDataSet add(String function, String expr, String alias) {
            aggregates.add(function + "(" + AlgoSql.expr(expr, rowMeta, "T0") + ")");
            names.add(alias);
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("MAX", field, field);
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("SUM", field, field);
        }

        @Override
        public GroupbyDataSet min(String expr, String alias) {
            return add("MIN", expr, alias);
        }

        @Override
        public DataSet finish() {
            int[] keys = new int[fields.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = rowMeta.getFieldIndex(fields[i], true);
            }
            List<String> select = new ArrayList<>();
            if (keys.length > 0) {
                select.add(AlgoSql.columns("T0.", keys));
            }
            select.addAll(aggregates);
            List<String> out = new ArrayList<>(Arrays.asList(fields));
            out.addAll(names);
            return query(out.toArray(new String[0]), "SELECT " + String.join(", ", select) + " FROM T0"
                    + (keys.length > 0 ? " GROUP BY " + AlgoSql.columns("T0.", keys) : "") + " ORDER BY MIN(T0.RN)");
        }
    }

    private final class Join implements JoinDataSet {

        private final MemDataSet right;
        private final List<String> on = new ArrayList<>();
        private final List<String> rightKeys = new ArrayList<>();
        private String[] leftFields = fieldNames();
        private String[] rightFields;

        Join(MemDataSet right) {
            this.right = right;
            this.rightFields = right.fieldNames();
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            String r = "T1.C" + right.rowMeta.getFieldIndex(rightField.trim(), true);
            on.add("T0.C" + rowMeta.getFieldIndex(leftField.trim(), true) + " IS NOT DISTINCT FROM " + r);
            rightKeys.add(r.substring(3));
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            List<String> names = new ArrayList<>();
            List<String> select = new ArrayList<>();
            for (String f : leftFields) {
                names.add(f.trim());
                select.add("T0.C" + rowMeta.getFieldIndex(f.trim(), true));
            }
            for (String f : rightFields) {
                names.add(f.trim());
                select.add("T1.C" + right.rowMeta.getFieldIndex(f.trim(), true));
            }
            String sql = "SELECT " + String.join(", ", select) + " FROM T0 LEFT JOIN T1 ON "
                    + (on.isEmpty() ? "TRUE" : String.join(" AND ", on)) + " ORDER BY T0.RN, T1.RN";
            MemDataSet[] inputs = { MemDataSet.this, right };
            return on.isEmpty() ? AlgoSql.query(inputs, names.toArray(new String[0]), sql)
                    : AlgoSql.query(inputs, names.toArray(new String[0]), "CREATE INDEX ON T1 (" + String.join(", ", rightKeys) + ")", sql);
        }
    }

    static final class ArrayRow implements Row {

        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field, true)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public String getString(int index) {
            Object v = get(index);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String field) {
            return (Long) DynamicObjectType.convertValue("long", get(field));
        }

        @Override
        public Long getLong(int index) {
            Long v = (Long) DynamicObjectType.convertValue("long", get(index));
            return v == null ? Long.valueOf(0L) : v;
        }

        @Override
        public Integer getInteger(String field) {
            return (Integer) DynamicObjectType.convertValue("int", get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return (Boolean) DynamicObjectType.convertValue("boolean", get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return (BigDecimal) DynamicObjectType.convertValue("decimal", get(field));
        }

        @Override
        public Date getDate(String field) {
            return (Date) DynamicObjectType.convertValue("datetime", get(field));
        }
    }
}
