package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in of the platform's property list, looked up by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty prop : this) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return null;
    }
}
