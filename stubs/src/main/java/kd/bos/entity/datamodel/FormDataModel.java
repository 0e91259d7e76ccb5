// Stands in for the Kingdee Cosmic platform: the data model of an open form, over a bill built from the form entity's metadata.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 赋值：基础资料字段可给对象、主键（按主键从库中取）或 null；其他字段给 null 时取字段默认值。
 * 值有变化且不在 beginInit/endInit 之间时，按注册顺序通知 propertyChanged（监听者再赋值会再次触发）。
 */
public class FormDataModel implements IDataModel {

    private final MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private boolean initializing;
    private boolean rowsChanged;

    public FormDataModel(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
        this.dataEntity = new DynamicObject(dataEntityType);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        changeListeners.add(listener);
    }

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    /** 新建数据：字段取默认值，每个单据体带一空行（不触发事件） */
    public void createNewData() {
        dataEntity = new DynamicObject(dataEntityType);
        for (DynamicProperty property : dataEntityType.getProperties()) {
            if (property instanceof EntryProp
                && !(((EntryProp) property).getDynamicCollectionItemPropertyType() instanceof LinkEntryType)) {
                dataEntity.getDynamicObjectCollection(property.getName()).addNew().set("seq", 1);
            }
        }
        currentRows.clear();
        setDataChanged(false);
    }

    /** 载入数据（不触发事件） */
    public void loadData(DynamicObject bill) {
        dataEntity = bill;
        currentRows.clear();
        setDataChanged(false);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored here, so the same whole bill object comes back whether
        // it is true or false. On the platform, the flag decides whether entry data is included in
        // the returned object.
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicProperty property = property(key);
        DynamicObject owner = owner(property, rowOf(property, rowIndex));
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicProperty property = property(key);
        int row = rowOf(property, rowIndex);
        DynamicObject owner = owner(property, row);
        if (owner == null) {
            throw new IllegalStateException("分录" + property.getParent().getName() + "没有焦点行，不能给" + key + "赋值");
        }
        Object newValue = toValue(property, value);
        Object oldValue = owner.get(key);
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        owner.set(key, newValue);
        if (initializing) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property,
            new ChangeData[]{new ChangeData(row, owner, oldValue, owner.get(key))});
        for (IDataModelChangeListener listener : new ArrayList<>(changeListeners)) {
            listener.propertyChanged(args);
        }
    }

    @Override
    public void setItemValueByNumber(String key, String number, int rowIndex) {
        DynamicProperty property = property(key);
        if (!(property instanceof BasedataProp)) {
            throw new IllegalArgumentException("字段" + key + "不是基础资料字段");
        }
        DynamicObject[] found = number == null ? new DynamicObject[0]
            : BusinessDataServiceHelper.load(((BasedataProp) property).getBaseEntityId(), "id",
                new QFilter[]{new QFilter("number", "=", number)});
        setValue(key, found.length == 0 ? null : found[0], rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        EntityType entryType = dataEntityType.getAllEntities().get(entryKey);
        if (entryType == null || entryType == dataEntityType) {
            throw new IllegalArgumentException("表单" + dataEntityType.getName() + "中不存在分录" + entryKey);
        }
        IDataEntityType parent = entryType.getParent();
        if (parent == dataEntityType) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        int parentRow = getEntryCurrentRowIndex(parent.getName());
        if (parentRow < 0) {
            return new DynamicObjectCollection(entryType, null);
        }
        return getEntryEntity(parent.getName()).get(parentRow).getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return size > 0 ? 0 : -1;
        }
        return Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        row.set("seq", index + 1);
        currentRows.put(entryKey, index);
        rowsChanged = true;
        fireAfterAddRow(entryKey, new int[]{index});
        return index;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int rowIndex, int batchCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(rowIndex + 1, rows.size()));
        int[] indexes = new int[batchCount];
        for (int i = 0; i < batchCount; i++) {
            rows.add(at + i, new DynamicObject(rows.getDynamicObjectType()));
            indexes[i] = at + i;
        }
        renumber(rows);
        rowsChanged = true;
        fireAfterAddRow(entryKey, indexes);
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(rowIndex);
        renumber(rows);
        Integer current = currentRows.get(entryKey);
        if (current != null && current > rowIndex) {
            currentRows.put(entryKey, current - 1);
        }
        rowsChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            rowsChanged = true;
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** 有字段被赋值、有行增删（setDataChanged(false) 之后） */
    @Override
    public boolean isDataChanged() {
        return rowsChanged || isChanged(dataEntity);
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        rowsChanged = dataChanged;
        if (!dataChanged) {
            resetChanged(dataEntity);
        }
    }

    private DynamicProperty property(String key) {
        IDataEntityProperty property = dataEntityType.getAllFields().get(key);
        if (property == null) {
            property = dataEntityType.getProperty(key);
        }
        if (property == null) {
            throw new IllegalArgumentException("表单" + dataEntityType.getName() + "中不存在字段" + key);
        }
        return (DynamicProperty) property;
    }

    /** 表头字段为 0；分录字段未给行号（-1）时取焦点行 */
    private int rowOf(IDataEntityProperty property, int rowIndex) {
        if (property.getParent() == dataEntityType) {
            return 0;
        }
        return rowIndex < 0 ? getEntryCurrentRowIndex(property.getParent().getName()) : rowIndex;
    }

    private DynamicObject owner(IDataEntityProperty property, int row) {
        if (property.getParent() == dataEntityType) {
            return dataEntity;
        }
        return row < 0 ? null : getEntryEntity(property.getParent().getName()).get(row);
    }

    private static Object toValue(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            return BusinessDataServiceHelper.loadSingleFromCache(value, ((BasedataProp) property).getBaseEntityId());
        }
        return value == null ? property.getDefaultValue() : property.convert(value);
    }

    private void fireAfterAddRow(String entryKey, int[] indexes) {
        EntityType entryType = dataEntityType.getAllEntities().get(entryKey);
        EntryProp entryProp = (EntryProp) ((DynamicObjectType) entryType.getParent()).getProperty(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] rowDataEntities = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            rowDataEntities[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp, rowDataEntities);
        for (IDataModelListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private static boolean isChanged(DynamicObject dataEntity) {
        if (dataEntity.getDataEntityState().isBizChanged()) {
            return true;
        }
        for (DynamicProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(property.getName())) {
                    if (isChanged(row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void resetChanged(DynamicObject dataEntity) {
        dataEntity.getDataEntityState().setBizChanged(false);
        for (DynamicProperty property : dataEntity.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(property.getName())) {
                    resetChanged(row);
                }
            }
        }
    }
}
