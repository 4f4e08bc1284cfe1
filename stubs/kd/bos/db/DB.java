// Stand-in for the Kingdee Cosmic platform (kd.bos): raw SQL on the in-memory H2 database, which holds one table per entity and entry of the metadata on the classpath.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Runs raw SQL on a single in-memory H2 database. Its tables, one per entity and one per entry
 * found as metadata/<entity>.json on the classpath, are built on the first connection or by reset.
 * This stub ignores the route and algoKey arguments, so every statement goes to that same
 * database, unlike the platform, where the route picks the database that the SQL runs on.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static volatile boolean ready;

    /** A new auto-commit connection to the database; the tables are created on first use. */
    public static Connection getConnection() throws SQLException {
        if (!ready) {
            synchronized (DB.class) {
                if (!ready) {
                    try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
                        createTables(c);
                    }
                    ready = true;
                }
            }
        }
        return DriverManager.getConnection(URL, "sa", "");
    }

    /** Drops everything and creates the tables again: a fresh, empty database. */
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables(c);
            ready = true;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot reset the database: " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql.replaceFirst("(?i)^\\s*insert\\s+(?!into\\s)", "insert into "))) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        try (Connection c = getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
            return true;
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    /** Reads the whole result into memory; field names are the column labels, types those of the columns. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return MemDataSet.read(ps.executeQuery(), null);
        } catch (SQLException e) {
            throw failed(sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static RuntimeException failed(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }

    private static void createTables(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String entity : entityNames()) {
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
                st.execute(createTable(type, "FID BIGINT PRIMARY KEY"));
                for (DynamicObjectType entry : type.getEntries().values()) {
                    st.execute(createTable(entry, "FENTRYID BIGINT PRIMARY KEY, FID BIGINT, FSEQ INT"));
                    st.execute("CREATE INDEX ON " + entry.getTableName() + " (FID)");
                }
            }
        }
    }

    private static String createTable(DynamicObjectType type, String keyColumns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(type.getTableName()).append(" (").append(keyColumns);
        for (Map.Entry<String, String> f : type.getFields().entrySet()) {
            sql.append(", ").append(type.getColumn(f.getKey())).append(' ').append(DynamicObjectType.getSqlType(f.getValue()));
        }
        return sql.append(')').toString();
    }

    /** The names of all metadata/<entity>.json resources (directories and jars). */
    private static Set<String> entityNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = DB.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".json")) {
                            names.add(f.substring(0, f.length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String n = e.nextElement().getName();
                            if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                                names.add(n.substring(9, n.length() - 5));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the metadata resources", e);
        }
        return names;
    }
}
