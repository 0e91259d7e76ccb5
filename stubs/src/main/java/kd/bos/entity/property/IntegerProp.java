// Stands in for the Kingdee Cosmic platform: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public IntegerProp(String name) {
        super(name, Integer.class);
    }
}
