package kd.mpscmm.msisv.isomorphism.common.helper;

import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * ECServiceHelper
 */
public class ECServiceHelper {

    /**
     * 缺省scm数据路由
     */
    private static final String DB_ROUTE_KEY = "scm";

    /**
     * 最终一致性
     * 单据级别一致性，事务完成后提交最终一致性任务
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param serviceName      服务名
     * @param param            参数
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param) {
        // Defaults are the "scm" route, a null bizId and asynchronous execution.
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param);
    }

    /**
     * 最终一致性 （单据级别一致性，事务完成后提交最终一致性任务），传递bizId(单据id)
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param serviceName      服务名
     * @param businessInfo     分支业务信息
     * @param param            参数
     * @param bizId            单据id
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, List<String> businessInfo, String bizId, Param param) {
        // bizId comes before param here, but the target overload takes param before bizId.
        // Execution is asynchronous.
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, businessInfo, param, bizId, true);
    }

    /**
     * 最终一致性 （单据级别一致性，事务完成后提交最终一致性任务），传递bizId(单据id)
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param serviceName      服务名
     * @param businessInfo     分支业务信息
     * @param param            参数
     * @param bizId            单据id
     * @param isAsync          是否异步
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, List<String> businessInfo, String bizId, Param param, boolean isAsync) {
        // Same argument reordering as above, with the route fixed to "scm" and an explicit async
        // flag.
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, businessInfo, param, bizId, isAsync);
    }

    /**
     * 最终一致性
     * 单据级别一致性，事务完成后提交最终一致性任务
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param dbRoute          数据路由
     * @param serviceName      服务名
     * @param param            参数
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, Param param) {
        // No bizId, and execution is asynchronous.
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, param, null, true);
    }

    /**
     * 最终一致性
     * 单据级别一致性，事务完成后提交最终一致性任务
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param serviceName      服务名
     * @param param            参数
     * @param bizId            单据id
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param, String bizId) {
        // Default "scm" route, and execution is asynchronous.
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param, bizId, true);
    }

    /**
     * 最终一致性
     * 单据级别一致性，事务完成后提交最终一致性任务
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param dbRoute          数据路由
     * @param serviceName      服务名
     * @param param            参数
     * @param bizId            单据id
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, Param param, String bizId) {
        // Execution is asynchronous.
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, param, bizId, true);
    }


    /**
     * 最终一致性 （单据级别一致性，事务完成后提交最终一致性任务），传递bizId(单据id)
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param dbRoute          数据路由
     * @param serviceName      服务名
     * @param businessInfo     分支业务信息
     * @param param            参数
     * @param bizId            单据id
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, List<String> businessInfo, Param param, String bizId) {
        // Execution is asynchronous.
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, businessInfo, param, bizId, true);
    }

    /**
     * 最终一致性 （单据级别一致性，事务完成后提交最终一致性任务），传递bizId(单据id)
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param dbRoute          数据路由
     * @param serviceName      服务名
     * @param businessInfo     分支业务信息
     * @param param            参数
     * @param bizId            单据id
     * @param isAsync          是否异步
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, List<String> businessInfo, Param param, String bizId, boolean isAsync) {
        // Registration happens only inside an open transaction. Outside one, this throws before
        // any session state is touched.
        if (!TX.inTX()) {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册。", "ECServiceHelper_1", "mpscmm-msisv-isomorphism", new Object[0]));
        } else {
            ECSession current = DtxContext.getDtxSession();
            // A global session is begun only when there is no distributed session or the request
            // carries no xid. Otherwise the call joins the existing session, and this call's
            // scenesCode, dbRoute and businessInfo are not used.
            if (current == null || StringUtils.isEmpty(KdtxRequestContext.get().getXid())) {
                // Business type and info are set only when this call opens the session. A joined
                // session is left as it is.
                ECGlobalSession.setBusinessType("ECServiceHelperExt");
                ECGlobalSession.setBusinessInfo(businessInfo);
                ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
            }
            ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
            // Applied on every call, including calls that join an existing session.
            ECGlobalSession.setAsync(isAsync);
        }
    }

    /**
     * 最终一致性 （单据级别一致性，事务完成后提交最终一致性任务），可指定是否异步
     *
     * @param scenesCode       场景代码
     * @param branchScenesCode 撤销场景编码
     * @param cloudId          云ID
     * @param appId            应用ID
     * @param dbRoute          数据路由
     * @param serviceName      服务名
     * @param param            参数
     * @param bizId            单据id
     * @param isAsync          是否异步执行
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName, Param param, String bizId, boolean isAsync) {
        if (!TX.inTX()) {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册。", "ECServiceHelper_1", "mpscmm-msisv-isomorphism", new Object[0]));
        } else {
            ECSession current = DtxContext.getDtxSession();
            if (current == null || StringUtils.isEmpty(KdtxRequestContext.get().getXid())) {
                // Unlike the businessInfo overload, this path sets no business type or info on a
                // new session.
                ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
            }
            ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);
            ECGlobalSession.setAsync(isAsync);
        }
    }
}
