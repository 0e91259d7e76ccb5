// Stands in for the Kingdee Cosmic platform: a KDTX response holding named values.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;
import java.util.Map;

public class CommonDtxResponse implements DtxResponse {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * The value under the key as text, null when there is none.
     */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values.keySet();
    }
}
