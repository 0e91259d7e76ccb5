// Stands in for the Kingdee Cosmic platform: a combo field.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public ComboProp(String name) {
        super(name, String.class);
    }
}
