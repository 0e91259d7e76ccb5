// Stands in for the Kingdee Cosmic platform: a multi-language text field, held as OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public MuliLangTextProp(String name) {
        super(name, OrmLocaleValue.class);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value instanceof LocaleString) {
            localeValue.putAll((LocaleString) value);
        } else {
            localeValue.setLocaleValue(value.toString());
        }
        return localeValue;
    }
}
