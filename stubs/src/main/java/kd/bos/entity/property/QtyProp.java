// Stands in for the Kingdee Cosmic platform: a quantity field, with its unit field and material field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {

    private static final long serialVersionUID = 1L;

    private String controlPropName;
    private String relatedMaterielKey;

    public QtyProp(String name) {
        super(name);
    }

    /** 计量单位字段 */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    /** 关联物料字段 */
    public String getRelatedMaterielKey() {
        return relatedMaterielKey;
    }

    public void setRelatedMaterielKey(String relatedMaterielKey) {
        this.relatedMaterielKey = relatedMaterielKey;
    }
}
