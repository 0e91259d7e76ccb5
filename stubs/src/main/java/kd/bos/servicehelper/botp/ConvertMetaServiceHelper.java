// Stands in for the Kingdee Cosmic platform: BOTP table ids of entity headers and entries.
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.botp.runtime.TableDefine;

public class ConvertMetaServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(1000L);
    private static final Map<String, TableDefine> BY_KEY = new ConcurrentHashMap<>();
    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();

    /** 单据头（entityKey 为单据标识）或分录的表定义，首次取用时分配表 id */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return BY_KEY.computeIfAbsent(entityNumber + "." + entityKey, key -> {
            TableDefine define = new TableDefine(NEXT_ID.incrementAndGet(), entityNumber, entityKey);
            BY_ID.put(define.getTableId(), define);
            return define;
        });
    }

    /** 表 id 对应的表定义，未知时为 null */
    public static TableDefine loadTableDefine(Long tableId) {
        return BY_ID.get(tableId);
    }
}
