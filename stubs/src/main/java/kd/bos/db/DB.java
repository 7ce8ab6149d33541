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
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in of the platform's database access: an in-memory H2 database made from the product's
 * schema (class-path file db/schema.sql); the SQL the code gives runs on it as it is.
 */
public final class DB {
    private static Connection connection;

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage()));
        }
    }

    /** Empties the database: drops all tables and makes them again from the schema. */
    public static synchronized void reset() {
        run(List.of("DROP ALL OBJECTS"));
        run(List.of(schema()));
    }

    /** Runs statements as they are, e.g. the "sql" part of a seed. */
    public static void seed(List<?> statements) {
        run(statements);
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
