/*
 * Keeps entity rows as JSON lists per entity number and converts them to DynamicObjects on each
 * load, resolving a reference id to its row for up to three nested levels and past that to an
 * object holding only the id. load keeps the objects that pass every non-null QFilter and sorts
 * them; query splits each object into one flat row per combination of entry rows its dotted fields
 * reach. save writes an object back as a row, drawing a new id when its id is null, "0" or empty,
 * and replaces or appends that row; saves and deletes are logged until takeWritten drains the log.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's database for entity rows: an in-memory store filled from seed JSON
 * (entity number -> rows; a reference field holds the referenced row's id, an entry field a list of
 * rows). Rows are loaded into DynamicObjects through the entity's metadata; an entity without
 * metadata gets a type made from its row's keys.
 */
public final class Store {
    private static final int REF_DEPTH = 3;
    private static final Map<String, List<JSONObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, List<Object>> WRITTEN = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        WRITTEN.clear();
    }

    /** Adds the rows of a seed: entity number -> list of rows. */
    public static synchronized void seed(JSONObject seed) {
        for (Map.Entry<String, Object> table : seed.entrySet()) {
            if (table.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) table.getValue()) {
                    rows(table.getKey()).add((JSONObject) row);
                }
            }
        }
    }

    public static synchronized List<JSONObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    /** The rows saved or deleted since the last call, by entity; a deleted row shows as its id. */
    public static synchronized Map<String, List<Object>> takeWritten() {
        Map<String, List<Object>> written = new LinkedHashMap<>(WRITTEN);
        WRITTEN.clear();
        return written;
    }

    public static DynamicObjectType typeOf(String entity, JSONObject sample) {
        DynamicObjectType type = EntityMetadataCache.find(entity);
        if (type != null) {
            return type;
        }
        DynamicObjectType free = new DynamicObjectType(entity);
        if (sample != null) {
            sample.keySet().forEach(k -> free.registerSimpleProperty(new DynamicSimpleProperty(k, Object.class, null)));
        }
        return free;
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(typeOf(entity, null));
    }

    /** Full objects of the entity that pass all filters, in the given order ("f1 desc, f2"). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (JSONObject row : rows(entity)) {
            DynamicObject obj = toObject(entity, row, 0);
            if (passes(obj, filters)) {
                result.add(obj);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /**
     * Flat rows as a query gives them: one per entry row touched by the fields, each holding the
     * named fields (a reference gives its id, a text its plain value).
     */
    public static List<DynamicObject> query(String entity, String fields, QFilter[] filters, String orderBy) {
        String[] names = fields.split(",");
        DynamicObjectType flatType = new DynamicObjectType(entity);
        List<String> keys = new ArrayList<>();
        for (String name : names) {
            String key = name.trim();
            if (!key.isEmpty()) {
                keys.add(key);
                flatType.registerSimpleProperty(new DynamicSimpleProperty(key, Object.class, null));
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : load(entity, null, null)) {
            for (DynamicObject view : expand(obj, keys)) {
                if (!passes(view, filters)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(flatType);
                for (String key : keys) {
                    flat.set(key, plain(view.get(key)));
                }
                result.add(flat);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** A value as a flat row holds it: a reference's id, a text's plain value. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** One copy of the object per combination of the entry rows the paths walk into. */
    private static List<DynamicObject> expand(DynamicObject obj, List<String> paths) {
        List<DynamicObject> views = new ArrayList<>();
        views.add(obj);
        Map<String, List<String>> byEntry = new LinkedHashMap<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && obj.getDataEntityType().getProperties().get(path.substring(0, dot)) instanceof EntryProp) {
                byEntry.computeIfAbsent(path.substring(0, dot), k -> new ArrayList<>()).add(path.substring(dot + 1));
            }
        }
        for (Map.Entry<String, List<String>> entry : byEntry.entrySet()) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject view : views) {
                DynamicObjectCollection rows = view.getDynamicObjectCollection(entry.getKey());
                List<DynamicObject> subRows = new ArrayList<>();
                for (DynamicObject row : rows) {
                    subRows.addAll(expand(row, entry.getValue()));
                }
                if (rows.isEmpty()) {
                    subRows.add(new DynamicObject(rows.getDynamicObjectType()));
                }
                for (DynamicObject subRow : subRows) {
                    DynamicObject copy = new DynamicObject(view.getDataEntityType());
                    copy.values().putAll(view.values());
                    DynamicObjectCollection one = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                    one.add(subRow);
                    copy.set(entry.getKey(), one);
                    next.add(copy);
                }
            }
            views = next;
        }
        return views;
    }

    private static boolean passes(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(o -> (Comparable) sortable(plain(o.get(words[0]))),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && words[1].equalsIgnoreCase("desc")) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        objects.sort(order);
    }

    private static Comparable<?> sortable(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value == null ? null : value instanceof Date ? (Date) value : value.toString();
    }

    public static synchronized JSONObject find(String entity, Object id) {
        if (id == null) {
            return null;
        }
        for (JSONObject row : rows(entity)) {
            if (String.valueOf(row.get("id")).equals(String.valueOf(id))) {
                return row;
            }
        }
        return null;
    }

    public static synchronized DynamicObject loadOne(String entity, Object id) {
        JSONObject row = find(entity, id);
        return row == null ? null : toObject(entity, row, 0);
    }

    /** A row written as seed JSON, loaded into an object of the entity's type. */
    public static DynamicObject fromJson(String entity, JSONObject row) {
        return toObject(entity, row, 0);
    }

    /** The object as a row: references as ids, entries as lists of rows. */
    public static JSONObject toJson(DynamicObject obj) {
        return toRow(obj, false);
    }

    private static DynamicObject toObject(String entity, JSONObject row, int depth) {
        return toObject(typeOf(entity, row), row, depth);
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        obj.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> field : row.entrySet()) {
            IDataEntityProperty prop = type.getProperties().get(field.getKey());
            obj.set(field.getKey(), toValue(prop, field.getValue(), row, depth));
        }
        return obj;
    }

    private static Object toValue(IDataEntityProperty prop, Object raw, JSONObject row, int depth) {
        if (raw == null) {
            return null;
        }
        if (prop instanceof EntryProp || (prop == null && raw instanceof JSONArray && isRows((JSONArray) raw))) {
            DynamicObjectType itemType = prop == null ? new EntryType("") : ((EntryProp) prop).getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
            for (Object item : (JSONArray) raw) {
                JSONObject itemRow = (JSONObject) item;
                rows.add(toObject(prop == null ? typeOf("", itemRow) : itemType, itemRow, depth));
            }
            return rows;
        }
        if (prop instanceof BasedataProp) {
            String refEntity = prop instanceof ItemClassProp ? row.getString(((ItemClassProp) prop).getTypePropName())
                    : ((BasedataProp) prop).getBaseEntityId();
            if (raw instanceof JSONObject) {
                return toObject(refEntity, (JSONObject) raw, depth + 1);
            }
            if ("0".equals(raw.toString()) || raw.toString().isEmpty()) {
                return null;
            }
            JSONObject refRow = find(refEntity, raw);
            if (refRow != null && depth < REF_DEPTH) {
                return toObject(refEntity, refRow, depth + 1);
            }
            DynamicObject ref = new DynamicObject(typeOf(refEntity, null));
            ref.set("id", raw);
            return ref;
        }
        if (prop == null) {
            return raw;
        }
        Class<?> type = prop.getPropertyType();
        if (type == Date.class) {
            return TypeUtils.castToDate(raw);
        }
        if (type == ILocaleString.class) {
            return raw instanceof JSONObject ? ((JSONObject) raw).toJavaObject(LocaleString.class) : new LocaleString(raw.toString());
        }
        if (type == Long.class || type == Integer.class || type == BigDecimal.class || type == Boolean.class) {
            return TypeUtils.cast(raw, type, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
        }
        if (prop instanceof TextProp && !(raw instanceof String)) {
            return raw.toString();
        }
        return raw;
    }

    private static boolean isRows(JSONArray raw) {
        return !raw.isEmpty() && raw.get(0) instanceof JSONObject;
    }

    /** Saves the object (a new id when it has none) and returns its id. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        JSONObject row = toRow(obj, true);
        List<JSONObject> rows = rows(entity);
        JSONObject old = find(entity, row.get("id"));
        if (old != null) {
            rows.set(rows.indexOf(old), row);
        } else {
            rows.add(row);
        }
        WRITTEN.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
        obj.getDataEntityState().setFromDatabase(true);
        return row.get("id");
    }

    private static JSONObject toRow(DynamicObject obj, boolean withId) {
        Object id = obj.getPkValue();
        if (withId && (id == null || "0".equals(id.toString()) || id.toString().isEmpty())) {
            IDataEntityProperty idProp = obj.getDataEntityType().getProperties().get("id");
            id = idProp != null && idProp.getPropertyType() == String.class ? String.valueOf(newId()) : newId();
            obj.set("id", id);
        }
        JSONObject row = new JSONObject(new LinkedHashMap<>());
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                obj.get(prop.getName());
            }
        }
        for (Map.Entry<String, Object> field : obj.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray items = new JSONArray();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    items.add(toRow(item, withId));
                }
                value = items;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof LocaleString) {
                // a text in several languages is kept as a seed writes it: language -> text
                LocaleString text = (LocaleString) value;
                value = text.size() > 1 ? new JSONObject(new LinkedHashMap<>(text)) : text.getLocaleValue();
            }
            row.put(field.getKey(), value);
        }
        return row;
    }

    public static synchronized boolean delete(String entity, Object id) {
        JSONObject row = find(entity, id);
        if (row == null) {
            return false;
        }
        rows(entity).remove(row);
        WRITTEN.computeIfAbsent(entity, k -> new ArrayList<>()).add("deleted " + id);
        return true;
    }
}
