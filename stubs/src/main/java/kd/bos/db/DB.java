package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Stand-in for the host platform's database access: the given SQL runs, with its parameters, on
 * an in-memory H2 database whose tables and rows the seed's "sql" statements create.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:dcsplat;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";

    /** Stand-in only: drops everything and runs the seed's statements. */
    public static void load(List<String> statements) {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            for (String sql : statements == null ? List.<String>of() : statements) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("seed SQL failed", e);
        }
    }

    /**
     * The route is ignored here and every query reaches the one in-memory database, unlike the
     * platform, where the route picks the database.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection(URL); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (Exception e) {
            throw new IllegalStateException("query failed: " + sql, e);
        }
    }
}
