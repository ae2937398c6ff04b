/*
 * Maps each Throwable, by identity, to a list of its suppressed exceptions. The map is keyed by
 * weak references so a Throwable can still be collected, and each lookup first purges entries
 * whose referents were cleared.
 */
package suppression;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache that manages of mapping of Throwables to their suppressed exceptions.
 *
 */
final class SuppressionCache {

    private final ConcurrentHashMap<IdentityWeakReference, List<Throwable>> suppressedMap;

    private final ReferenceQueue<Throwable> rq;

    SuppressionCache() {
        suppressedMap = new ConcurrentHashMap<IdentityWeakReference, List<Throwable>>(16, 0.75f,10);

        rq = new ReferenceQueue<Throwable>();
    }

    public final List<Throwable> getSuppressedList(Throwable t, boolean createIfNeeded) {
        // Cleared keys come back through rq; removing them works because the key's hash stays
        // fixed after clearing.
        Reference<? extends Throwable> r = rq.poll();
        while(r != null) {
            suppressedMap.remove(r);
            r = rq.poll();
        }

        // This probe key has no queue because it is only used for the lookup.
        IdentityWeakReference key = new IdentityWeakReference(t, null);
        List<Throwable> v = suppressedMap.get(key);
        if (v != null) {
            return v;
        }

        Vector<Throwable> vector = new Vector<Throwable>(2);
        // Only the stored key is registered with rq, and putIfAbsent returns the list another
        // thread inserted first.
        key = new IdentityWeakReference(t, rq);
        List<Throwable> res = suppressedMap.putIfAbsent(key, vector);
        if (res == null) {
            res = vector;
        }
        return res;
    }

}
