/*
 * Supplies one page of rows for a list of query source entries whose model type is QueryListModel.
 * getData runs a paged ORM query with the list's own filters and sort order, plus a fixed
 * model-type filter, and records the total counts from a separate count query that uses the same
 * filters. The rows are then turned into plain dynamic objects: a running sequence column comes
 * first, and the application id is replaced by that application's name.
 */
package kd.hr.hrcs.formplugin.web.multientity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class EsQueryEntityReleaseListProvider extends ListDataProvider {

    /**
     * The entity actually queried, used in place of the list's own entity.
     */
    private static String querySourceEntityName = "cts_querydynsourcelist";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Supplies the user's filters and sort order for this page.
        QueryBuilder queryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
        queryBuilder.getReturnEntityType();

        ORM orm = ORM.create();
        DataSet ds = null;
        try {
            String selectFields = "number,name,modeltype,bizappid";
            // The four columns come back in this order; toPlainDynamicObjectCollection maps them
            // by alias after the leading sequence property.
            ds = orm.queryDataSet("", querySourceEntityName, selectFields, getFilters(queryBuilder), queryBuilder.getOrderBys(), start, limit,
                null);

            // Both counts come from the same filtered count query, so they always match.
            super.getQueryResult().setBillDataCount(getBillDataCount());
            super.getQueryResult().setDataCount(getRealCount());

            DynamicObjectCollection dc = toPlainDynamicObjectCollection(ds, querySourceEntityName, start);
            super.getQueryResult().setCollection(dc);
            return dc;
        } catch (Exception e) {
            // Any failure while querying or converting is reported as this localized business
            // error.
            throw new KDBizException(
                ResManager.loadKDString(
                    "查询“查询实体”数据出错。",
                    "EsQueryEntityReleaseListProvider_1",
                    "hrmp-hbss-formplugin",
                    new Object[0]));
        } finally {
            // The data set is closed in finally, whether the query succeeds or fails.
            if (ds != null) {
                ds.close();
            }
        }

    }

    public int getBillDataCount() {
        // The paging values here only serve to build the query builder; the count query uses its
        // filters and counts across all pages.
        QueryBuilder queryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 10, false);
        ORM orm = ORM.create();
        return orm.count("", querySourceEntityName, "id", getFilters(queryBuilder), null, 0);
    }

    public int getRealCount() {
        return getBillDataCount();
    }

    /**
     * Copies the list's filters into a growable list and appends modeltype = QueryListModel, so
     * the data query and the count query match the same rows.
     */
    private QFilter[] getFilters(QueryBuilder queryBuilder) {
        QFilter[] filters = queryBuilder.getFilters();

        List<QFilter> qFilterList = new ArrayList(Arrays.asList(filters));
        QFilter qFilterModelType = new QFilter("modeltype", "=", "QueryListModel");
        qFilterList.add(qFilterModelType);
        return qFilterList.toArray(new QFilter[qFilterList.size()]);
    }

    /**
     * Builds a row type with fseq first, then one property per column, named by the column alias.
     * An empty or duplicate alias becomes "Property" plus the column index. Each row then becomes
     * a dynamic object filled inside beginInit/endInit.
     */
    private DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, String entityName, int start) {
        RowMeta rowMeta = ds.getRowMeta();
        DynamicObjectType dt = new DynamicObjectType(entityName);
        // 取得字段数
        int fieldCount = rowMeta.getFieldCount();
        // 增加行动态字段序号
        Class<?> propertyType = entityName.getClass();
        // fseq takes the Java type of entityName, which is String, and holds the row's sequence
        // number as text.
        DynamicSimpleProperty dSimpleProperty = new DynamicSimpleProperty("fseq", propertyType, null);
        dt.registerSimpleProperty(dSimpleProperty);
        // 设定动态字段1-n的属性
        for (int i = 0; i < fieldCount; i++) {
            // 取得字段别名，字段别名作为动态属性名
            Field field = rowMeta.getField(i);
            String fieldName = field.getAlias();
            if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName)) {
                fieldName = "Property" + i;// 别名不存在的的字段给虚拟别名
            }
            // 设定动态字段1-n的属性类型
            propertyType = field.getDataType().getJavaType();
            dSimpleProperty = new DynamicSimpleProperty(fieldName, propertyType, null);
            dt.registerSimpleProperty(dSimpleProperty);
        }
        // The loop below relies on this array following registration order: position 0 is fseq and
        // position i holds data column i-1.
        DynamicSimpleProperty dynamicProperties[] = dt.getProperties().toArray(new DynamicSimpleProperty[0]);

        // 给动态字段赋值
        Iterator<Row> iter = ds.iterator();
        // 创建动态对象集合
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        while (iter.hasNext()) {
            // 创建行动态对象
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();
            Row row = iter.next();
            for (int i = 0; i < dynamicProperties.length; i++) {
                if (i == 0) {
                    // The numbering continues across pages: with start 20, the third row on the
                    // page gets 20 + 2 + 1 = "23".
                    dynamicProperties[i].setValueFast(obj, String.valueOf(start + ret.size() + 1));
                } else {
                    Object data = row.get(i - 1);
                    DynamicSimpleProperty dynamicSimpleProperty = dynamicProperties[i];
                    if (dynamicSimpleProperty.getName().equals("bizappid")) {
                        // The application id is replaced by the application's name in the current
                        // locale; when no application number is found for the id, the property is
                        // left unset.
                        String appNumber = AppMetadataCache.getAppNumberById(data.toString());
                        if (StringUtils.isNotEmpty(appNumber)) {
                            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
                            LocaleString appName = appInfo.getName();
                            dynamicSimpleProperty.setValueFast(obj, appName.getLocaleValue());
                        }
                    } else {
                        dynamicSimpleProperty.setValueFast(obj, data);
                    }
                }
            }
            obj.endInit();
            ret.add(obj);
        }
        return ret;
    }

}
