package kd.bos.db;

/** Stand-in for the host platform's database route; every route reaches the one in-memory database. */
public class DBRoute {

    public static final DBRoute meta = new DBRoute();
}
