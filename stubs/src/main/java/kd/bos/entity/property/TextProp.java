// Stands in for the Kingdee Cosmic platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public TextProp(String name) {
        super(name, String.class);
    }
}
