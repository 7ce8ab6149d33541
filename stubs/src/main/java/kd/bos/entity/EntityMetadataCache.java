package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

/**
 * Stand-in of the platform's metadata cache. An entity's metadata is the class-path file
 * {@code metadata/<number>.json}: {"fields": {name: type | [type, display name(, {"default": value,
 * "required": true, "items": {value: caption}})] | {entry fields}}, "plugins": [class names]}. Types:
 * text, mltext, long, bigint, int, decimal, date, boolean, ref:&lt;entity&gt;, itemclass:&lt;field naming the
 * entity&gt;. Every type has an "id" (long unless given).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = find(number);
        if (type == null) {
            throw new KDBizException("实体" + number + "的元数据不存在。");
        }
        return type;
    }

    /** The entity's type, or null when it has no metadata. */
    public static MainEntityType find(String number) {
        if (number == null) {
            return null;
        }
        MainEntityType cached = CACHE.get(number);
        if (cached != null) {
            return cached;
        }
        JSONObject meta = readMeta(number);
        if (meta == null) {
            return null;
        }
        MainEntityType type = new MainEntityType(number);
        fill(type, meta.getJSONObject("fields"));
        JSONArray plugins = meta.getJSONArray("plugins");
        if (plugins != null) {
            plugins.forEach(p -> type.getPlugins().add(p.toString()));
        }
        CACHE.put(number, type);
        return type;
    }

    /** The raw metadata file of an entity or form, or null. */
    public static JSONObject readMeta(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        if (fields == null || !fields.containsKey("id")) {
            type.addProperty(new LongProp("id"));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object spec = field.getValue();
            String name = field.getKey();
            if (spec instanceof JSONObject) {
                EntryType entryType = new EntryType(name);
                fill(entryType, (JSONObject) spec);
                type.addProperty(new EntryProp(name, entryType));
                continue;
            }
            String kind = spec instanceof JSONArray ? ((JSONArray) spec).getString(0) : spec.toString();
            DynamicProperty prop = newProp(name, kind);
            if (spec instanceof JSONArray) {
                prop.setDisplayName(new LocaleString(((JSONArray) spec).getString(1)));
            }
            if (spec instanceof JSONArray && ((JSONArray) spec).size() > 2) {
                JSONObject design = ((JSONArray) spec).getJSONObject(2);
                prop.setMustInput(design.getBooleanValue("required"));
                if (prop instanceof DynamicSimpleProperty) {
                    ((DynamicSimpleProperty) prop).setDefaultValue(design.get("default"));
                }
            }
            type.addProperty(prop);
        }
    }

    private static DynamicProperty newProp(String name, String kind) {
        if (kind.startsWith("ref:")) {
            return new BasedataProp(name, kind.substring(4));
        }
        if (kind.startsWith("itemclass:")) {
            return new ItemClassProp(name, kind.substring(10));
        }
        switch (kind) {
            case "long":
                return new LongProp(name);
            case "bigint":
                return new BigIntProp(name);
            case "int":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "date":
                return new DateProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "mltext":
                return new MuliLangTextProp(name);
            default:
                return new TextProp(name);
        }
    }
}
