// Stands in for the Kingdee Cosmic platform: the handle of a transaction scope opened with TX.
package kd.bos.db.tx;

/**
 * A scope opened by {@link TX}; closing it leaves the scope, and closing the handle that started a transaction ends
 * that transaction (see {@link TX}).
 */
public class TXHandle implements AutoCloseable {

    final String name;
    /** the transaction of the scope, null for a notSupported scope */
    final TX.Transaction transaction;
    /** whether this handle started the transaction */
    final boolean owner;
    private boolean closed;

    TXHandle(String name, TX.Transaction transaction, boolean owner) {
        this.name = name;
        this.transaction = transaction;
        this.owner = owner;
    }

    /**
     * Marks the transaction of this scope for rollback (also when the handle only joined it).
     */
    public void markRollback() {
        if (transaction != null) {
            transaction.rollbackOnly = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.close(this);
    }

    @Override
    public String toString() {
        return name + (transaction == null ? "(no tx)" : owner ? "(new tx)" : "(joined " + transaction.name + ")");
    }
}
