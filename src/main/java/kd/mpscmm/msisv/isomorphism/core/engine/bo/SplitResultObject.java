/*
 * Collects IntegrationObject instances into two separate ordered lists, relation objects and
 * target objects, which callers fill through the add methods and read back through the getters.
 */
package kd.mpscmm.msisv.isomorphism.core.engine.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 对象转换拆单后的对象
 */

public class SplitResultObject {
    private List<IntegrationObject> relationObjectList = new ArrayList<>(2);
    private List<IntegrationObject> targetObjectList = new ArrayList<>(2);

    /**
     * Returns the field itself rather than a copy, so changes a caller makes to the list show up
     * in this object.
     */
    public List<IntegrationObject> getRelationObjectList() {
        return relationObjectList;
    }

    public List<IntegrationObject> getTargetObjectList() {
        return targetObjectList;
    }

    /**
     * Appends in call order; duplicates and nulls are kept, since ArrayList accepts both.
     */
    public void addRelationObject(IntegrationObject relationObject) {
        if (relationObjectList == null) {
            relationObjectList = new ArrayList<>();
        }
        relationObjectList.add(relationObject);
    }

    public void addTargetObject(IntegrationObject targetObject) {
        if (targetObjectList == null) {
            targetObjectList = new ArrayList<>();
        }
        targetObjectList.add(targetObject);
    }

}
