/*
 * Adds to PipelineConfig the three strings that locate a registered service, cloud ID, app ID and
 * class name, each null until set and stored unchecked through void setters.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

/**
 * 服务联动Pipeline，由动作分录的服务注册信息（json）构建
 */
public class ServiceInvokePipelineConfig extends PipelineConfig {

    /**
     * 云ID
     */
    private String cloudId;

    /**
     * 应用ID
     */
    private String app;

    /**
     * 服务名
     */
    private String classname;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }
}
