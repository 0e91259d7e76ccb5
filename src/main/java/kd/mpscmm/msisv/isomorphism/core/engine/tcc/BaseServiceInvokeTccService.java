/*
 * Base for services that run as a service-invoke action inside a KDTX distributed transaction.
 * Only the confirm phase does work, through the parent class: doBizConfirm casts the parameter,
 * calls the subclass's doServiceInvoke, and then updates the monitor logs named by the parameter's
 * log IDs with the outcome. A failure is logged, recorded in those monitor logs and then rethrown,
 * so the confirm still fails. The nested ServiceInvokerParam carries the business number, entity
 * number, bill IDs, operation key and log IDs, with setters that return this.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.tcc;

import java.util.List;
import java.util.Objects;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msisv.isomorphism.core.log.service.IntegrationLogService;

/**
 * 服务联动的TCC服务基类：
 * 服务联动动作注册的服务继承本类，确认阶段把监听单据交给子类处理，并把执行结果记录到监听日志
 */
public abstract class BaseServiceInvokeTccService extends BaseTCCOnlyConfirmService {

    private static final Log log = LogFactory.getLog(BaseServiceInvokeTccService.class);

    @Override
    protected DtxResponse doBizConfirm(Object param, Object preReturn) throws Exception {
        // Assumes the transaction was started with a ServiceInvokerParam; any other type throws
        // ClassCastException here, before any monitor log is touched.
        ServiceInvokerParam serviceInvokerParam = (ServiceInvokerParam) param;
        Exception exception = null;
        DtxResponse dtxResponse = null;
        try {
            dtxResponse = doServiceInvoke(serviceInvokerParam);
        } catch (Exception e) {
            log.error("服务联动执行异常", e);
            exception = e;
        }
        // 更新监听日志
        IntegrationLogService.updateMonitorLog(serviceInvokerParam.getLogIds(), exception);
        // Rethrowing after the log update makes the confirm phase fail; dtxResponse is still null
        // on this path.
        if (Objects.nonNull(exception)) {
            throw exception;
        }
        // On success the subclass's response is passed through unchanged, even when it is null.
        return dtxResponse;
    }

    /**
     * 服务联动业务处理
     *
     * @param param 监听单据信息
     * @return 处理结果
     */
    protected abstract DtxResponse doServiceInvoke(ServiceInvokerParam param) throws Exception;

    /**
     * Parameter for doServiceInvoke; nothing is validated, and the list fields are stored by
     * reference.
     */
    public static class ServiceInvokerParam extends CommonParam {

        /**
         * 业务编号
         */
        private String bizNo;

        /**
         * 单据实体编码
         */
        private String entityNumber;

        /**
         * 单据集合
         */
        private List<Long> billIds;

        /**
         * 操作编码
         */
        private String opKey;

        /**
         * 日志记录Ids
         */
        private List<Long> logIds;

        public String getBizNo() {
            return bizNo;
        }

        public ServiceInvokerParam setBizNo(String bizNo) {
            this.bizNo = bizNo;
            return this;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public ServiceInvokerParam setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
            return this;
        }

        public List<Long> getBillIds() {
            return billIds;
        }

        public ServiceInvokerParam setBillIds(List<Long> billIds) {
            this.billIds = billIds;
            return this;
        }

        public String getOpKey() {
            return opKey;
        }

        public ServiceInvokerParam setOpKey(String opKey) {
            this.opKey = opKey;
            return this;
        }

        public List<Long> getLogIds() {
            return logIds;
        }

        public ServiceInvokerParam setLogIds(List<Long> logIds) {
            this.logIds = logIds;
            return this;
        }
    }
}
