// Stands in for the Kingdee Cosmic platform: a long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public LongProp(String name) {
        super(name, Long.class);
    }
}
