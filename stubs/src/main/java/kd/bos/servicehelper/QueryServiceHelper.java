// Stands in for the Kingdee Cosmic platform: flat queries over the in-memory store (one row per entry row selected).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return MemoryStore.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return MemoryStore.query(entityName, selectFields, filters, orderBys, top);
    }

    /**
     * The algoKey argument is ignored here, whereas the platform passes it to its algo engine to
     * label the query.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(MemoryStore.query(entityName, selectFields, filters, orderBys, -1));
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        return MemoryStore.ids(MemoryStore.query(entityName, "id", filters, orderBys, limit));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.query(entityName, "id", filters, null, 1).isEmpty();
    }
}
