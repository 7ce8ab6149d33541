package kd.hr.hrcs.bussiness.service.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/** The fields to choose from when field permissions are set. */
public class ChoiceFieldPageCustomQueryService {
    /** Each field of the entity and of its entries: "field_id" (its key) and "field_name" (its display name). */
    public List<Map<String, String>> parseProperty(MainEntityType entityType) {
        List<Map<String, String>> fields = new ArrayList<>();
        parse(entityType, fields);
        return fields;
    }

    private static void parse(DynamicObjectType type, List<Map<String, String>> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                parse(((EntryProp) prop).getItemType(), fields);
                continue;
            }
            Map<String, String> field = new HashMap<>(4);
            field.put("field_id", prop.getName());
            field.put("field_name", prop.getDisplayName().getLocaleValue());
            fields.add(field);
        }
    }
}
