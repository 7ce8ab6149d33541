package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** Stand-in of the platform's entity type: its fields and entries, and the plug-ins its form names. */
public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** A copy whose entries are copies too, so properties registered on it leave this type as it is. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        copy.plugins.addAll(plugins);
        copyProperties(this, copy);
        return copy;
    }

    private static void copyProperties(DynamicObjectType from, DynamicObjectType to) {
        for (IDataEntityProperty prop : from.getProperties()) {
            if (prop instanceof EntryProp) {
                EntryType entry = new EntryType(prop.getName());
                copyProperties(((EntryProp) prop).getItemType(), entry);
                to.addProperty(new EntryProp(prop.getName(), entry));
            } else {
                to.getProperties().add(prop);
            }
        }
    }

    /** This type and its entries (at any depth), by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        addEntities(this, all);
        return all;
    }

    private static void addEntities(DynamicObjectType type, Map<String, DynamicObjectType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                addEntities(((EntryProp) prop).getItemType(), all);
            }
        }
    }
}
