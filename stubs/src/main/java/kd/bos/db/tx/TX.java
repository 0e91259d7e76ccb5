// Stands in for the Kingdee Cosmic platform: local transactions, tracked per thread (writes are not undone on rollback).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transactions of the stand-in.
 * <p>
 * Every thread keeps a stack of the handles it opened. {@link #required(String)} joins the transaction the thread is in
 * (or starts one when there is none), {@link #requiresNew()} always starts a transaction of its own, and
 * {@link #notSupported()} runs the code inside outside of any transaction until its handle closes. A handle must be
 * closed in the reverse order of opening (try-with-resources does that).
 * <p>
 * A transaction ends when the handle that started it - its outer handle - closes; the handles that joined it with
 * {@code required} end nothing. It ends rolled back when any of its handles called {@link TXHandle#markRollback()},
 * otherwise committed. The store writes at once and nothing is undone on rollback; the end of a transaction matters
 * to the work registered with {@link #afterOuterClose(CloseListener)} (the KDTX sessions run their confirm / execute or
 * cancel there).
 * <p>
 * Stand-in hooks (not platform API): {@link #afterOuterClose(CloseListener)}, {@link #bindResource(String, Object)} /
 * {@link #getResource(String)} (values bound to the current transaction, dropped when it ends) and
 * {@link #markWritten(String)} (the store notes the route it wrote to, read back by {@link #getWrittenRouteKey()}).
 */
public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    /**
     * Joins the current transaction, or starts one when the thread is in none.
     */
    public static TXHandle required(String name) {
        Transaction current = currentTransaction();
        if (current != null) {
            return open(new TXHandle(name, current, false));
        }
        return open(new TXHandle(name, new Transaction(name), true));
    }

    /**
     * Starts a transaction of its own; the current one, if any, is suspended until the handle closes.
     */
    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    /**
     * Starts a transaction of its own; the current one, if any, is suspended until the handle closes.
     */
    public static TXHandle requiresNew(String name) {
        return open(new TXHandle(name, new Transaction(name), true));
    }

    /**
     * Runs outside of any transaction until the handle closes.
     */
    public static TXHandle notSupported() {
        return open(new TXHandle("notSupported", null, false));
    }

    /**
     * Whether the thread is inside a transaction now.
     */
    public static boolean inTX() {
        return currentTransaction() != null;
    }

    /**
     * The route key written first in the current transaction, null outside of a transaction or before the first
     * write noted with {@link #markWritten(String)}.
     */
    public static String getWrittenRouteKey() {
        Transaction current = currentTransaction();
        if (current == null || current.writtenRoutes.isEmpty()) {
            return null;
        }
        return current.writtenRoutes.iterator().next();
    }

    // ------------------------------------------------------------------ stand-in hooks

    /**
     * Work to run when the current transaction ends.
     */
    @FunctionalInterface
    public interface CloseListener {
        /**
         * @param committed true when the transaction ended committed, false when it was marked for rollback
         */
        void closed(boolean committed);
    }

    /**
     * Stand-in hook: runs the listener when the outer handle of the current transaction closes (after the handle
     * has left the thread's stack, in registration order). Returns false, registering nothing, when the thread is not
     * in a transaction: the caller decides then.
     */
    public static boolean afterOuterClose(CloseListener listener) {
        Transaction current = currentTransaction();
        if (current == null) {
            return false;
        }
        current.listeners.add(listener);
        return true;
    }

    /**
     * Stand-in hook: binds a value to the current transaction until it ends. Returns false when the thread is not in a
     * transaction.
     */
    public static boolean bindResource(String key, Object value) {
        Transaction current = currentTransaction();
        if (current == null) {
            return false;
        }
        current.resources.put(key, value);
        return true;
    }

    /**
     * Stand-in hook: the value bound to the current transaction under the key, null outside of a transaction.
     */
    public static Object getResource(String key) {
        Transaction current = currentTransaction();
        return current == null ? null : current.resources.get(key);
    }

    /**
     * Stand-in hook: the store notes that the current transaction wrote to the route (nothing happens outside of a
     * transaction).
     */
    public static void markWritten(String routeKey) {
        Transaction current = currentTransaction();
        if (current != null && routeKey != null) {
            current.writtenRoutes.add(routeKey);
        }
    }

    // ------------------------------------------------------------------ internals

    private static Transaction currentTransaction() {
        TXHandle top = HANDLES.get().peek();
        return top == null ? null : top.transaction;
    }

    private static TXHandle open(TXHandle handle) {
        HANDLES.get().push(handle);
        return handle;
    }

    /**
     * Called by {@link TXHandle#close()}.
     */
    static void close(TXHandle handle) {
        Deque<TXHandle> handles = HANDLES.get();
        if (handles.peek() != handle) {
            throw new IllegalStateException("transaction handle '" + handle.name
                    + "' closed out of order; open handles: " + handles);
        }
        handles.pop();
        if (handles.isEmpty()) {
            HANDLES.remove();
        }
        if (handle.owner) {
            handle.transaction.end();
        }
    }

    /**
     * One transaction: its rollback mark, the work to run at its end, bound values and written routes.
     */
    static final class Transaction {

        final String name;
        boolean rollbackOnly;
        final List<CloseListener> listeners = new ArrayList<>();
        final Map<String, Object> resources = new HashMap<>();
        final Set<String> writtenRoutes = new LinkedHashSet<>();

        Transaction(String name) {
            this.name = name;
        }

        /**
         * Ends the transaction: drops the bound values, runs the listeners in registration order and rethrows the
         * first failure once all of them have run.
         */
        void end() {
            boolean committed = !rollbackOnly;
            resources.clear();
            RuntimeException failure = null;
            for (CloseListener listener : new ArrayList<>(listeners)) {
                try {
                    listener.closed(committed);
                } catch (RuntimeException e) {
                    if (failure == null) {
                        failure = e;
                    } else {
                        failure.addSuppressed(e);
                    }
                }
            }
            listeners.clear();
            if (failure != null) {
                throw failure;
            }
        }
    }
}
