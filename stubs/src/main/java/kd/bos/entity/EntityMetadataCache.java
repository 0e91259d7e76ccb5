// Stands in for the Kingdee Cosmic platform: builds entity types from the metadata resources kdmeta/<entity>.json.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

/**
 * 元数据文件格式（JSON）：
 * {"name", "displayName", "modelType": "BillFormModel|BaseFormModel|DynamicFormModel", "billNo", "billStatus", "pkType": "long|string",
 *  "headLink": true, "plugins": [类名], "operations": [{"key", "type", "name", "validators": [类名]}],
 *  "fields": [{"key", "type", "name", "unit", "material", "currency", "entity"}],
 *  "entries": [{"key", "name", "link": true, "fields": [...], "entries": [...]}], "controls": [{"key", "type", "name"}]}
 * 字段类型：text, multilang, decimal, integer, long, qty, amount, basedata, material, boolean, date, combo
 */
public class EntityMetadataCache {

    private static final String FOLDER = "kdmeta/";
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = build(readJson(entityNumber));
            CACHE.put(entityNumber, type);
        }
        return type;
    }

    /** 实体的操作列表：key、type、name（多语言） */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return ((BillEntityType) getDataEntityType(entityNumber)).getOperations();
    }

    public static boolean exists(String entityNumber) {
        return CACHE.containsKey(entityNumber) || EntityMetadataCache.class.getClassLoader().getResource(FOLDER + entityNumber + ".json") != null;
    }

    /** 类路径上所有元数据文件的实体标识 */
    public static List<String> listEntityNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> folders = EntityMetadataCache.class.getClassLoader().getResources(FOLDER);
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                File[] files = "file".equals(folder.getProtocol()) ? new File(folder.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".json")) {
                        names.add(file.getName().substring(0, file.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    private static JSONObject readJson(String entityNumber) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(FOLDER + entityNumber + ".json")) {
            if (in == null) {
                throw new KDBizException("实体" + entityNumber + "的元数据不存在");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(JSONObject json) {
        BillEntityType type = new BillEntityType(json.getString("name"));
        type.setBillNo(json.getString("billNo"));
        type.setDisplayName(new LocaleString(json.getString("displayName") == null ? json.getString("name") : json.getString("displayName")));
        type.setBillStatus(json.getString("billStatus"));
        type.setModelType(json.getString("modelType") == null ? "BillFormModel" : json.getString("modelType"));
        type.setAppId(json.getString("appId"));
        JSONArray plugins = json.getJSONArray("plugins");
        if (plugins != null) {
            type.getFormPlugins().addAll(plugins.toJavaList(String.class));
        }
        JSONArray controls = json.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            type.getControls().put(controls.getJSONObject(i).getString("key"), controls.getJSONObject(i).getString("type"));
        }
        JSONArray operations = json.getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            JSONObject op = operations.getJSONObject(i);
            Map<String, Object> operation = new java.util.HashMap<>(op);
            operation.put("name", new LocaleString(op.getString("name") == null ? op.getString("key") : op.getString("name")));
            type.getOperations().add(operation);
        }
        boolean stringPk = "string".equals(json.getString("pkType"));
        type.addProperty(new PKFieldProp("id", stringPk ? String.class : Long.class) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getDefaultValue() {
                return stringPk ? null : 0L;
            }
        });
        type.setPrimaryKey("id");
        addFields(type, json.getJSONArray("fields"));
        if (json.getBooleanValue("headLink")) {
            addEntry(type, type, linkJson("billhead_lk"), true);
        }
        type.register(type);
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            addEntry(type, type, entries.getJSONObject(i), false);
        }
        return type;
    }

    private static JSONObject linkJson(String linkName) {
        JSONObject link = new JSONObject();
        link.put("key", linkName);
        JSONArray fields = new JSONArray();
        for (String suffix : new String[]{"_stableid", "_sbillid", "_sid"}) {
            JSONObject field = new JSONObject();
            field.put("key", linkName + suffix);
            field.put("type", "long");
            fields.add(field);
        }
        link.put("fields", fields);
        return link;
    }

    private static void addEntry(MainEntityType main, DynamicObjectType parent, JSONObject json, boolean isLink) {
        String key = json.getString("key");
        EntryType entryType = isLink ? new LinkEntryType(key) : parent instanceof EntryType ? new SubEntryType(key) : new EntryType(key);
        entryType.setParent(parent);
        entryType.addProperty(new PKFieldProp("id", Long.class) {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getDefaultValue() {
                return 0L;
            }
        });
        entryType.setPrimaryKey("id");
        entryType.addProperty(new IntegerProp("seq"));
        addFields(entryType, json.getJSONArray("fields"));
        EntryProp entryProp = new EntryProp(key, entryType);
        entryProp.setDisplayName(new LocaleString(json.getString("name") == null ? key : json.getString("name")));
        parent.addProperty(entryProp);
        main.register(entryType);
        if (json.getBooleanValue("link")) {
            addEntry(main, entryType, linkJson(key + "_lk"), true);
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            addEntry(main, entryType, entries.getJSONObject(i), false);
        }
    }

    private static void addFields(DynamicObjectType entityType, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            DynamicProperty property = createProperty(field);
            property.setDisplayName(new LocaleString(field.getString("name") == null ? field.getString("key") : field.getString("name")));
            entityType.addProperty(property);
        }
    }

    private static DynamicProperty createProperty(JSONObject field) {
        String key = field.getString("key");
        String kind = field.getString("type") == null ? "text" : field.getString("type");
        switch (kind) {
            case "multilang":
                return new MuliLangTextProp(key);
            case "decimal":
                return new DecimalProp(key);
            case "integer":
                return new IntegerProp(key);
            case "long":
                return new LongProp(key);
            case "boolean":
                return new BooleanProp(key);
            case "date":
                return new DateTimeProp(key);
            case "combo":
                return new ComboProp(key);
            case "qty":
                QtyProp qtyProp = new QtyProp(key);
                qtyProp.setControlPropName(field.getString("unit"));
                qtyProp.setRelatedMaterielKey(field.getString("material"));
                return qtyProp;
            case "amount":
                AmountProp amountProp = new AmountProp(key);
                amountProp.setControlPropName(field.getString("currency"));
                return amountProp;
            case "basedata":
                return new BasedataProp(key, field.getString("entity"));
            case "material":
                return new MaterielProp(key, field.getString("entity"));
            default:
                return new TextProp(key);
        }
    }
}
