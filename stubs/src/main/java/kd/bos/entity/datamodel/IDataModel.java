package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** Stand-in of the platform's form data model. */
public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    void beginInit();

    void endInit();

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void putContextVariable(String key, Object value);

    Object getContextVariable(String key);

    void createNewData();

    void createNewData(DynamicObject dataEntity);

    void updateCache();
}
