// Stands in for the Kingdee Cosmic platform: a KDTX parameter holding named values.
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values for a KDTX service; subclasses add fields of their own.
 */
public class CommonParam implements Param {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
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
