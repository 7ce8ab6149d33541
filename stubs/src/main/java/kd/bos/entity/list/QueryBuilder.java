package kd.bos.entity.list;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Stand-in of the platform's list query: the entity type, the filters and the order of a list. */
public class QueryBuilder {
    private final MainEntityType returnEntityType;
    private final QFilter[] filters;
    private final String orderBys;

    public QueryBuilder(MainEntityType returnEntityType, QFilter[] filters, String orderBys) {
        this.returnEntityType = returnEntityType;
        this.filters = filters;
        this.orderBys = orderBys;
    }

    public MainEntityType getReturnEntityType() {
        return returnEntityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBys() {
        return orderBys;
    }
}
