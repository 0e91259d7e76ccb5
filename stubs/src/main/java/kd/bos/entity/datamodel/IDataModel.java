// Stands in for the Kingdee Cosmic platform: the data model of an open form (its bill, entry rows, focus rows, values).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    /** 表头字段的值；分录字段取焦点行的值（无焦点行时为 null） */
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    /** 表头字段赋值；分录字段赋给焦点行。值变化时（beginInit/endInit 之间除外）触发 propertyChanged */
    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    /** 基础资料字段按编码赋值 */
    void setItemValueByNumber(String key, String number, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    /** 分录焦点行，没有行时为 -1 */
    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /** 在末尾新增一行（焦点移到新行），触发 afterAddRow */
    int createNewEntryRow(String entryKey);

    /** 在 rowIndex 行下方插入 batchCount 行，触发 afterAddRow */
    int[] appendEntryRow(String entryKey, int rowIndex, int batchCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    /** 开始初始化：到 endInit 为止赋值不触发 propertyChanged */
    void beginInit();

    void endInit();

    boolean isDataChanged();

    void setDataChanged(boolean dataChanged);
}
