/*
 * Bundles what is kept for acting on target bills: the bills themselves, operation configs, union
 * push records, CarrySnInfo pairs keyed by a Long, and attachment items keyed by bill id and then
 * by a string. It implements the platform's DtxResponse, so an instance can be returned wherever
 * that type is expected. Every setter returns this for chaining, and each field stays null until
 * it is set.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.AttachmentItemInfo;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.mpscmm.msisv.isomorphism.core.config.vo.OperationConfig;
import kd.mpscmm.msisv.isomorphism.core.log.vo.UnionPushRecordObject;

public class TargetBillOperator implements DtxResponse {

    private List<DynamicObject> targetBillList;

    private List<OperationConfig> operationConfigList;

    private List<UnionPushRecordObject> unionPushRecordList;

    /**
     * Each key maps to a list of CarrySnInfo pairs; this class only stores and returns the map,
     * and sets no rule on what the Long key holds.
     */
    private Map<Long, List<CarrySnInfo>> snInfoMap;

    /**
     * Has the same nested type as ConvertResult's attachment map, so a value can be assigned from
     * one to the other directly.
     */
    private Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap;

    public List<DynamicObject> getTargetBillList() {
        return targetBillList;
    }

    /**
     * Like the other setters, it stores the caller's collection reference without copying, so
     * changes made to it afterwards are seen here.
     */
    public TargetBillOperator setTargetBillList(List<DynamicObject> targetBillList) {
        this.targetBillList = targetBillList;
        return this;
    }

    public List<OperationConfig> getOperationConfigList() {
        return operationConfigList;
    }

    public TargetBillOperator setOperationConfigList(List<OperationConfig> operationConfigList) {
        this.operationConfigList = operationConfigList;
        return this;
    }

    public List<UnionPushRecordObject> getUnionPushRecordList() {
        return unionPushRecordList;
    }

    public TargetBillOperator setUnionPushRecordList(List<UnionPushRecordObject> unionPushRecordList) {
        this.unionPushRecordList = unionPushRecordList;
        return this;
    }

    public Map<Long, List<CarrySnInfo>> getSnInfoMap() {
        return snInfoMap;
    }

    public TargetBillOperator setSnInfoMap(Map<Long, List<CarrySnInfo>> snInfoMap) {
        this.snInfoMap = snInfoMap;
        return this;
    }

    public Map<Object, Map<String, List<AttachmentItemInfo>>> getAttachmentInfoMap() {
        return attachmentInfoMap;
    }

    public TargetBillOperator setAttachmentInfoMap(Map<Object, Map<String, List<AttachmentItemInfo>>> attachmentInfoMap) {
        this.attachmentInfoMap = attachmentInfoMap;
        return this;
    }
}
