/*
 * Wraps one source bill data package together with one current row, which is either the bill
 * itself or a row of an entry or sub-entry, so fields can be read and written by name without the
 * caller knowing which level they live on. The static create methods walk from the bill header
 * down through each entry level to the requested entry and yield one object per row found.
 * getPropValue and setPropValue then send each field to the bill, the current row or the row's
 * parent by comparing the field's owning entity with the current row's type. copy clones the
 * current row while keeping the same bill object, and hasEntry tells the two modes apart.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.helper.FormulaHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description: 集成对象
 */
public class IntegrationObject implements Cloneable {

    /**
     * 源单据数据包
     */
    private DynamicObject billObject;

    /**
     * 源单据当前对象
     */
    private DynamicObject entryObject;

    /**
     * The bill doubles as the current row, so getEntryNumber equals getBillNumber and hasEntry
     * returns false.
     */
    public IntegrationObject(DynamicObject billObject) {
        this.billObject = billObject;
        this.entryObject = billObject;
    }

    public IntegrationObject(DynamicObject billObject, DynamicObject entryObject) {
        this.billObject = billObject;
        this.entryObject = entryObject;
    }

    public DynamicObject getBillObject() {
        return billObject;
    }

    public void setBillObject(DynamicObject billObject) {
        this.billObject = billObject;
    }

    public DynamicObject getEntryObject() {
        return entryObject;
    }

    public void setEntryObject(DynamicObject entryObject) {
        this.entryObject = entryObject;
    }

    /**
     * 字段取值
     * 注意：只支持单级交叉结构，其他分录的字段只从当前行的父级取值
     *
     * @param propName 字段取值
     */
    public Object getPropValue(String propName) {
        // The name is resolved against the metadata of the whole bill through RowDataModel; when
        // no property is found, null is returned.
        IDataEntityProperty property = findProperty(propName);
        if (null == property) {
            return null;
        }
        // Header fields are always read from billObject, whichever row is current.
        if (property.getParent() instanceof BillEntityType) {
            return property.getValue(billObject);
        } else if (!StringUtils.equals(property.getParent().getName(), getEntryNumber())) {
            // 字段不在当前分录上时，从父级行取值
            return property.getValue(entryObject.getParent());
        } else {
            // The field's owning entity has the current row's name. For an object on a sub-entry
            // row, a field of its parent entry is instead read from entryObject.getParent(), and
            // so is a field of any other entry.
            return property.getValue(entryObject);
        }
    }

    /**
     * 表达式取值
     */
    public Object getExpressionValue(String formula) {
        // The bill's main entity type is looked up in the metadata cache by bill name, and the
        // formula is evaluated against the current row, not the header.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getBillNumber());
        return FormulaHelper.getExpressionValue(mainEntityType, getEntryObject(), formula);
    }

    /**
     * 字段取值，null值设置默认值
     *
     * @param propName 字段取值
     * @param defaultVal 默认值
     */
    public Object getPropValue(String propName, Object defaultVal) {
        // Only null is replaced; a zero, false or empty string from getPropValue is returned as
        // is.
        return Optional.ofNullable(getPropValue(propName)).orElse(defaultVal);
    }

    public void setPropValue(String propName, Object propValue) {
        // 找到被赋值字段
        IDataEntityProperty property = RowDataModel.findProperty((MainEntityType) billObject.getDataEntityType(), propName);
        if (null == property) {
            return;
        }
        // 处理基础资料字段赋值
        if (property instanceof BasedataProp && (propValue instanceof Long || propValue instanceof String)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(((BasedataProp) property).getBaseEntityId());
            dynamicObject.set("id", NumberUtils.toLong(propValue.toString()));
            propValue = dynamicObject;
        }
        // Uses the same routing as getPropValue: header fields go on the bill, fields of another
        // entry go on the parent row, and all others go on the current row.
        if (property.getParent() instanceof BillEntityType) {
            billObject.set(property.getName(), propValue);
        } else if (!StringUtils.equals(property.getParent().getName(), getEntryNumber())) {
            // 字段不在当前分录上时，在父级行上赋值
            ((DynamicObject) entryObject.getParent()).set(property.getName(), propValue);
        } else {
            entryObject.set(property.getName(), propValue);
        }

    }

    /**
     * 复制新的集成对象
     *
     * @param isCopyId true 保留主键ID false 主键ID赋新值
     */
    public IntegrationObject copy(boolean isCopyId) {
        boolean clearPrimaryKeyValue = !isCopyId;
        // In entry mode only rows are cloned and the bill object is shared with the original.
        // setParent links the new row upward only, so the copy is not placed into any row
        // collection of the bill here.
        if (hasEntry()) {
            DynamicObject parentRow = (DynamicObject) entryObject.getParent();
            //子子分录需要克隆父级
            if (entryObject.getDataEntityType() instanceof SubEntryType) {
                // A sub-entry row's parent row is cloned too and hung under the same bill, so the
                // copied sub row never points at the original parent row.
                DynamicObject newParentRow = copy(parentRow, clearPrimaryKeyValue);
                newParentRow.setParent(this.billObject);
                parentRow = newParentRow;
            }
            DynamicObject newSubRow = copy(getEntryObject(), clearPrimaryKeyValue);
            // 换成父级关系
            newSubRow.setParent(parentRow);
            return new IntegrationObject(this.billObject, newSubRow);
        } else {
            // With no entry, the whole bill is cloned and wrapped on its own, so the copy shares
            // nothing with this object.
            DynamicObject billObject = copy(getBillObject(), clearPrimaryKeyValue);
            return new IntegrationObject(billObject);
        }
    }

    private DynamicObject copy(DynamicObject dym, boolean clearPrimaryKeyValue) {
        // Only the clone's own id is set here, to a new global long id; ids of rows nested inside
        // it are left to CloneUtils and its clear flag.
        DynamicObject newDym = (DynamicObject) new CloneUtils(false, clearPrimaryKeyValue).clone(dym);
        if (clearPrimaryKeyValue) {
            newDym.set("id", DB.genGlobalLongId());
        }
        return newDym;
    }

    public boolean hasEntry() {
        // Compares entity type names; an object built from the bill alone has the same name on
        // both sides.
        return !Objects.equals(getBillNumber(), getEntryNumber());
    }

    public Object getBillPkValue() {
        return billObject.getPkValue();
    }

    public Object getEntryPkValue() {
        return entryObject.getPkValue();
    }


    public String getBillNumber() {
        return billObject.getDataEntityType().getName();
    }

    public String getEntryNumber() {
        return entryObject.getDataEntityType().getName();
    }

    public static List<IntegrationObject> create(DynamicObject billObject, String entryNumber) {
        List<IntegrationObject> integrationObjectList = new ArrayList<>();
        if (StringUtils.isNotEmpty(entryNumber)) {
            // For a sub-entry sub under entry e the stack is [e, sub]. The loop first gathers
            // every e row from the header, then every sub row from those rows, so a bill with two
            // e rows of three sub rows each yields six objects, and a bill with no rows yields an
            // empty list.
            List<String> entryEntityStack = getEntryStack((MainEntityType) billObject.getDataEntityType(), entryNumber);
            // 先把单据头放入
            DynamicObjectCollection subEntityList = new DynamicObjectCollection();
            subEntityList.add(billObject);
            for (String entryType : entryEntityStack) {
                DynamicObjectCollection dymList = new DynamicObjectCollection();
                for (DynamicObject dym : subEntityList) {
                    DynamicObjectCollection rows = dym.getDynamicObjectCollection(entryType);
                    dymList.addAll(rows);
                }
                subEntityList = dymList;
            }
            List<IntegrationObject> objectList = subEntityList.stream().map(entryObject -> new IntegrationObject(billObject, entryObject)).collect(Collectors.toList());
            integrationObjectList.addAll(objectList);
        } else {
            // An empty or null entry number gives exactly one object, built for the bill alone.
            integrationObjectList.add(new IntegrationObject(billObject));
        }
        return integrationObjectList;
    }

    private static List<String> getEntryStack(MainEntityType mainEntityType, String entityNumber) {
        // Walks up from the requested entity through getParent and puts each EntryType ancestor at
        // the front, so the list runs from the top entry level down to the requested one. The main
        // entity is not an EntryType and is skipped. An unknown number gives just [entityNumber].
        Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
        IDataEntityType entityType = entityTypeMap.get(entityNumber);
        List<String> entityTypeList = new ArrayList<>();
        entityTypeList.add(entityNumber);
        while (null != entityType && null != entityType.getParent()) {
            // 循环查找父级分录
            entityType = entityType.getParent();
            if (entityType instanceof EntryType) {
                entityTypeList.add(0, entityType.getName());
            }
        }
        return entityTypeList;
    }

    /**
     * 根据单据数据包和目标分录构造集成对象
     */
    public static List<IntegrationObject> create(List<DynamicObject> billObjects, String entryNumber) {
        // Results keep the order of the bills and, within each bill, the order of its rows.
        List<IntegrationObject> integrationObjectList = new ArrayList<>();
        for (DynamicObject billObject : billObjects) {
            integrationObjectList.addAll(create(billObject, entryNumber));
        }
        return integrationObjectList;
    }

    public IDataEntityProperty findProperty(String propName) {
        return RowDataModel.findProperty((MainEntityType) billObject.getDataEntityType(), propName);
    }

    public BigDecimal getOriginMasterQty(String masterQtyPropName) {
        // A null value passes through the cast; any value that is not a BigDecimal throws
        // ClassCastException.
        return (BigDecimal) getPropValue(masterQtyPropName);
    }

    public String getBillNo() {
        // Returns null when the bill type declares no bill-number field; otherwise the value is
        // read through getPropValue like any other field and cast to String.
        BillEntityType billEntityType = (BillEntityType) billObject.getDataEntityType();
        String billNoPropName = billEntityType.getBillNo();
        if (StringUtils.isBlank(billNoPropName)) {
            return null;
        }
        return (String)getPropValue(billNoPropName);
    }
}
