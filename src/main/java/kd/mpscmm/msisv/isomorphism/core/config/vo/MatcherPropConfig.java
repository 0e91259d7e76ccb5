/*
 * Pairs a source field with a relation field, along with their property classes. It converts a
 * source value into the relation field's type so the value can be used as a query condition. The
 * source name also serves as the grouping key.
 */
package kd.mpscmm.msisv.isomorphism.core.config.vo;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.beanutils.ConvertUtils;

/**
 *  根据分录的属性提取映射过来查询条件配置
 */
public class MatcherPropConfig implements Serializable {
    /**
     * src单据查询属性，同时作为分组的key
     */
    private String sourcePropName;

    /**
     * src实体属性类型
     */
    private Class<?> sourcePropType;

    /**
     * rel分录字段, 作为关联关系查询的字段
     */
    private String relationPropName;

    /**
     * rel实体属性类型
     */
    private Class<?> relationPropType;

    public String getSourcePropName() {
        return sourcePropName;
    }

    /**
     * Returns the same value as getSourcePropName.
     */
    public String getGroupKey() {
        return sourcePropName;
    }

    public void setSourcePropName(String sourcePropName) {
        this.sourcePropName = sourcePropName;
    }

    public String getRelationPropName() {
        return relationPropName;
    }

    public void setRelationPropName(String relationPropName) {
        this.relationPropName = relationPropName;
    }

    public Class<?> getSourcePropType() {
        return sourcePropType;
    }

    public MatcherPropConfig setSourcePropType(Class<?> sourcePropType) {
        this.sourcePropType = sourcePropType;
        return this;
    }

    public Class<?> getRelationPropType() {
        return relationPropType;
    }

    public MatcherPropConfig setRelationPropType(Class<?> relationPropType) {
        this.relationPropType = relationPropType;
        return this;
    }

    /**
     * Null input returns null. A DynamicObject is first reduced to its primary key value. If
     * relationPropType is DynamicObject or a supertype of it, the value is converted to Long; for
     * example, a referenced object with key 1001 becomes 1001L. Otherwise commons-beanutils
     * converts it to relationPropType. relationPropType must be set, or a non-null value throws
     * NullPointerException.
     */
    public Object convert(Object value) {
        // 关联关系查询条件value为null时视为不存在
        if (Objects.isNull(value)) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject dynamicObject = (DynamicObject) value;
            value = dynamicObject.getPkValue();
        }
        if (relationPropType.isAssignableFrom(DynamicObject.class)) {
            return ConvertUtils.convert(value, Long.class);
        }
        return ConvertUtils.convert(value, relationPropType);
    }
}
