// Stands in for the Kingdee Cosmic platform: the in-memory database behind the service helpers (rows per entity).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    /** 平台的实体对象表：每个元数据文件一行，主键为实体标识 */
    public static final String ENTITY_OBJECT = "bos_entityobject";

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();

    private MemoryStore() {
    }

    /** 清空所有数据 */
    public static void clear() {
        TABLES.clear();
    }

    private static Map<Object, DynamicObject> table(String entityNumber) {
        Map<Object, DynamicObject> table = TABLES.get(entityNumber);
        if (table == null) {
            table = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
            TABLES.put(entityNumber, table);
            if (ENTITY_OBJECT.equals(entityNumber)) {
                fillEntityObjects(table);
            }
            loadPresetData(entityNumber, table);
        }
        return table;
    }

    /** 预置数据：类路径上的 kddata/<实体>.json（对象数组，字段名 -> 值，基础资料给主键，分录给行数组） */
    private static void loadPresetData(String entityNumber, Map<Object, DynamicObject> table) {
        try (java.io.InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream("kddata/" + entityNumber + ".json")) {
            if (in == null) {
                return;
            }
            JSONArray rows = JSON.parseArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject dataEntity = fromJson(EntityMetadataCache.getDataEntityType(entityNumber), rows.getJSONObject(i));
                fillIds(dataEntity);
                table.put(dataEntity.getPkValue(), dataEntity);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 由 JSON 对象构造数据包 */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject dataEntity = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            DynamicProperty property = type.getProperty(entry.getKey());
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                JSONArray rows = (JSONArray) entry.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    dataEntity.getDynamicObjectCollection(entry.getKey()).add(fromJson(itemType, rows.getJSONObject(i)));
                }
            } else if (property instanceof BasedataProp && entry.getValue() != null) {
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId()));
                ref.set("id", entry.getValue());
                dataEntity.set(entry.getKey(), ref);
            } else {
                dataEntity.set(entry.getKey(), entry.getValue());
            }
        }
        return dataEntity;
    }

    private static void fillEntityObjects(Map<Object, DynamicObject> table) {
        for (String number : EntityMetadataCache.listEntityNumbers()) {
            if (ENTITY_OBJECT.equals(number)) {
                continue;
            }
            BillEntityType type = (BillEntityType) EntityMetadataCache.getDataEntityType(number);
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY_OBJECT));
            row.set("id", number);
            row.set("number", number);
            row.set("name", type.getDisplayName());
            row.set("modeltype", type.getModelType());
            table.put(number, row);
        }
    }

    /** 保存：补齐主键与分录行号，存入副本 */
    public static DynamicObject save(DynamicObject dataEntity) {
        fillIds(dataEntity);
        table(dataEntity.getDataEntityType().getName()).put(dataEntity.getPkValue(), copy(dataEntity));
        if (dataEntity.getDataEntityType() instanceof MainEntityType) {
            TX.markWritten(((MainEntityType) dataEntity.getDataEntityType()).getDBRouteKey());
        }
        return dataEntity;
    }

    public static void delete(String entityNumber, Object pk) {
        table(entityNumber).remove(pk);
    }

    private static void fillIds(DynamicObject dataEntity) {
        Object pk = dataEntity.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            dataEntity.set("id", DB.genGlobalLongId());
        }
        for (DynamicProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(property.getName())) {
                    if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    fillIds(row);
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject dataEntity) {
        DynamicObject copy = (DynamicObject) new CloneUtils(false, false).clone(dataEntity);
        copy.setParent(null);
        return copy;
    }

    /** 按主键取已存数据的副本，基础资料引用换为库中最新数据 */
    public static DynamicObject get(String entityNumber, Object pk) {
        DynamicObject stored = findStored(entityNumber, pk);
        if (stored == null) {
            return null;
        }
        DynamicObject copy = copy(stored);
        fillReferences(copy, 2);
        return copy;
    }

    private static DynamicObject findStored(String entityNumber, Object pk) {
        if (pk == null) {
            return null;
        }
        Map<Object, DynamicObject> table = table(entityNumber);
        DynamicObject stored = table.get(pk);
        if (stored == null && pk instanceof Number) {
            stored = table.get(((Number) pk).longValue());
        } else if (stored == null && pk instanceof String && ((String) pk).matches("-?\\d+")) {
            stored = table.get(Long.parseLong((String) pk));
        }
        return stored;
    }

    /** 把基础资料字段换为库中的完整对象 */
    public static void fillReferences(DynamicObject dataEntity, int depth) {
        if (depth <= 0) {
            return;
        }
        for (DynamicProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp) {
                DynamicObject ref = dataEntity.getDynamicObject(property.getName());
                if (ref != null) {
                    DynamicObject stored = findStored(((BasedataProp) property).getBaseEntityId(), ref.getPkValue());
                    if (stored != null) {
                        DynamicObject full = copy(stored);
                        fillReferences(full, depth - 1);
                        dataEntity.set(property.getName(), full);
                    }
                }
            } else if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(property.getName())) {
                    fillReferences(row, depth);
                }
            }
        }
    }

    /** 满足条件的单据（完整数据包）；分录条件有一行满足即可 */
    public static List<DynamicObject> select(String entityNumber, QFilter[] filters) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> paths = new ArrayList<>();
        for (QFilter filter : nonNull(filters)) {
            paths.addAll(filter.getProperties());
        }
        List<DynamicObject> result = new ArrayList<>();
        List<DynamicObject> stored;
        synchronized (table(entityNumber)) {
            stored = new ArrayList<>(table(entityNumber).values());
        }
        for (DynamicObject bill : stored) {
            for (Map<String, DynamicObject> row : flatten(mainType, bill, paths)) {
                if (matches(mainType, row, filters)) {
                    result.add(get(entityNumber, bill.getPkValue()));
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 查询：每个所选（或条件用到的）最深分录行一行，列名为别名，否则为所选路径
     */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String[]> columns = parseSelect(mainType, selectFields);
        List<String> paths = new ArrayList<>();
        columns.forEach(column -> paths.add(column[0]));
        for (QFilter filter : nonNull(filters)) {
            paths.addAll(filter.getProperties());
        }
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        for (String[] column : columns) {
            rowType.addProperty(new DynamicSimpleProperty(column[1], columnType(mainType, column[0])));
        }
        rowType.setPrimaryKey(rowType.getProperty("id") == null ? null : "id");
        List<DynamicObject> stored;
        synchronized (table(entityNumber)) {
            stored = new ArrayList<>(table(entityNumber).values());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : stored) {
            for (Map<String, DynamicObject> flat : flatten(mainType, bill, paths)) {
                if (!matches(mainType, flat, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    row.set(column[1], toColumnValue(resolve(mainType, flat, column[0])));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBys);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        result.addAll(top > 0 && rows.size() > top ? rows.subList(0, top) : rows);
        return result;
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                list.add(filter);
            }
        }
        return list;
    }

    private static boolean matches(MainEntityType mainType, Map<String, DynamicObject> row, QFilter[] filters) {
        Function<String, Object> resolver = path -> resolve(mainType, row, path);
        for (QFilter filter : nonNull(filters)) {
            if (!filter.test(resolver)) {
                return false;
            }
        }
        return true;
    }

    private static List<String[]> parseSelect(MainEntityType mainType, String selectFields) {
        List<String[]> columns = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            selectFields = String.join(",", mainType.getProperties().stream()
                .filter(p -> !(p instanceof DynamicCollectionProperty)).map(DynamicProperty::getName).toArray(String[]::new));
        }
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return columns;
    }

    private static Class<?> columnType(MainEntityType mainType, String path) {
        IDataEntityProperty property = mainType.findProperty(path);
        if (property == null && path.endsWith(".id") || "id".equals(path)) {
            return Object.class;
        }
        if (property instanceof BasedataProp || property instanceof MuliLangTextProp || property == null) {
            return Object.class;
        }
        return property.getPropertyType() == null ? Object.class : property.getPropertyType();
    }

    private static Object toColumnValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) row.get(parts[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        rows.sort(comparator);
    }

    /** 实体 -> 所在分录链（单据头开始） */
    private static List<String> chain(MainEntityType mainType, String entityName) {
        List<String> chain = new ArrayList<>();
        IDataEntityType type = mainType.getAllEntities().get(entityName);
        while (type != null) {
            chain.add(0, type.getName());
            type = type.getParent();
        }
        return chain;
    }

    /** 路径用到的实体 */
    private static String entityOf(MainEntityType mainType, String path) {
        String head = path.split("\\.")[0];
        if (mainType.getAllEntities().containsKey(head)) {
            return head;
        }
        IDataEntityProperty property = mainType.getAllFields().get(head);
        return property == null || property.getParent() == null ? mainType.getName() : property.getParent().getName();
    }

    /** 按用到的分录展开单据：每个分录行组合一行（左连接） */
    private static List<Map<String, DynamicObject>> flatten(MainEntityType mainType, DynamicObject bill, Collection<String> paths) {
        List<String> entities = new ArrayList<>();
        for (String path : paths) {
            for (String entity : chain(mainType, entityOf(mainType, path))) {
                if (!entities.contains(entity)) {
                    entities.add(entity);
                }
            }
        }
        entities.sort(Comparator.comparingInt(entity -> chain(mainType, entity).size()));
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        Map<String, DynamicObject> head = new HashMap<>();
        head.put(mainType.getName(), bill);
        rows.add(head);
        for (String entity : entities) {
            if (entity.equals(mainType.getName())) {
                continue;
            }
            String parent = mainType.getAllEntities().get(entity).getParent().getName();
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> row : rows) {
                DynamicObject parentObj = row.get(parent);
                DynamicObjectCollection children = parentObj == null ? null : parentObj.getDynamicObjectCollection(entity);
                if (children == null || children.isEmpty()) {
                    Map<String, DynamicObject> copy = new HashMap<>(row);
                    copy.put(entity, null);
                    next.add(copy);
                    continue;
                }
                for (DynamicObject child : children) {
                    Map<String, DynamicObject> copy = new HashMap<>(row);
                    copy.put(entity, child);
                    next.add(copy);
                }
            }
            rows = next;
        }
        return rows;
    }

    /** 在展开行上取路径的值：实体.字段、字段、基础资料.字段（沿库中基础资料取值） */
    private static Object resolve(MainEntityType mainType, Map<String, DynamicObject> row, String path) {
        String[] segments = path.split("\\.");
        int index = 0;
        DynamicObject current;
        if (mainType.getAllEntities().containsKey(segments[0]) && segments.length > 1) {
            current = row.get(segments[0]);
            index = 1;
        } else {
            current = row.get(entityOf(mainType, path));
        }
        Object value = current;
        for (; index < segments.length; index++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) value;
            String segment = segments[index];
            if (!obj.containsProperty(segment)) {
                return null;
            }
            value = obj.get(segment);
            DynamicProperty property = obj.getDataEntityType().getProperty(segment);
            if (property instanceof BasedataProp && value != null && index < segments.length - 1
                && !"id".equals(segments[index + 1])) {
                DynamicObject stored = findStored(((BasedataProp) property).getBaseEntityId(), ((DynamicObject) value).getPkValue());
                value = stored == null ? value : stored;
            }
        }
        return value;
    }

    public static List<Object> ids(Collection<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }
}
