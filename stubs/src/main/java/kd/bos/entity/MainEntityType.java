package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in of the platform's entity type: its fields and entries, and the plug-ins its form names. */
public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    public List<String> getPlugins() {
        return plugins;
    }
}
