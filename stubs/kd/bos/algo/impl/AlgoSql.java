// Stand-in for the Kingdee Cosmic platform (kd.bos): runs DataSet operations in the in-memory H2 database, with the platform's expressions put into SQL.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;

/**
 * Turns the platform's expression strings into H2 SQL in three steps: tokens splits the text into
 * names (dotted ones too), numbers, quoted text and operators; translate maps each token, turning
 * field names into the table's C columns by their RowMeta index; selectItem takes off a trailing
 * alias first. query then loads each input into its own temporary table on one connection, with RN
 * keeping the input row order for a later ORDER BY. It runs any set-up statements and reads the
 * last statement's result back as a new MemDataSet. A field with no DataType gets the SQL type of
 * its first non-null value, or VARCHAR when every value is null.
 */
final class AlgoSql {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "case", "when", "then", "else", "end", "and", "or", "not", "like", "is", "null", "in", "between", "true", "false", "as"));
    private static final Map<String, String> CAST_TYPES = new HashMap<>();
    static {
        for (String[] t : new String[][] { { "integer", "INT" }, { "int", "INT" }, { "long", "BIGINT" }, { "string", "VARCHAR" },
                { "bigdecimal", "DECFLOAT" }, { "decimal", "DECFLOAT" }, { "boolean", "BOOLEAN" }, { "date", "TIMESTAMP" } }) {
            CAST_TYPES.put(t[0], t[1]);
        }
    }

    private AlgoSql() {
    }

    /**
     * Loads each input into a temporary table T0, T1, ... (RN the row number, C0, C1, ... the fields), runs the
     * statements (the last one a query) on one connection, and reads the result under the given field names.
     */
    static MemDataSet query(MemDataSet[] inputs, String[] names, String... sqls) {
        String sql = sqls[sqls.length - 1];
        try (Connection c = DB.getConnection(); Statement st = c.createStatement()) {
            for (int t = 0; t < inputs.length; t++) {
                load(c, st, "T" + t, inputs[t]);
            }
            for (int i = 0; i < sqls.length - 1; i++) {
                st.execute(sqls[i]);
            }
            return MemDataSet.read(st.executeQuery(sql), names);
        } catch (SQLException e) {
            throw new IllegalStateException("DataSet SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static void load(Connection c, Statement st, String table, MemDataSet ds) throws SQLException {
        List<Object[]> rows = ds.rows();
        DataType[] types = ds.getRowMeta().getDataTypes();
        StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (RN BIGINT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int i = 0; i < types.length; i++) {
            ddl.append(", C").append(i).append(' ').append(sqlType(types[i], rows, i));
            insert.append(", ?");
        }
        st.execute(ddl.append(')').toString());
        try (PreparedStatement ps = c.prepareStatement(insert.append(')').toString())) {
            for (int r = 0; r < rows.size(); r++) {
                ps.setLong(1, r);
                for (int i = 0; i < types.length; i++) {
                    Object v = rows.get(r)[i];
                    ps.setObject(i + 2, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime())
                            : v instanceof Character ? v.toString() : v);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** The column type: the field's DataType, else that of its first non-null value. */
    private static String sqlType(DataType type, List<Object[]> rows, int col) {
        Object v = null;
        for (int r = 0; type == null && v == null && r < rows.size(); r++) {
            v = rows.get(r)[col];
        }
        if (type == DataType.LongType || v instanceof Long) {
            return "BIGINT";
        } else if (type == DataType.IntegerType || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "INT";
        } else if (type == DataType.BigDecimalType || v instanceof BigDecimal || v instanceof BigInteger || v instanceof Double || v instanceof Float) {
            return "DECFLOAT";
        } else if (type == DataType.BooleanType || v instanceof Boolean) {
            return "BOOLEAN";
        } else if (type == DataType.DateType || v instanceof Date) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    /** The DataType of a JDBC column type; null for an untyped (NULL) column. */
    static DataType dataType(int jdbcType) {
        switch (jdbcType) {
            case java.sql.Types.BIGINT: return DataType.LongType;
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return DataType.IntegerType;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT:
            case java.sql.Types.REAL: return DataType.BigDecimalType;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return DataType.BooleanType;
            case java.sql.Types.DATE: case java.sql.Types.TIMESTAMP: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE: return DataType.DateType;
            case java.sql.Types.NULL: return null;
            default: return DataType.StringType;
        }
    }

    /** "T0.C0, T0.C1, ..." (prefix "T0.") for the given field indexes. */
    static String columns(String prefix, int... indexes) {
        StringBuilder sql = new StringBuilder();
        for (int i : indexes) {
            sql.append(sql.length() == 0 ? "" : ", ").append(prefix).append('C').append(i);
        }
        return sql.toString();
    }

    /** An expression of the fields of meta (held in table) as SQL. */
    static String expr(String expr, RowMeta meta, String table) {
        return translate(tokens(expr), meta, table);
    }

    /**
     * `==`/`=` and `!=`/`<>` compare like Java's equals (null equals only null), and against null they are null
     * tests; `x not like p` lets a null x pass; `cast(x as Integer|String|...)` takes SQL type names; field names,
     * dotted ones too, become column references.
     */
    static String translate(List<String> t, RowMeta meta, String table) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < t.size(); i++) {
            String tok = t.get(i);
            String low = tok.toLowerCase(Locale.ROOT);
            String next = i + 1 < t.size() ? t.get(i + 1).toLowerCase(Locale.ROOT) : "";
            String out;
            if ("==".equals(tok) || "=".equals(tok) || "!=".equals(tok) || "<>".equals(tok)) {
                boolean eq = tok.charAt(0) == '=';
                if ("null".equals(next)) {
                    out = eq ? "IS NULL" : "IS NOT NULL";
                    i++;
                } else {
                    out = eq ? "IS NOT DISTINCT FROM" : "IS DISTINCT FROM";
                }
            } else if (!isName(tok)) {
                out = tok;
            } else if (KEYWORDS.contains(low)) {
                out = low.toUpperCase(Locale.ROOT);
            } else if (i > 0 && "as".equalsIgnoreCase(t.get(i - 1))) {
                out = CAST_TYPES.getOrDefault(low, tok);
            } else if ("(".equals(next)) {
                out = tok;
            } else {
                out = table + ".C" + meta.getFieldIndex(tok, true);
                if ("not".equals(next) && i + 2 < t.size() && "like".equalsIgnoreCase(t.get(i + 2))) {
                    out = "COALESCE(" + out + ", '')";
                }
            }
            sql.append(sql.length() == 0 ? "" : " ").append(out);
        }
        return sql.toString();
    }

    /** One item of a select list: {expression SQL, field name}; "expr alias" and "expr as alias" name it alias. */
    static String[] selectItem(String item, RowMeta meta, String table) {
        List<String> t = tokens(item);
        int n = t.size();
        String last = n > 0 ? t.get(n - 1) : "";
        boolean name = isName(last) && !KEYWORDS.contains(last.toLowerCase(Locale.ROOT));
        if (name && n >= 3 && "as".equalsIgnoreCase(t.get(n - 2))) {
            return new String[] { translate(t.subList(0, n - 2), meta, table), last };
        }
        if (name && n >= 2 && endsOperand(t.get(n - 2))) {
            return new String[] { translate(t.subList(0, n - 1), meta, table), last };
        }
        return new String[] { translate(t, meta, table), item.trim() };
    }

    private static boolean endsOperand(String tok) {
        String low = tok.toLowerCase(Locale.ROOT);
        return ")".equals(tok) || tok.charAt(0) == '\'' || Character.isDigit(tok.charAt(0))
                || (isName(tok) && (!KEYWORDS.contains(low) || "end".equals(low) || "null".equals(low) || "true".equals(low) || "false".equals(low)));
    }

    private static boolean isName(String tok) {
        return !tok.isEmpty() && Character.isJavaIdentifierStart(tok.charAt(0));
    }

    /** Splits at the commas outside quotes and parentheses. */
    static List<String> splitList(String s) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (quoted) {
                continue;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                items.add(s.substring(start, i));
                start = i + 1;
            }
        }
        items.add(s.substring(start));
        items.removeIf(item -> item.trim().isEmpty());
        return items;
    }

    /** Names (with dots), numbers, 'text', two-char operators, single chars. */
    private static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            if (ch == '\'') {
                while (j < s.length() && (s.charAt(j) != ch || (j + 1 < s.length() && s.charAt(j + 1) == ch))) {
                    j += s.charAt(j) == ch ? 2 : 1;
                }
                j++;
            } else if (Character.isDigit(ch)) {
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isJavaIdentifierStart(ch)) {
                while (j < s.length() && (Character.isJavaIdentifierPart(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
            } else if (j < s.length() && Arrays.asList("==", "!=", "<>", "<=", ">=").contains(s.substring(i, j + 1))) {
                j++;
            }
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }
}
