package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Stand-in of the platform's permission service: function permissions are rows of perm_userperm (user, app, entity, permitem). */
public class PermissionServiceHelper {
    /** Whether the user holds the permission item on the entity of the app. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId);
        return !Store.load("perm_userperm", new QFilter[]{filter}, null).isEmpty();
    }
}
