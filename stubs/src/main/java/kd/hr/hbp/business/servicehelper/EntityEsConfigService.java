package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Stand-in of the HR base layer's service of query entities' search-index release records, over the store. */
public class EntityEsConfigService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbp_entityesconfig");

    public static DynamicObject loadSingle(Object pk) {
        return HELPER.loadDynamicObject(pk);
    }

    /** The release record of the query entity with this id, or null. */
    public static DynamicObject getEntityReleaseInfoById(String queryEntityId) {
        return HELPER.loadDynamicObject(new QFilter("queryentity", "=", queryEntityId));
    }

    public static boolean existEntityRelease(String queryEntityId) {
        return HELPER.isExists(new QFilter("queryentity", "=", queryEntityId));
    }

    public static DynamicObject generateEmptyDynamicObject() {
        return HELPER.generateEmptyDynamicObject();
    }

    public static Object saveOne(DynamicObject obj) {
        return HELPER.saveOne(obj);
    }
}
