/*
 * Builds the error codes for monitor-result logging, one getter per failure case. Each getter
 * passes a fixed code suffix and a localized message to create. create prefixes the suffix with
 * "mpscmm.msisv." and wraps both in a new ErrorCode. Every call resolves the text through
 * ResManager.loadKDString again and returns a fresh object, so nothing is cached or shared between
 * calls.
 */
package kd.mpscmm.msisv.isomorphism.common.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 监听结果日志常量类
 */
public class MonitorResultLogConst {

    /**
     * Prepended to every message code, so "MONITOR_LOG_FILTER_ERROR" becomes the code
     * "mpscmm.msisv.MONITOR_LOG_FILTER_ERROR".
     */
    private static final String PREFIX = "mpscmm.msisv.";
    /**
     * Passed to every loadKDString call here. It holds the same value as CommonConst.SYSTEM_TYPE
     * but is kept as a private copy.
     */
    private static final String SYSTEM_TYPE = "mpscmm-msisv-isomorphism";

    /**
     * Private factory shared by every getter. The first argument becomes the error code after
     * prefixing, and the second is used unchanged as the message.
     */
    private static ErrorCode create(String messageCode, String code) {
        return new ErrorCode(PREFIX + messageCode, code);
    }

    public static ErrorCode getFilterErrorMsg() {
        return create("MONITOR_LOG_FILTER_ERROR", ResManager.loadKDString("系统异常：过滤“监听对象”时，发生未知异常，请稍后重新尝试。",
                "MonitorResultLogConst_0", SYSTEM_TYPE));
    }

    public static ErrorCode getPipelineErrorMsg() {
        return create("MONITOR_LOG_PIPELINE_ERROR", ResManager.loadKDString("系统异常：调用“生态接入监听”服务时，发生未知异常，请稍后重新尝试。",
                "MonitorResultLogConst_1", SYSTEM_TYPE));
    }

    public static ErrorCode getFilterSrcEmptyMsg() {
        return create("MONITOR_LOG_FILTER_SRC_EMPTY", ResManager.loadKDString("数据异常：未找到符合条件的“来源单据”，请检查 “来源单据过滤条件”。",
                "MonitorResultLogConst_2", SYSTEM_TYPE));
    }

    public static ErrorCode getBotpTargetEmptyMsg() {
        return create("MONITOR_LOG_BOTP_TARGET_EMPTY", ResManager.loadKDString("数据异常：生成“目标单据”失败，请检查 “BOTP转换规则” 配置。",
                "MonitorResultLogConst_3", SYSTEM_TYPE));
    }

    public static ErrorCode getBotpExceptionMsg() {
        return create("MONITOR_LOG_BOTP_EXCEPTION", ResManager.loadKDString("系统异常：BOTP下推生成“目标单据”时，发生未知异常，请稍后重新尝试。",
                "MonitorResultLogConst_4", SYSTEM_TYPE));
    }

    public static ErrorCode getMatchFailMsg() {
        return create("MONITOR_LOG_MATCH_FAIL", ResManager.loadKDString("系统异常：“关联对象”匹配“来源单据”时，发生未知异常，请稍后重新尝试。",
                "MonitorResultLogConst_5", SYSTEM_TYPE));
    }

    public static ErrorCode getSrcMatchRelEmptyMsg() {
        return create("MONITOR_LOG_SRC_MATCH_REL_EMPTY", ResManager.loadKDString("数据异常：“来源单据”匹配不到“关联对象”，请检查 “与来源单据的匹配关系”。",
                "MonitorResultLogConst_6", SYSTEM_TYPE));
    }

    public static ErrorCode getRelMatchSrcEmptyMsg() {
        return create("MONITOR_LOG_REL_MATCH_SRC_EMPTY", ResManager.loadKDString("数据异常：“关联对象”匹配不到“来源单据”，请检查 “与来源单据的匹配关系”。",
                "MonitorResultLogConst_7", SYSTEM_TYPE));
    }

    public static ErrorCode getRelMatchTargetEmptyMsg() {
        return create("MONITOR_LOG_REL_MATCH_TARGET_EMPTY", ResManager.loadKDString("系统异常：“关联对象”匹配“目标单据”时，发生未知异常，请稍后重新尝试。",
                "MonitorResultLogConst_8", SYSTEM_TYPE));
    }

    public static ErrorCode getFilterRelEmptyMsg() {
        return create("MONITOR_LOG_FILTER_REL_EMPTY", ResManager.loadKDString("数据异常：未找到符合条件的“关联对象”，请检查关联对象的 “过滤条件”。",
                "MonitorResultLogConst_9", SYSTEM_TYPE));
    }

    public static ErrorCode getFilterTargetEmptyMsg() {
        return create("MONITOR_LOG_FILTER_TARGET_EMPTY", ResManager.loadKDString("数据异常：未找到符合条件的“目标单据”，请检查 “目标单据过滤条件”。",
                "MonitorResultLogConst_10", SYSTEM_TYPE));
    }

    public static ErrorCode getAssignErrorMsg() {
        return create("MONITOR_LOG_ASSIGN_ERROR", ResManager.loadKDString("系统异常：“关联对象”对“目标单据”赋值时，发生未知异常，请稍后重新尝试。",
                "MonitorResultLogConst_11", SYSTEM_TYPE));
    }

    public static ErrorCode getTargetBillOperatorErrorMsg() {
        return create("MONITOR_LOG_TARGET_BILL_OPERATOR_ERROR", ResManager.loadKDString("系统异常：执行目标单的操作时，发生未知异常，请稍后重新尝试。",
                "MonitorResultLogConst_12", SYSTEM_TYPE));
    }

    /**
     * The only getter that takes an argument. billno fills the {0} placeholder in the text, so a
     * billno of "A01" yields a message naming “A01” as the related object whose main quantity is
     * zero.
     */
    public static ErrorCode getRelMasterQtyEqualZeroErrorMsg(String billno) {
        return create("MONITOR_LOG_REL_BILL_MASTER_QTY_ZERO_ERROR", ResManager.loadKDString("系统异常：关联对象“{0}”主数量不能为零，请检查数据。",
                "MonitorResultLogConst_13", SYSTEM_TYPE, billno));
    }

    /**
     * The numbered resource keys run from MonitorResultLogConst_0 to MonitorResultLogConst_13
     * without repeats, and this getter uses a differently formed key. A new numbered message would
     * therefore take MonitorResultLogConst_14.
     */
    public static ErrorCode getListenerObjEmptyMsg() {
        return create("MONITOR_LOG_FILTER_LISTENER_EMPTY", ResManager.loadKDString("系统重试失败，失败原因：业务单据已不存在。",
                "SBS-W-327744", SYSTEM_TYPE));
    }
}
