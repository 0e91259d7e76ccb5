// Stands in for the Kingdee Cosmic platform: a forward-only result set of a query.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final RowMeta rowMeta;
    private final Iterator<DynamicObject> rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rowMeta = new RowMeta(rows.getDynamicObjectType().getProperties().stream()
            .map(DynamicProperty::getName).toArray(String[]::new));
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * close does nothing in this stub; the platform's DataSet frees the query's resources on
     * close.
     */
    @Override
    public void close() {
    }
}
