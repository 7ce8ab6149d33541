/*
 * Each method works on the in-memory Store under the entity name fixed at construction. Only the
 * queryOriginal* methods pass selectFields to Store. Only the three-argument query and
 * queryOriginalCollection pass orderBy; every other lookup passes null. queryOne given a QFilter
 * as pk takes the filter path, and deleteByFilter returns how many rows it deleted.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in of the HR base layer's entity service over the in-memory store: query/load give full
 * objects, queryOriginal* flat rows of the named fields.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return Store.load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Store.load(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.loadOne(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        if (pk instanceof QFilter) {
            return queryOne(selectFields, new QFilter[]{(QFilter) pk});
        }
        return Store.loadOne(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.load(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entityName, selectFields, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(null, null, Store.query(entityName, selectFields, filters, orderBy));
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return Store.loadOne(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public boolean isExists(Object pk) {
        return Store.find(entityName, pk) != null;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.load(entityName, filters, null).isEmpty();
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        return Arrays.stream(objs).map(Store::save).toArray();
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(pk -> Store.delete(entityName, pk));
    }

    public int deleteByFilter(QFilter[] filters) {
        List<DynamicObject> found = Store.load(entityName, filters, null);
        found.forEach(obj -> Store.delete(entityName, obj.getPkValue()));
        return found.size();
    }
}
