/*
 * Collects integration objects that share one key map of match field to value, and can carry the
 * objects matched for that group. The member list is final and only grows through add;
 * matchObjects is null until setMatchObjects runs and can be replaced later.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @description: 集成对象分组，分组键相同的集成对象为一组
 */
public class IntegrationGroup {

    /**
     * 分组键：匹配字段 -> 字段值
     */
    private final Map<String, Object> groupKey;

    /**
     * 组内集成对象
     */
    private final List<IntegrationObject> groupValues;

    /**
     * 本组匹配到的对象（关联下推时为匹配到的botp源单对象）
     */
    private List<IntegrationObject> matchObjects;

    public IntegrationGroup(Map<String, Object> groupKey, List<IntegrationObject> values) {
        this.groupKey = groupKey;
        // A null list becomes a new empty ArrayList, so add never hits null; a non-null list is
        // kept by reference, so add also grows the caller's list.
        this.groupValues = null == values ? new ArrayList<>() : values;
    }

    public Map<String, Object> getGroupKey() {
        return groupKey;
    }

    public List<IntegrationObject> getGroupValues() {
        return groupValues;
    }

    public void add(IntegrationObject integrationObject) {
        groupValues.add(integrationObject);
    }

    public List<IntegrationObject> getMatchObjects() {
        return matchObjects;
    }

    /**
     * Returns this so a group can be built and given its matches in one expression.
     */
    public IntegrationGroup setMatchObjects(List<IntegrationObject> matchObjects) {
        this.matchObjects = matchObjects;
        return this;
    }
}
