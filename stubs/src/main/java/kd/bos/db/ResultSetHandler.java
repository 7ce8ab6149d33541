package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in of the platform's result set handler: reads a query's rows. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
