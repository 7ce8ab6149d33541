package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's ORM query service: flat rows of an entity from the store, filtered,
 * ordered and paged. The algorithm key and the further options are not used in memory.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int start, int limit, Object options) {
        List<DynamicObject> all = Store.query(entityName, selectFields, filters, orderBys);
        DynamicObjectType type = EntityMetadataCache.find(entityName);
        String[] names = selectFields.split(",");
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
            fields[i] = new Field(names[i], new DataType(javaType(type == null ? null : type.getProperty(names[i]))));
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()))) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = flat.get(names[i]);
            }
            rows.add(new Row(values));
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    /** The number of rows the query gives, unpaged. */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Object options, int top) {
        return Store.query(entityName, selectFields, filters, null).size();
    }

    /** The type of a flat value: a reference gives its id, a multi-language text its plain text. */
    private static Class<?> javaType(IDataEntityProperty prop) {
        if (prop == null) {
            return Object.class;
        }
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).getRefIdProp().getPropertyType();
        }
        return prop.getPropertyType() == ILocaleString.class ? String.class : prop.getPropertyType();
    }
}
