/*
 * Holds the values that together make up one key: a target entity number, an operation code, a biz
 * number, a listener number, a downstream action and operation, a target id, a list of bill ids
 * and a free tag. All fields start null and are set one by one. Every setter returns this for
 * chaining except setBillIds, which returns void and so has to be called as a separate statement.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.io.Serializable;
import java.util.List;

public class IdempotentKey implements Serializable {



    /**
     * 目标实体编码
     */
    private String entityNumber;

    /**
     * 操作编码
     */
    private String opKey;

    /**
     * 业务号
     */
    private String bizNo;

    /**
     * 侦听编码
     */
    private String listenerNumber;

    /**
     * 下游执行动作
     */
    private String actionNumber;

    /**
     * 下游操作
     */
    private String actionOperate;

    /**
     * 目标实体ID
     */
    private Long targetFid;

    /**
     * 单据ID列表
     */
    private List<Long> billIds;

    /**
     * Unlike the other fields it has no fixed role in this class; it is only stored and returned.
     */
    private String tag;


    public String getEntityNumber() {
        return entityNumber;
    }

    public IdempotentKey setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public String getOpKey() {
        return opKey;
    }

    public IdempotentKey setOpKey(String opKey) {
        this.opKey = opKey;
        return this;
    }

    public String getBizNo() {
        return bizNo;
    }

    public IdempotentKey setBizNo(String bizNo) {
        this.bizNo = bizNo;
        return this;
    }

    public String getActionNumber() {
        return actionNumber;
    }

    public IdempotentKey setActionNumber(String actionNumber) {
        this.actionNumber = actionNumber;
        return this;
    }

    public String getActionOperate() {
        return actionOperate;
    }

    public IdempotentKey setActionOperate(String actionOperate) {
        this.actionOperate = actionOperate;
        return this;
    }

    /**
     * A Long wrapper, so an unset target id reads as null rather than 0.
     */
    public Long getTargetFid() {
        return targetFid;
    }

    public IdempotentKey setTargetFid(Long targetFid) {
        this.targetFid = targetFid;
        return this;
    }

    public String getListenerNumber() {
        return listenerNumber;
    }

    public IdempotentKey setListenerNumber(String listenerNumber) {
        this.listenerNumber = listenerNumber;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public IdempotentKey setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list are seen through
     * getBillIds.
     */
    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }
}
