/*
 * Holds the cloud and app identifiers, the names of two pipeline services and the "config"
 * parameter name as string constants, with no state.
 */
package kd.mpscmm.msisv.isomorphism.common.consts;

public class IsvIntegrationConst {
    /**
     * 技术云ID
     */
    public static final String CLOUD_ID = "mpscmm";

    /**
     * 应用ID
     */
    public static final String APP_ID = "msisv";

    /**
     * tcc通知服务
     */
    public static final String TCC_PIPELINE_SERVICE = "PipelineTccService";

    /**
     * 生态接入监听统计
     */
    public static final String EC_PIPELINE_SERVICE = "PipelineEcService";

    /**
     * config：应用ID参数名
     */
    public static final String CONFIG = "config";
}
