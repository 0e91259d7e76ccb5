/*
 * Gives each demo bill test an empty in-memory store and four saved base records before every
 * test: a unit with precision 2, two materials, and a currency with amount precision 2. These are
 * held in protected fields for subclasses to use.
 */
package kd.mpscmm.msisv.isomorphism;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.mpscmm.msisv.isomorphism.example.DemoData;

/**
 * 演示单据测试的共同准备：清空数据，保存计量单位、物料与币别
 */
public abstract class DemoBillTestBase {

    protected DynamicObject pcs;
    protected DynamicObject bolt;
    protected DynamicObject nut;
    protected DynamicObject cny;

    @Before
    public void saveBaseData() {
        // Clearing first keeps records from earlier tests out of the queries, and out of the
        // single-log assertions that subclasses make.
        MemoryStore.clear();
        pcs = DemoData.saveBaseData("bd_measureunits", "number", "pcs", "precision", 2);
        bolt = DemoData.saveBaseData("bd_material", "number", "M001");
        nut = DemoData.saveBaseData("bd_material", "number", "M002");
        cny = DemoData.saveBaseData("bd_currency", "number", "CNY", "amtprecision", 2);
    }
}
