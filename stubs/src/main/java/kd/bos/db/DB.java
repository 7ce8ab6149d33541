package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's database access: one in-memory H2 database, made once from the
 * product's schema file {@code schema.sql}. The SQL runs as given; the rows each insert, update or
 * delete wrote are kept for the runner's snapshot.
 */
public class DB {
    private static final Pattern WRITE = Pattern.compile("(?is)\\s*(insert\\s+into|update|delete\\s+from)\\s+(\\w+).*");
    private static final Map<String, List<Object>> WRITTEN = new LinkedHashMap<>();
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:hrcs;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
        }
        return connection;
    }

    public static long genLongId(String table) {
        return Store.newId();
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return write(sql, params);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return write(sql, params) >= 0;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(query(sql, params, null));
    }

    /** The rows written since the last call, by table (lower-case column names). */
    public static synchronized Map<String, List<Object>> takeWritten() {
        Map<String, List<Object>> written = new LinkedHashMap<>(WRITTEN);
        WRITTEN.clear();
        return written;
    }

    /** A write: an insert or update read back through H2's final table, a delete through its old table. */
    private static synchronized int write(String sql, Object[] params) {
        Matcher matcher = WRITE.matcher(sql);
        if (!matcher.matches()) {
            try (PreparedStatement statement = prepare(sql, params)) {
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        String delta = matcher.group(1).toLowerCase().startsWith("delete") ? "old" : "final";
        List<Object> written = new ArrayList<>();
        query("select * from " + delta + " table (" + sql + ")", params, written);
        WRITTEN.computeIfAbsent(matcher.group(2).toLowerCase(), k -> new ArrayList<>()).addAll(written);
        return written.size();
    }

    private static synchronized List<Row> query(String sql, Object[] params, List<Object> written) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
            int count = result.getMetaData().getColumnCount();
            while (result.next()) {
                Object[] values = new Object[count];
                Map<String, Object> named = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    values[i] = result.getObject(i + 1);
                    named.put(result.getMetaData().getColumnLabel(i + 1).toLowerCase(), values[i]);
                }
                rows.add(new Row(values));
                if (written != null) {
                    written.add(named);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
