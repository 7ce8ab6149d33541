package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's list data provider: what the list hands it (its entity, filters and
 * order) and the query result it fills; getData gives one page of rows.
 */
public abstract class ListDataProvider {
    private final QueryResult queryResult = new QueryResult();
    private final List<QFilter> qFilters = new ArrayList<>();
    private String entityId;
    private String orderBy;

    public abstract DynamicObjectCollection getData(int start, int limit);

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
