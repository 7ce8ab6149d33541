package kd.hr.hrcs.bussiness.service.multientity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.list.JoinEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.SearchIndex;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The designs of query entities and the writing of rows into the search index. */
public class EsStrageBaseHelper {
    /** The design of the query entity with this number: its id and join entities; null when there is none. */
    public static QueryEntity getQueryEntity(String name) {
        DynamicObject design = new HRBaseServiceHelper("bos_entityobject").loadDynamicObject(new QFilter("number", "=", name));
        if (design == null) {
            return null;
        }
        QueryEntity queryEntity = new QueryEntity();
        queryEntity.setId(design.getString("id"));
        for (DynamicObject row : design.getDynamicObjectCollection("joinentitys")) {
            JoinEntity joinEntity = new JoinEntity();
            joinEntity.setEntityName(row.getString("entityname"));
            joinEntity.setDisplayName(row.getString("displayname"));
            queryEntity.getJoinEntitys().add(joinEntity);
        }
        return queryEntity;
    }

    /** Replaces the documents of the index by the entity's rows, one document per row. */
    public static void importRows(String entity, String index) {
        SearchIndex.drop(index);
        for (DynamicObject row : new HRBaseServiceHelper(entity).query(null)) {
            Map<String, Object> doc = new LinkedHashMap<>();
            for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
                Object value = row.get(prop);
                doc.put(prop.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            SearchIndex.write(index, row.getPkValue(), doc);
        }
    }
}
