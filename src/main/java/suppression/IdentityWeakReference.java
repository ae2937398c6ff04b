package suppression;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * A weak reference to a Throwable. Referents can be compared with
 * identity semantic of Object.equals and has a constant hash code even if the
 * referent is gone.
 *
 */
final class IdentityWeakReference extends WeakReference<Throwable> {

    private final int identityHash;

    public IdentityWeakReference(Throwable t, ReferenceQueue<Throwable> rq) {
        super(t, rq);

        Objects.requireNonNull(t, "The referent cannot be null");

        // Hash is taken now so it stays the same after the referent is cleared, keeping cleared
        // keys removable.
        identityHash = System.identityHashCode(t);
    }

    @Override
    public final boolean equals(Object other) {

        if (other != null && other.getClass() == IdentityWeakReference.class) {
            // Lets a cleared reference polled from the queue still match its own map entry.
            if (this == other) {
                return true;
            }
            IdentityWeakReference iref = (IdentityWeakReference) other;
            if (identityHash != iref.identityHash) {
                return false;
            }

            return get() == iref.get();
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return identityHash;
    }
}
