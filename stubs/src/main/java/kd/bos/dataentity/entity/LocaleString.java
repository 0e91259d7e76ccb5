// Stands in for the Kingdee Cosmic platform: a text held per language.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            localeString.putAll(map);
        }
        return localeString;
    }

    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().toString());
        if (value == null) {
            value = get("zh_CN");
        }
        return value == null && !isEmpty() ? values().iterator().next() : value;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
