package kd.bos.mvc.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

/** Stand-in of the platform's list query builder factory: a query of the provider's entity, filters and order (paging and flag aside). */
public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean flag) {
        return new QueryBuilder(EntityMetadataCache.find(provider.getEntityId()),
                provider.getQFilters().toArray(new QFilter[0]), provider.getOrderBy());
    }
}
