package kd.bos.db;

/** Stand-in of the platform's database route: names the database; the stand-in has one, so the name is not kept. */
public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
