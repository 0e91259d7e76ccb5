// Stands in for the Kingdee Cosmic platform: an amount field, with its currency field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    private static final long serialVersionUID = 1L;

    private String controlPropName;

    public AmountProp(String name) {
        super(name);
    }

    /** 币别字段 */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
