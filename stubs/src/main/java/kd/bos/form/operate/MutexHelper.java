package kd.bos.form.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's mutex (data lock) helper. A lock is a row of bos_datalock (entitykey,
 * dataid, opkey, pageid of the holding page), so every view sees the locks of the others; a seed
 * may hold locks of pages opened elsewhere.
 */
public class MutexHelper {
    private static final String LOCKS = "bos_datalock";

    /** Takes the lock of the data for the view; false when another page holds it. */
    public static boolean require(IFormView view, String entityKey, Object dataId, String operationKey) {
        List<DynamicObject> held = held(entityKey, dataId, operationKey);
        if (!held.isEmpty()) {
            return view.getPageId().equals(held.get(0).getString("pageid"));
        }
        DynamicObject row = Store.newObject(LOCKS);
        row.set("entitykey", entityKey);
        row.set("dataid", String.valueOf(dataId));
        row.set("opkey", operationKey);
        row.set("pageid", view.getPageId());
        Store.save(row);
        return true;
    }

    /** Whether some page holds the lock of the data. */
    public static boolean isLocked(String entityKey, Object dataId, String operationKey) {
        return !held(entityKey, dataId, operationKey).isEmpty();
    }

    private static List<DynamicObject> held(String entityKey, Object dataId, String operationKey) {
        QFilter lock = new QFilter("entitykey", "=", entityKey).and("dataid", "=", String.valueOf(dataId))
                .and("opkey", "=", operationKey);
        return Store.load(LOCKS, new QFilter[]{lock}, null);
    }

    /** Releases every lock the view holds. */
    public static void release(IFormView view) {
        for (DynamicObject held : Store.load(LOCKS, new QFilter[]{new QFilter("pageid", "=", view.getPageId())}, null)) {
            Store.delete(LOCKS, held.getPkValue());
        }
    }
}
