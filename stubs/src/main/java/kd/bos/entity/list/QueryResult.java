package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in of the platform's list query result: the page of rows and the counts the list shows. */
public class QueryResult {
    private DynamicObjectCollection collection;
    private int billDataCount;
    private int dataCount;

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }
}
