package suppression;

import java.util.Objects;

/**
 * A SuppressionStrategy that checks and throws an exception if self suppression
 * is attempted, otherwise manages a Throwable to exception mapping using a
 * SuppressionCache.
 *
 */
final class CachingSuppressionStrategy extends SuppressionStrategy {

    private final SuppressionCache cache;

    CachingSuppressionStrategy() {
        cache = new SuppressionCache();
    }

    @Override
    public final void addSuppressed(Throwable t, Throwable suppressed) {

        // Checked before null, so passing null for both reports self suppression.
        if (suppressed == t) {
            throw new IllegalArgumentException(
                    "Self suppression is not allowed.", suppressed);
        }
        Objects.requireNonNull(suppressed, "The suppressed exception cannot be null.");

        // The lists are Vectors, so concurrent adds for one Throwable are synchronized.
        cache.getSuppressedList(t, true).add(suppressed);
    }

}
