// Stand-in for the Kingdee Cosmic platform (kd.bos): a DataSet whose rows were read into memory from the in-memory H2 database.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MemDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public MemDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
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
        next = rows.size();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rest of the rows, grouped in memory; finish() gives the distinct groups. */
    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return () -> {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Row row : this) {
                Object[] group = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    group[i] = row.get(fields[i]);
                }
                groups.putIfAbsent(Arrays.asList(group), group);
            }
            return new MemDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
        };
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
        public Long getLong(String field) {
            return (Long) DynamicObjectType.convertValue("long", get(field));
        }

        @Override
        public Integer getInteger(String field) {
            return (Integer) DynamicObjectType.convertValue("int", get(field));
        }

        @Override
        public Long getLong(int index) {
            Long v = (Long) DynamicObjectType.convertValue("long", get(index));
            return v == null ? Long.valueOf(0L) : v;
        }
    }
}
