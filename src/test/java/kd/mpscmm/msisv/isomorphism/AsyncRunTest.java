/*
 * Exercises three asynchronous paths of the engine: a listener that is not synchronous and runs as
 * TCC, a final-consistency service registered by the caller inside a transaction, and a service
 * linkage action. Helpers save the push or service configuration, create an audited one-line bill,
 * and read back the target rows and the monitor log; cny, bolt and pcs are inherited fields. Each
 * test expects exactly one monitor log and checks the finish flag, the success flag and the
 * message. Work deferred to the end of a transaction is checked twice, once while the handle is
 * still open and again after try-with-resources has closed it.
 */
package kd.mpscmm.msisv.isomorphism;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.KdtxServiceRegistry;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.consts.MonitorResultLogConst;
import kd.mpscmm.msisv.isomorphism.common.helper.ECServiceHelper;
import kd.mpscmm.msisv.isomorphism.common.util.MonitorLogUtils;
import kd.mpscmm.msisv.isomorphism.core.config.service.IsvConfigService;
import kd.mpscmm.msisv.isomorphism.core.config.vo.ListenerConfig;
import kd.mpscmm.msisv.isomorphism.core.config.vo.PipelineConfig;
import kd.mpscmm.msisv.isomorphism.core.engine.IsvIntegrationEngine;
import kd.mpscmm.msisv.isomorphism.core.engine.ec.PipelineEcService;
import kd.mpscmm.msisv.isomorphism.core.engine.tcc.BaseServiceInvokeTccService;
import kd.mpscmm.msisv.isomorphism.core.log.service.IntegrationLogService;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 异步执行：TCC（监听配置非同步）、最终一致性服务、服务联动动作
 */
public class AsyncRunTest extends DemoBillTestBase {

    @Before
    public void setUp() {
        // Saved before every test because each push configuration below refers to the rule by the
        // number demo_src_tgt.
        DemoData.saveBotpRule("demo_src_tgt", DemoData.SRC_BILL, DemoData.TGT_BILL);
    }

    /**
     * Creates one line with quantity 10 at price 2, then saves and audits without submitting. It
     * returns the ids that the audit step reports.
     */
    private List<Long> auditedBill() {
        DynamicObject bill = DemoData.newBill(DemoData.SRC_BILL, cny, new Object[]{bolt, pcs, new BigDecimal(10), new BigDecimal("2")});
        DemoData.operate("save", DemoData.SRC_BILL, bill);
        return DemoData.operate("audit", DemoData.SRC_BILL, bill);
    }

    /** 非同步的联合下推监听 */
    private void asyncPush() {
        // Push that runs only save on the target bill. Its listener is saved with the flag set to
        // false.
        DynamicObject push = DemoData.saveSimplePush("UP-ASYNC", DemoData.SRC_BILL, DemoData.SRC_BILL, DemoData.TGT_BILL,
            "demo_src_tgt", "save");
        DemoData.saveListener("LS-ASYNC", DemoData.SRC_BILL, "audit", false, push);
    }

    /** 服务联动动作（C）：服务由调用方注册 */
    private RecordingService serviceAction(String failure) {
        // The listener is saved without a push, and a type C action row is added to it and saved
        // again. The row's JSON names the cloud, app and class that the service is registered
        // under just below.
        DynamicObject listener = DemoData.saveListener("LS-SERVICE", DemoData.SRC_BILL, "audit", false);
        DynamicObject row = listener.getDynamicObjectCollection("actionentry").addNew();
        row.set("type", "C");
        row.set("serviceactionjson_tag", "{\"cloudId\":\"ISV\",\"app\":\"msisv_test\",\"classname\":\"RecordingService\"}");
        SaveServiceHelper.save(new DynamicObject[]{listener});
        RecordingService service = new RecordingService(failure);
        // Registered under lowercase "isv" while the JSON has "ISV", which relies on the pipeline
        // lowercasing the cloud id.
        KdtxServiceRegistry.register("isv", "msisv_test", "RecordingService", service);
        return service;
    }

    private DynamicObjectCollection targetRows() {
        // The null filter returns every target row, one per entry line.
        return QueryServiceHelper.query(DemoData.TGT_BILL, "id, billentry.qty as qty", null);
    }

    /**
     * Fails unless exactly one monitor log exists, so any duplicate logging breaks every test that
     * uses it.
     */
    private DynamicObject onlyLog() {
        DynamicObjectCollection logs = QueryServiceHelper.query("msisv_monitorlog", "id, billid, isfinish, issuccess, log_tag", null);
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    /**
     * A null message skips the log_tag check, for states where the message is not yet fixed.
     */
    private void assertLog(boolean finished, boolean success, String message) {
        DynamicObject log = onlyLog();
        assertEquals(finished, log.getBoolean("isfinish"));
        assertEquals(success, log.getBoolean("issuccess"));
        if (message != null) {
            assertEquals(message, log.getString("log_tag"));
        }
    }

    // ------------------------------------------------------------------ 1. TCC

    @Test
    public void asyncListenerPushesWhenTheOuterTransactionCloses() {
        asyncPush();
        List<Long> ids = auditedBill();

        // While the "audit" transaction is open, the test expects an empty success array, no
        // target rows and an unfinished log. The push is expected only after the handle closes.
        try (TXHandle operation = TX.required("audit")) {
            String result = IsvIntegrationEngine.process("BIZ-TCC", DemoData.SRC_BILL, ids, "audit");
            assertTrue(JSON.parseObject(result).getJSONArray("success").isEmpty());
            assertTrue(targetRows().isEmpty());
            assertLog(false, false, null);
        }

        DynamicObjectCollection rows = targetRows();
        assertEquals(1, rows.size());
        // compareTo ignores scale, so 10 and 10.00 both pass.
        assertEquals(0, new BigDecimal(10).compareTo(rows.get(0).getBigDecimal("qty")));
        assertLog(true, true, "");
    }

    @Test
    public void asyncFailureIsKeptInTheLogAndNotThrown() {
        // The rule is saved so the push configuration can reference it, then deleted from the
        // store so the push fails at run time. No transaction is open here, and process is
        // expected not to throw.
        DemoData.saveBotpRule("gone_rule", DemoData.SRC_BILL, DemoData.TGT_BILL);
        DynamicObject push = DemoData.saveSimplePush("UP-GONE", DemoData.SRC_BILL, DemoData.SRC_BILL, DemoData.TGT_BILL,
            "gone_rule", "save");
        DemoData.saveListener("LS-GONE", DemoData.SRC_BILL, "audit", false, push);
        MemoryStore.delete("botp_crlist", "gone_rule");

        IsvIntegrationEngine.process("BIZ-TCC-FAIL", DemoData.SRC_BILL, auditedBill(), "audit");

        assertTrue(targetRows().isEmpty());
        DynamicObject log = onlyLog();
        assertTrue(log.getBoolean("isfinish"));
        assertFalse(log.getBoolean("issuccess"));
        assertFalse(log.getString("log_tag").isEmpty());
    }

    // ------------------------------------------------------------------ 2. EC

    /** 调用方在事务内注册最终一致性服务，参数与引擎交给TCC服务的相同 */
    private void registerEc(String bizNo, List<Long> ids, Runnable inTransaction) {
        // Takes the first listener for audit and its first pipeline, writes the logs the same way
        // the engine does, and packs everything into a PushParam with user id 1.
        ListenerConfig listenerConfig = IsvConfigService.loadListenerConfig(DemoData.SRC_BILL, "audit").get(0);
        PipelineConfig pipelineConfig = listenerConfig.getPipelineConfigs().get(0);
        List<Long> logIds = IntegrationLogService.saveLog(IsvIntegrationEngine.loadBillNoMap(DemoData.SRC_BILL, ids),
            MonitorLogUtils.createLogContext(bizNo, DemoData.SRC_BILL, listenerConfig, pipelineConfig), false);
        PipelineEcService.PushParam pushParam = new PipelineEcService.PushParam().setBizNo(bizNo)
            .setEntityNumber(DemoData.SRC_BILL).setBillIds(ids).setOpKey("audit").setListenerConfig(listenerConfig)
            .setPipelineConfig(pipelineConfig).setUserId(1L).setLogIds(logIds);
        CommonParam param = new CommonParam();
        // The parameter travels Base64-serialized under the key "config".
        param.put("config", SerializationUtils.serializeToBase64(pushParam));
        // The callback runs after registration but before the transaction closes, so it sees the
        // state before the service has run.
        try (TXHandle tx = TX.required("caller")) {
            ECServiceHelper.execute("isv_integration_ec", null, "mpscmm", "msisv", "PipelineEcService", param);
            inTransaction.run();
        }
    }

    @Test
    public void ecServiceRunsThePipelineAfterTheTransaction() {
        asyncPush();
        List<Long> ids = auditedBill();

        registerEc("BIZ-EC", ids, () -> assertTrue(targetRows().isEmpty()));

        assertEquals(1, targetRows().size());
        assertLog(true, true, "");
    }

    @Test
    public void ecServiceFailsTheLogWhenTheBillsAreGone() {
        asyncPush();
        List<Long> ids = auditedBill();

        // Deletes the source bill inside the transaction after registration, so the service finds
        // no bill and the log records the empty-object message.
        registerEc("BIZ-EC-GONE", ids, () -> MemoryStore.delete(DemoData.SRC_BILL, ids.get(0)));

        assertTrue(targetRows().isEmpty());
        assertLog(true, false, MonitorResultLogConst.getListenerObjEmptyMsg().getMessage());
    }

    @Test
    public void ecRegistrationOutsideATransactionIsRefused() {
        // fail() throws an AssertionError, which the RuntimeException catch does not swallow, so a
        // missing refusal still fails the test.
        try {
            ECServiceHelper.execute("isv_integration_ec", null, "mpscmm", "msisv", "PipelineEcService", new CommonParam());
            fail();
        } catch (RuntimeException e) {
            assertEquals("最终一致性服务必须在事务内注册。", e.getMessage());
        }
    }

    // ------------------------------------------------------------------ 3. 服务联动

    @Test
    public void serviceActionHandsTheBillsToTheCallersService() {
        RecordingService service = serviceAction(null);
        List<Long> ids = auditedBill();

        // No outer transaction is open here. The bizNo and opKey in the parameter are expected to
        // come from the unfinished log that the pipeline looks up.
        IsvIntegrationEngine.process("BIZ-SERVICE", DemoData.SRC_BILL, ids, "audit");

        assertEquals(1, service.calls.size());
        BaseServiceInvokeTccService.ServiceInvokerParam param = service.calls.get(0);
        assertEquals(ids, param.getBillIds());
        assertEquals("BIZ-SERVICE", param.getBizNo());
        assertEquals("audit", param.getOpKey());
        assertLog(true, true, "");
    }

    @Test
    public void serviceActionFailureIsWrittenToTheLog() {
        // The message the service throws is expected to end up as log_tag, with the log finished
        // and not successful.
        serviceAction("库存不足");

        IsvIntegrationEngine.process("BIZ-SERVICE-FAIL", DemoData.SRC_BILL, auditedBill(), "audit");

        assertLog(true, false, "库存不足");
    }

    @Test
    public void serviceActionReachedThroughTheAdaptorGetsTheBills() {
        RecordingService service = serviceAction(null);
        List<Long> ids = auditedBill();

        // Only the service listener exists here, so the first pipeline that registerEc picks is
        // the service action. The service must not have been called before the transaction closes.
        registerEc("BIZ-SERVICE-EC", ids, () -> assertTrue(service.calls.isEmpty()));

        assertEquals(1, service.calls.size());
        BaseServiceInvokeTccService.ServiceInvokerParam param = service.calls.get(0);
        assertEquals(DemoData.SRC_BILL, param.getEntityNumber());
        assertEquals(ids, param.getBillIds());
        // 与引擎的服务联动一样带上业务编号、操作与本次的日志
        assertEquals("BIZ-SERVICE-EC", param.getBizNo());
        assertEquals("audit", param.getOpKey());
        assertEquals(Collections.singletonList(onlyLog().getLong("id")), param.getLogIds());
        assertLog(true, true, "");
    }

    /** 调用方的服务联动服务：记录收到的参数，给出失败信息时抛出 */
    public static class RecordingService extends BaseServiceInvokeTccService {

        /**
         * Collections.synchronizedList serializes add and size on the list's own lock.
         */
        final List<ServiceInvokerParam> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * A null failure makes every call succeed.
         */
        private final String failure;

        RecordingService(String failure) {
            this.failure = failure;
        }

        @Override
        protected DtxResponse doServiceInvoke(ServiceInvokerParam param) {
            calls.add(param);
            if (failure != null) {
                throw new KDBizException(failure);
            }
            return new CommonDtxResponse();
        }
    }
}
