/*
 * Serializable record of one target entity type and the set of bill IDs created for it; a bill ID
 * added twice is kept once.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * @description: 执行成功的目标单据
 */
public class SuccessResultObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 目标单据实体
     */
    private String entityType;

    /**
     * 目标单据ID
     */
    private Set<Long> billIds = new HashSet<>(2);

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        // Null resets to a new empty set, so getBillIds never returns null.
        this.billIds = null == billIds ? new HashSet<>(2) : billIds;
    }
}
