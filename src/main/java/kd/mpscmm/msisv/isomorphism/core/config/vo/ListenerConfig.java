/*
 * Carries the settings of one listener. These are its name and number, the operation key and name,
 * the business object it is bound to, two filter strings, a sync flag and the pipeline configs it
 * owns. There is no logic here, only getters and setters.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 监听器配置
 */

public class ListenerConfig implements Serializable {
    private String name;
    private String number;
    private String operateKey;
    private String operateName;
    private BizObjectConfig listenerBizObjectConfig;
    private String qfilterStr;
    private String filterExpression;
    private boolean isSync;
    /**
     * The setter stores the given list itself, and the getter hands that same list back, so
     * changes through either reference are shared.
     */
    private List<PipelineConfig> pipelineConfigs;

    public BizObjectConfig getListenerBizObjectConfig() {
        return listenerBizObjectConfig;
    }

    public void setListenerBizObjectConfig(BizObjectConfig listenerBizObjectConfig) {
        this.listenerBizObjectConfig = listenerBizObjectConfig;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    public List<PipelineConfig> getPipelineConfigs() {
        return pipelineConfigs;
    }

    public void setPipelineConfigs(List<PipelineConfig> pipelineConfigs) {
        this.pipelineConfigs = pipelineConfigs;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /**
     * The setters for operateKey, operateName, number, name, sync and qfilterStr return this and
     * can be chained. The setters for the business object, filter expression and pipelines return
     * void and end a chain.
     */
    public ListenerConfig setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        return this;
    }

    public String getOperateName() {
        return operateName;
    }

    public ListenerConfig setOperateName(String operateName) {
        this.operateName = operateName;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public ListenerConfig setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getName() {
        return name;
    }

    public ListenerConfig setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isSync() {
        return isSync;
    }

    public ListenerConfig setSync(boolean sync) {
        // The parameter is named sync, so the unqualified isSync here is the field.
        isSync = sync;
        return this;
    }

    public String getQfilterStr() {
        return qfilterStr;
    }

    public ListenerConfig setQfilterStr(String qfilterStr) {
        this.qfilterStr = qfilterStr;
        return this;
    }

}
