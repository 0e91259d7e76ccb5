// Stands in for the Kingdee Cosmic platform: where idempotent results are kept.
package kd.bos.kdtx.common.idemponent.properties;

/**
 * Where the responses of an idempotent service are kept; the stand-in keeps them in memory whatever the strategy.
 */
public enum StorageStrategyEnum {
    DB
}
