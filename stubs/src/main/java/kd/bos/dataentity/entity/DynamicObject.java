package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in of the platform's data object: values kept by property name; a dotted path walks
 * references. A missing number reads as 0, a missing flag as false, a missing text as null.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    /** An object of the type; the flag changes nothing here. */
    public DynamicObject(DynamicObjectType type, boolean queryObject) {
        this(type);
    }

    /** Values set between beginInit and endInit fire nothing; this object fires nothing anyway. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
            return null;
        }
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) prop).getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return com.alibaba.fastjson.util.TypeUtils.castToDate(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(null, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString || value == null ? (ILocaleString) value : new LocaleString(value.toString());
    }

    private static Number toNumber(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** Whether the object came from the store; whether (and which fields) a person changed it. */
    public static class DataEntityState {
        private boolean fromDatabase;
        private boolean bizChanged;
        private long[] bizChangeFlags = new long[0];

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }

        public void setBizChanged(boolean bizChanged) {
            this.bizChanged = bizChanged;
        }

        public void setBizChangeFlags(long[] bizChangeFlags) {
            this.bizChangeFlags = bizChangeFlags;
        }
    }
}
