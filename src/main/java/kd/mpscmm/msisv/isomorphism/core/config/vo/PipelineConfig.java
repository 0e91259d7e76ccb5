/*
 * Abstract base for pipeline settings. It holds a type, name, number, id and pipeline string, plus
 * an init hook that subclasses override to build derived state after the fields are filled.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;

/**
 * Pipeline抽象基类
 */
public abstract class PipelineConfig implements Serializable {

    private String pipeType;
    private String pipeName;
    private String pipeNumber;
    private Long pipelineId;
    private String pipeline;

    public String getPipeline() {
        return pipeline;
    }

    public void setPipeline(String pipeline) {
        this.pipeline = pipeline;
    }

    public String getPipeType() {
        return pipeType;
    }

    /**
     * Setters that return this are typed as PipelineConfig, so a chain cannot continue with a
     * subclass's own setters without a cast.
     */
    public PipelineConfig setPipeType(String pipeType) {
        this.pipeType = pipeType;
        return this;
    }

    public String getPipeName() {
        return pipeName;
    }

    public PipelineConfig setPipeName(String pipeName) {
        this.pipeName = pipeName;
        return this;
    }

    public String getPipeNumber() {
        return pipeNumber;
    }

    public PipelineConfig setPipeNumber(String pipeNumber) {
        this.pipeNumber = pipeNumber;
        return this;
    }

    public Long getPipelineId() {
        return pipelineId;
    }

    public PipelineConfig setPipelineId(Long pipelineId) {
        this.pipelineId = pipelineId;
        return this;
    }

    /**
     * Empty here. An override should call super.init() first, as PushPipelineConfig does.
     */
    public void init() {

    }

}
