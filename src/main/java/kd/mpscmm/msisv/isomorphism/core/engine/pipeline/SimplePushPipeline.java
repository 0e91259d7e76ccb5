/*
 * Runs a one-way push through a single BOTP conversion, exposed as the enum singleton INSTANCE.
 * Input records are expanded into entry rows, filtered by the source condition, converted into
 * target bills, and packaged with attachment info and the configured operations into a
 * TargetBillOperator. A KDBizException stops the run when filtering leaves no source rows or
 * conversion yields no target bills.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.pipeline;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.vo.BotpConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PushPipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.ConvertResult;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.TargetBillOperator;
import kd.mpscmm.msisv.isomorphism.core.engine.filter.BillFilter;
import kd.mpscmm.msisv.isomorphism.core.engine.generate.BotpBillGenerator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 普通单向下推管道
 */
public enum SimplePushPipeline implements AbstractPipeline {
    /**
     * 实例
     */
    INSTANCE;

    private static final Log log = LogFactory.getLog(SimplePushPipeline.class);

    @Override
    public TargetBillOperator work(PipelineConfig pipelineConfig, List<IntegrationObject> filterDataEntities) {
        log.info("开始执行简单下推");
        // The cast requires callers to pass a PushPipelineConfig; any other PipelineConfig subtype
        // fails here with a ClassCastException.
        PushPipelineConfig pushPipelineConfig = (PushPipelineConfig) pipelineConfig;
        BotpConfig botpConfig = pushPipelineConfig.getBotpConfig();

        // 展开botp来源对象的单据体数据
        filterDataEntities = botpConfig.getSourceBizObjectConfig().expand(filterDataEntities);

        // 根据botp批量来源单据过滤
        List<IntegrationObject> srcObjects = BillFilter.filter(filterDataEntities, botpConfig.getSourceFilterCondition());
        // An empty filter result aborts the push, and the log lists the bill numbers of the
        // expanded input so the rejected bills can be traced.
        if (CollectionUtils.isEmpty(srcObjects)) {
            log.info("botp来源对象为空:{}", MonitorLogUtils.getBillNoList(filterDataEntities));
            throw new KDBizException(MonitorResultLogConst.getFilterSrcEmptyMsg());
        }

        // 通过botp生成目标单据
        ConvertResult convertResult = BotpBillGenerator.generateBill(pushPipelineConfig.getBotpConfig(), srcObjects);
        List<IntegrationObject> targetObjects = convertResult.getIntegrationObjects();
        // Conversion can succeed yet produce no targets, so this second check keeps an empty bill
        // list from reaching the operation step.
        if (CollectionUtils.isEmpty(targetObjects)) {
            log.info("botp目标对象为空,来源单据:{}", MonitorLogUtils.getBillNoList(srcObjects));
            throw new KDBizException(MonitorResultLogConst.getBotpTargetEmptyMsg());
        }
        List<DynamicObject> dynamicObjectList = convert2DynamicObject(targetObjects);
        log.info("简单下推完成");
        // The attachment map travels with the target bills, and the operation list tells later
        // steps which operations to run on them.
        return new TargetBillOperator()
                .setTargetBillList(dynamicObjectList)
                .setAttachmentInfoMap(convertResult.getAttachmentInfoMap())
                .setOperationConfigList(pushPipelineConfig.getOperationConfigList());
    }
}
