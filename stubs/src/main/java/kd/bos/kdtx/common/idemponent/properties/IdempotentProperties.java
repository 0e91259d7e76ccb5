// Stands in for the Kingdee Cosmic platform: the idempotent key of a call and how it is kept.
package kd.bos.kdtx.common.idemponent.properties;

import java.io.Serializable;

import kd.bos.db.DBRoute;

/**
 * The idempotent key of a call, how long its response is kept (ms, 0 or less: for ever), the route it is kept on
 * (keys are told apart per route), the storage strategy (the stand-in keeps all in memory) and how a concurrent call
 * with the same key is answered. Callers make the key unique across services (e.g. with the class name).
 */
public class IdempotentProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private String idempotentKey;
    private long alivedTime;
    private DBRoute dbRoute;
    private StorageStrategyEnum storageStrategy = StorageStrategyEnum.DB;
    private ConcurrentPolicyEnum concurrentPolicy = ConcurrentPolicyEnum.QUICK_RETURN;

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public long getAlivedTime() {
        return alivedTime;
    }

    public void setAlivedTime(long alivedTime) {
        this.alivedTime = alivedTime;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void setStorageStrategy(StorageStrategyEnum storageStrategy) {
        this.storageStrategy = storageStrategy;
    }

    public ConcurrentPolicyEnum getConcurrentPolicy() {
        return concurrentPolicy;
    }

    public void setConcurrentPolicy(ConcurrentPolicyEnum concurrentPolicy) {
        this.concurrentPolicy = concurrentPolicy;
    }
}
