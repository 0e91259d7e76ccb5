// Stands in for the Kingdee Cosmic platform: a material field (base data of a material object).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    public MaterielProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
