package suppression;

/**
 * A SuppressionStrategy that delegates to Throwable.addSuppressed.
 *
 */
final class PlatformSuppressionStrategy extends SuppressionStrategy {

    @Override
    public final void addSuppressed(Throwable t, Throwable suppressed) {
        // Throwable.addSuppressed itself rejects self suppression and null.
        t.addSuppressed(suppressed);
    }

}
