/*
 * Serializable, cloneable record of one monitor execution. It holds the execute time, the listened
 * entity and operation, the bill ID and number, the pipeline action's type, name and number,
 * finish and success flags, the user, the result text, the trace ID, the business and batch
 * numbers, and the listener config name. Every setter returns this, so a record is filled by
 * chaining. clone gives a copy that shares nothing mutable with the source, so the shared context
 * can be filled once and copied for each bill, with only the bill fields changed on each copy.
 */
package kd.mpscmm.msisv.isomorphism.core.log.vo;

import java.io.Serializable;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;

/**
 * 监听执行日志
 */
public class IntegrationLog implements Cloneable, Serializable {

    /**
     * Fixed version ID; changing it breaks deserialization of logs written under the old value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 执行时间
     */
    private Date executeTime;

    /**
     * 监听对象（单据标识）
     */
    private String entityNumber;

    /**
     * 监听操作名称
     */
    private String opName;

    /**
     * 监听操作编码
     */
    private String opKey;

    /**
     * 单据ID
     */
    private Long billId;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 动作类型
     */
    private String pipelineType;

    /**
     * 动作名称
     */
    private String pipelineName;

    /**
     * 动作编码
     */
    private String pipelineNumber;

    /**
     * 是否执行完成
     */
    private boolean finish;

    /**
     * 是否执行成功
     */
    private boolean success;

    /**
     * 执行用户
     */
    private Long userId;

    /**
     * 执行结果
     */
    private String resultLog;

    /**
     * 链路ID
     */
    private String traceId;

    /**
     * 业务编号
     */
    private String bizNo;

    /**
     * 批次号
     */
    private String batchNo;

    /**
     * 监听配置名称
     */
    private String listenerConfigName;

    public Date getExecuteTime() {
        return executeTime;
    }

    /**
     * Stores the given Date reference itself; only clone gives a copy its own Date object.
     */
    public IntegrationLog setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public IntegrationLog setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public String getOpName() {
        return opName;
    }

    public IntegrationLog setOpName(String opName) {
        this.opName = opName;
        return this;
    }

    public String getOpKey() {
        return opKey;
    }

    public IntegrationLog setOpKey(String opKey) {
        this.opKey = opKey;
        return this;
    }

    public Long getBillId() {
        return billId;
    }

    /**
     * billId and userId are boxed Long values and stay null until set, unlike the two boolean
     * flags.
     */
    public IntegrationLog setBillId(Long billId) {
        this.billId = billId;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public IntegrationLog setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getPipelineType() {
        return pipelineType;
    }

    public IntegrationLog setPipelineType(String pipelineType) {
        this.pipelineType = pipelineType;
        return this;
    }

    public String getPipelineName() {
        return pipelineName;
    }

    public IntegrationLog setPipelineName(String pipelineName) {
        this.pipelineName = pipelineName;
        return this;
    }

    public String getPipelineNumber() {
        return pipelineNumber;
    }

    public IntegrationLog setPipelineNumber(String pipelineNumber) {
        this.pipelineNumber = pipelineNumber;
        return this;
    }

    /**
     * Both flags start false, so a newly built log reads as unfinished and unsuccessful until they
     * are set.
     */
    public boolean isFinish() {
        return finish;
    }

    public IntegrationLog setFinish(boolean finish) {
        this.finish = finish;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public IntegrationLog setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public IntegrationLog setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public String getResultLog() {
        return resultLog;
    }

    /**
     * Free text; no length or format is enforced here.
     */
    public IntegrationLog setResultLog(String resultLog) {
        this.resultLog = resultLog;
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public IntegrationLog setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getBizNo() {
        return bizNo;
    }

    public IntegrationLog setBizNo(String bizNo) {
        this.bizNo = bizNo;
        return this;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public IntegrationLog setBatchNo(String batchNo) {
        this.batchNo = batchNo;
        return this;
    }

    public String getListenerConfigName() {
        return listenerConfigName;
    }

    public IntegrationLog setListenerConfigName(String listenerConfigName) {
        this.listenerConfigName = listenerConfigName;
        return this;
    }

    /**
     * 复制日志上下文，每张单据一条日志
     */
    @Override
    public IntegrationLog clone() {
        try {
            // super.clone copies each field's value: the String, Long and boolean fields are
            // immutable, so they can be shared between copies, but the Date is mutable.
            IntegrationLog integrationLog = (IntegrationLog) super.clone();
            // The null check lets a log without an execute time be cloned; otherwise the copy gets
            // its own Date, so calling setTime on one log leaves the other unchanged.
            if (null != executeTime) {
                integrationLog.executeTime = new Date(executeTime.getTime());
            }
            return integrationLog;
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        }
    }
}
