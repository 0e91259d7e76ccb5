// Stands in for the Kingdee Cosmic platform: the BOTP table id of an entity's header or entry.
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;
    private final String entityNumber;
    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    /** 单据标识 */
    public String getEntityNumber() {
        return entityNumber;
    }

    /** 分录标识；单据头时为单据标识 */
    public String getEntityKey() {
        return entityKey;
    }
}
