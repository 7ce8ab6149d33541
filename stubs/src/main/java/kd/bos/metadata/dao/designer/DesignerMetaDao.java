package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Stand-in of the platform's designer metadata access: the form designs are the store's rows of bos_formmeta. */
public class DesignerMetaDao {
    public DynamicObject[] getFormDesignMeta(String selectFields, QFilter[] filters) {
        return Store.query("bos_formmeta", selectFields, filters, null).toArray(new DynamicObject[0]);
    }
}
