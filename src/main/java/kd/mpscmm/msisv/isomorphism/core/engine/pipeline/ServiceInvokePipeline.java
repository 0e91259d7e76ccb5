/*
 * Service linkage pipeline. It checks the config type and the input, collects the distinct bill
 * ids, and fills a ServiceInvokerParam with the entity number and ids. The business number,
 * operation and log ids come from this pipeline's unfinished monitor logs. It then begins a TCC
 * global session, registers a Try on the configured cloud, app and class, and switches the session
 * to async. Every normal return gives a TargetBillOperator with empty target-bill and operation
 * lists, so the caller has no target bills to save or operate.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.tcc.TCCGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ServiceInvokePipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.tcc.BaseServiceInvokeTccService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 服务联动：把监听单据交给注册的服务处理，不生成目标单据
 */
public enum ServiceInvokePipeline implements AbstractPipeline {

    /**
     * 实例
     */
    INSTANCE;

    private static final Log log = LogFactory.getLog(ServiceInvokePipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行服务联动");
        // 服务联动不生成目标单据
        TargetBillOperator targetBillOperator = new TargetBillOperator()
                .setTargetBillList(new ArrayList<>(0))
                .setOperationConfigList(new ArrayList<>(0));
        // A null config also fails instanceof, so it returns the empty operator; the log line
        // handles null for that case.
        if (!(pipelineConfig instanceof ServiceInvokePipelineConfig)) {
            log.info("未配置联动服务,流水线:{}", null == pipelineConfig ? null : pipelineConfig.getPipeline());
            return targetBillOperator;
        }
        if (CollectionUtils.isEmpty(filterDataEntities)) {
            log.info("服务联动对象为空,流水线编号:{}", pipelineConfig.getPipeNumber());
            return targetBillOperator;
        }
        ServiceInvokePipelineConfig serviceInvokePipelineConfig = (ServiceInvokePipelineConfig) pipelineConfig;

        // 单据ID去重，保持顺序
        Set<Long> billIds = new LinkedHashSet<>(filterDataEntities.size());
        for (IntegrationObject integrationObject : filterDataEntities) {
            billIds.add((Long) integrationObject.getBillPkValue());
        }
        BaseServiceInvokeTccService.ServiceInvokerParam serviceInvokerParam = new BaseServiceInvokeTccService.ServiceInvokerParam();
        // The entity number comes from the first object, which assumes that all the objects belong
        // to one bill type.
        serviceInvokerParam.setEntityNumber(filterDataEntities.get(0).getBillNumber());
        serviceInvokerParam.setBillIds(new ArrayList<>(billIds));
        // 业务编号、操作与日志取自本次执行中未完成的监听日志，服务确认后据此记录执行结果
        QFilter logFilter = new QFilter("entity", "=", serviceInvokerParam.getEntityNumber()).and("billid", "in", billIds)
                .and("actionnumber", "=", pipelineConfig.getPipeNumber()).and("isfinish", "=", false);
        DynamicObjectCollection logs = QueryServiceHelper.query("msisv_monitorlog", "id, bizno, operation", logFilter.toArray());
        if (CollectionUtils.isNotEmpty(logs)) {
            // bizNo and opKey come from the first matching row, and all matching ids are passed.
            // With no matching rows, these three stay unset on the parameter.
            serviceInvokerParam.setBizNo(logs.get(0).getString("bizno"));
            serviceInvokerParam.setOpKey(logs.get(0).getString("operation"));
            serviceInvokerParam.setLogIds(logs.stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        }

        try {
            // 与引擎一致：分布式事务发起，try调用设置为异步
            TCCGlobalSession.begin("isv_integration_listener", DBRoute.of(TX.getWrittenRouteKey()), GlobalSessionType.COMBINATION);
            // The cloud id is lowercased, so a config value of "ISV" reaches a service registered
            // under "isv".
            TCCGlobalSession.Try(StringUtils.lowerCase(serviceInvokePipelineConfig.getCloudId()),
                    serviceInvokePipelineConfig.getApp(), serviceInvokePipelineConfig.getClassname(), serviceInvokerParam, null);
            TCCGlobalSession.setAsync(true);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            log.error("服务联动调用失败", e);
            throw new KDBizException(e, MonitorResultLogConst.getPipelineErrorMsg());
        }
        log.info("服务联动完成,服务:{}", serviceInvokePipelineConfig.getClassname());
        return targetBillOperator;
    }
}
