package suppression;

/**
 * A class that defines how to attach a suppressed exception to another one.
 *
 */
abstract class SuppressionStrategy {

    /**
     * Unused by the code shown.
     */
    private static final Throwable EMPTY_THROWABLES[] = new Throwable[0];

    /**
     * Links suppressed to t; each subclass decides where the link is kept.
     */
    public abstract void addSuppressed(Throwable t, Throwable suppressed);

}
