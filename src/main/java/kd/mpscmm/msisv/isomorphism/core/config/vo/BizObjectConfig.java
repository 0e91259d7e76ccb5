/*
 * Describes a business object as a bill number plus its working level, an entry key or null for
 * the header. expand regroups integration objects of any level to this level: it takes each
 * distinct bill once, in first-seen order, and rebuilds integration objects from those bills at
 * the configured entry.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msisv.isomorphism.core.engine.bo.IntegrationObject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 业务对象配置：单据标识 + 处理层级（分录标识）
 */
public class BizObjectConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单据标识
     */
    private String billNumber;

    /**
     * 分录标识，单据头层级时为空
     */
    private String entryNumber;

    public BizObjectConfig(String billNumber, String entryNumber) {
        this.billNumber = billNumber;
        this.entryNumber = entryNumber;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    /**
     * 按当前配置的层级展开集成对象：
     * 取集成对象所属的单据（去重，保持顺序），按配置的分录重新构造集成对象
     *
     * @param integrationObjects 集成对象（任意层级）
     * @return 当前配置层级的集成对象
     */
    public List<IntegrationObject> expand(List<IntegrationObject> integrationObjects) {
        // A null or empty input gives a new empty list.
        if (CollectionUtils.isEmpty(integrationObjects)) {
            return new ArrayList<>(0);
        }
        // 同一单据只展开一次
        Map<Object, DynamicObject> billMap = new LinkedHashMap<>(integrationObjects.size());
        for (IntegrationObject integrationObject : integrationObjects) {
            // Bills are keyed by primary key, and putIfAbsent keeps the first object seen, e.g.
            // three entry objects of bill 1 and one of bill 2 give [bill1, bill2].
            billMap.putIfAbsent(integrationObject.getBillPkValue(), integrationObject.getBillObject());
        }
        // With a null entryNumber, objects are rebuilt at header level from the same bills.
        return IntegrationObject.create(new ArrayList<>(billMap.values()), entryNumber);
    }
}
