// Stands in for the Kingdee Cosmic platform: the primary-key field of an entity (long, or text for a few platform entities).
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public PKFieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
