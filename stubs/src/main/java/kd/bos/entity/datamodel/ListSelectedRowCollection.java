package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in of the platform's rows picked in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }
}
