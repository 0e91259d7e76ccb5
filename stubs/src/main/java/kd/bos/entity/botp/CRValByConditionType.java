// Stands in for the Kingdee Cosmic platform: how an item of a value-by-condition applies (when its condition holds, or otherwise).
package kd.bos.entity.botp;

public enum CRValByConditionType {
    /** 满足条件时 */
    ByCondition,
    /** 否则 */
    Else
}
