package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's database access: an in-memory H2 database made from the product's
 * schema (class-path file db/schema.sql); the SQL the code gives runs on it as it is. The rows each
 * insert, update or delete wrote are kept for the runner's snapshot.
 */
public final class DB {
    private static final Pattern WRITE = Pattern.compile("(?is)\\s*(insert\\s+into|update|delete\\s+from)\\s+(\\w+).*");
    private static final Map<String, List<Object>> WRITTEN = new LinkedHashMap<>();
    private static Connection connection;

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(null, read(sql, params, null));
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

    /** Empties the database: drops all tables and makes them again from the schema. */
    public static synchronized void reset() {
        run(List.of("DROP ALL OBJECTS"));
        run(List.of(schema()));
        WRITTEN.clear();
    }

    /** Runs statements as they are, e.g. the "sql" part of a seed. */
    public static void seed(List<?> statements) {
        run(statements);
    }

    /** The rows written since the last call, by table (lower-case column names). */
    public static synchronized Map<String, List<Object>> takeWritten() {
        Map<String, List<Object>> written = new LinkedHashMap<>(WRITTEN);
        WRITTEN.clear();
        return written;
    }

    private static void run(List<?> statements) {
        try (Statement statement = connection().createStatement()) {
            for (Object sql : statements) {
                if (!sql.toString().isBlank()) {
                    statement.execute(sql.toString());
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    /** A write: an insert or update read back through H2's final table, a delete through its old table. */
    private static synchronized int write(String sql, Object[] params) {
        Matcher matcher = WRITE.matcher(sql);
        if (!matcher.matches()) {
            try (PreparedStatement statement = prepare(sql, params)) {
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new KDException(e, new ErrorCode("db", e.getMessage()));
            }
        }
        String delta = matcher.group(1).toLowerCase().startsWith("delete") ? "old" : "final";
        List<Object> written = new ArrayList<>();
        read("select * from " + delta + " table (" + sql + ")", params, written);
        WRITTEN.computeIfAbsent(matcher.group(2).toLowerCase(), k -> new ArrayList<>()).addAll(written);
        return written.size();
    }

    private static synchronized List<Row> read(String sql, Object[] params, List<Object> written) {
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
            throw new KDException(e, new ErrorCode("db", e.getMessage()));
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

    private static String[] schema() {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/schema.sql")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";");
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:hmp;DB_CLOSE_DELAY=-1");
            run(List.of(schema()));
        }
        return connection;
    }
}
