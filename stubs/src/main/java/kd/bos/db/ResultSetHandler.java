package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the host platform's reader of a query's result set. */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
