// Stands in for the Kingdee Cosmic platform: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
