/*
 * Builds log records for listener runs and lists bill numbers. createLogContext fills an
 * IntegrationLog from the current request context (user, trace id), the listener config (operation
 * key and name, config name) and the pipeline config (type, name, number), adds a new global id as
 * batch number, and marks the record unfinished and unsuccessful so the caller can update it once
 * the action ends. getBillNoList returns the distinct bill numbers of the integration objects in
 * first-seen order.
 */
package kd.mpscmm.msisv.isomorphism.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;
import kd.mpscmm.msisv.isomorphism.core.log.vo.IntegrationLog;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 监听日志工具类
 */
public class MonitorLogUtils {

    /**
     * 构建日志上下文：同一监听配置、同一动作的一次执行共用一个批次号，未完成、未成功
     *
     * @param bizNo          业务编号
     * @param entityNumber   监听对象
     * @param listenerConfig 监听配置
     * @param pipelineConfig 动作配置
     */
    public static IntegrationLog createLogContext(String bizNo, String entityNumber, ListenerConfig listenerConfig,
                                                  PipelineConfig pipelineConfig) {
        RequestContext requestContext = RequestContext.get();
        // The execute time is taken when the log context is created, not when the action finishes.
        return new IntegrationLog()
                .setExecuteTime(TimeServiceHelper.now())
                .setUserId(requestContext.getCurrUserId())
                .setTraceId(requestContext.getTraceId())
                .setBizNo(bizNo)
                .setBatchNo(String.valueOf(DB.genGlobalLongId()))
                .setEntityNumber(entityNumber)
                .setOpKey(listenerConfig.getOperateKey())
                .setOpName(listenerConfig.getOperateName())
                .setListenerConfigName(listenerConfig.getName())
                .setPipelineType(pipelineConfig.getPipeType())
                .setPipelineName(pipelineConfig.getPipeName())
                .setPipelineNumber(pipelineConfig.getPipeNumber())
                .setFinish(false)
                .setSuccess(false);
    }

    /**
     * 集成对象的单据编号（去重，保持顺序）
     */
    public static List<String> getBillNoList(List<IntegrationObject> integrationObjects) {
        // A null or empty input gives a new empty list rather than null.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return new ArrayList<>(0);
        }
        // The LinkedHashSet drops repeats but keeps first-seen order, e.g. [B1, B2, B1] gives [B1,
        // B2]; a null bill number is kept once.
        Set<String> billNos = new LinkedHashSet<>(integrationObjects.size());
        for (IntegrationObject integrationObject : integrationObjects) {
            billNos.add(integrationObject.getBillNo());
        }
        return new ArrayList<>(billNos);
    }
}
