package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

/**
 * Stand-in of the platform's form data model: a DynamicObject of the form's type. setValue fires
 * propertyChanged, except between beginInit() and endInit().
 */
public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Consumer<PropertyChangedArgs> changeListener;
    private int initLevel;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
        this.dataEntity = newData(type);
    }

    /** New data as the platform creates it: each field holds the default of its design. */
    private static DynamicObject newData(DynamicObjectType type) {
        DynamicObject data = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).getDefaultValue() != null) {
                data.set(prop.getName(), ((DynamicSimpleProperty) prop).getDefaultValue());
            }
        }
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void createNewData(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperties().containsKey(key)) {
            return null;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getItemType().getProperties().containsKey(key)) {
                return prop.getName();
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        IDataEntityProperty prop = owner.getDataEntityType().getProperties().get(key);
        Object newValue = convert(prop, value);
        Object oldValue = owner.get(key);
        owner.set(key, newValue);
        if (initLevel == 0 && !Objects.equals(oldValue, newValue)) {
            dataChanged = true;
            changeListener.accept(new PropertyChangedArgs(this, prop,
                    new ChangeData[]{new ChangeData(newValue)}));
        }
    }

    private static Object convert(IDataEntityProperty prop, Object value) {
        if (value instanceof String && prop != null && prop.getPropertyType() == java.util.Date.class) {
            return ((String) value).isEmpty() ? null : com.alibaba.fastjson.util.TypeUtils.castToDate(value);
        }
        if (!(prop instanceof BasedataProp) || value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("0".equals(value.toString()) || value.toString().isEmpty()) {
            return null;
        }
        String entity = ((BasedataProp) prop).getBaseEntityId();
        DynamicObject ref = Store.loadOne(entity, value);
        if (ref == null) {
            ref = Store.newObject(entity);
            ref.set("id", value);
        }
        return ref;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType rowType = ((EntryProp) type.getProperties().get(entryKey)).getItemType();
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(newData(rowType));
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getCount());
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.get(indexes[i]);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().length && f < values.length; f++) {
                String field = setter.getFields()[f];
                row.set(field, convert(row.getDataEntityType().getProperties().get(field), values[f]));
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /**
     * The value is dropped in this stub (empty body), whereas the platform's model keeps it as a
     * context variable for later use.
     */
    @Override
    public void putContextVariable(String key, Object value) {
    }
}
