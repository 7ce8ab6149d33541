package kd.bos.db;

/** Stand-in of the platform's database route: names a database; one H2 database serves every route here. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
