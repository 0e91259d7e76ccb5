// Stands in for the Kingdee Cosmic platform: a property holding a plain value (text, number, boolean, date).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.beanutils.ConvertUtils;

public class DynamicSimpleProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    @Override
    public Object getDefaultValue() {
        Class<?> type = getPropertyType();
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (type == Long.class) {
            return 0L;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == Boolean.class) {
            return Boolean.FALSE;
        } else if (type == String.class) {
            return "";
        }
        return null;
    }

    @Override
    public Object convert(Object value) {
        Class<?> type = getPropertyType();
        if (value == null || type == Object.class || type == Date.class || type.isInstance(value)) {
            return value;
        }
        if (value instanceof String && ((String) value).isEmpty() && type != String.class) {
            return getDefaultValue();
        }
        return ConvertUtils.convert(value, type);
    }
}
