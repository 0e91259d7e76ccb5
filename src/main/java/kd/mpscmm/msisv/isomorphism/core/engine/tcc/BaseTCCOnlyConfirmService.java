/*
 * TCCService base whose try and cancel phases return an empty CommonDtxResponse and whose confirm
 * phase runs the subclass's doBizConfirm. When the concrete subclass also implements
 * IdempotentService, confirm instead makes an IdempotentConfirmExecutor, a BaseECService whose
 * doExecute calls back into doBizConfirm and whose idempotency properties come from the subclass.
 * That executor lets the BaseECService execute path wrap the confirm work.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.tcc;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.kdtx.sdk.ext.provider.TCCService;

/**
 * 只在确认阶段处理业务的TCC服务基类：
 * try、cancel不做处理，confirm执行doBizConfirm；
 * 子类实现IdempotentService时，同一幂等键只执行一次（与BaseECService执行doExecute的方式相同）
 */
public abstract class BaseTCCOnlyConfirmService implements TCCService {

    /**
     * try阶段不做处理
     */
    @Override
    public DtxResponse Try(Object param, Object lastReturn) throws Exception {
        return new CommonDtxResponse();
    }

    /**
     * 确认阶段执行业务
     *
     * @param param     KDTX事务参数
     * @param preReturn 一阶协商事务返回结果
     */
    @Override
    public DtxResponse confirm(Object param, Object preReturn) throws Exception {
        // The test is on the runtime class, so a subclass opts in just by implementing
        // IdempotentService; otherwise doBizConfirm runs directly on every confirm call.
        if (this instanceof IdempotentService) {
            // 幂等执行
            return new IdempotentConfirmExecutor((IdempotentService) this).execute(param, preReturn);
        }
        return doBizConfirm(param, preReturn);
    }

    /**
     * cancel阶段不做处理
     */
    @Override
    public DtxResponse cancel(Object param, Object preReturn) throws Exception {
        return new CommonDtxResponse();
    }

    /**
     * 确认阶段的业务处理
     *
     * @param param     KDTX事务参数
     * @param preReturn 一阶协商事务返回结果
     */
    protected abstract DtxResponse doBizConfirm(Object param, Object preReturn) throws Exception;

    /**
     * 幂等确认执行器：借助BaseECService的幂等执行，幂等键由确认服务自身提供
     */
    private class IdempotentConfirmExecutor extends BaseECService implements IdempotentService {

        /**
         * The outer service, used here only to supply the idempotency properties.
         */
        private final IdempotentService idempotentService;

        /**
         * A new executor is made for each confirm call; as an inner class it calls doBizConfirm on
         * the outer instance.
         */
        IdempotentConfirmExecutor(IdempotentService idempotentService) {
            this.idempotentService = idempotentService;
        }

        @Override
        protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
            // lastReturn here is the preReturn that was passed to confirm.
            return doBizConfirm(param, lastReturn);
        }

        @Override
        public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
            return idempotentService.getIdempotentProperties(param, lastReturn);
        }
    }
}
