/*
 * Start and end milliseconds of a metrics window as a final-field value, which ClientMetrics
 * carries under its tag 1. It is built through WindowMetricsBuilder, with start as tag 1 and end
 * as tag 2.
 */
package app.metrics;

import androidx.annotation.NonNull;

import encoders.ProtoField;

/** Metrics for a window of time. */
public final class WindowMetrics {
    /**
     * Default instance: start and end are both 0.
     */
    private static final WindowMetrics defaultInstance = new WindowMetricsBuilder().build();

  private final long startMs;

    private final long endMs;

    WindowMetrics(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @NonNull
    public static WindowMetricsBuilder newBuilder() {
        return new WindowMetricsBuilder();
    }

    /**
     * The getters are listed end first, but the ProtoField tags, not this order, number the
     * fields.
     */
    @ProtoField(tag = 2)
    public long getEndMs() {
        return endMs;
    }

    @ProtoField(tag = 1)
    public long getStartMs() {
        return startMs;
    }

    /**
     * Builder for {@link app.metrics.WindowMetrics}.
     *
     */
    public static final class WindowMetricsBuilder {
        private long startMs = 0L;
        private long endMs = 0L;

        WindowMetricsBuilder() {}

        /** @return {@link app.metrics.WindowMetrics} */
        @NonNull
        public WindowMetrics build() {
            // Values pass through unchecked, so an end before start is kept as given.
            return new WindowMetrics(startMs, endMs);
        }

        @NonNull
        public WindowMetricsBuilder setEndMs(long value) {
            endMs = value;
            return this;
        }

        @NonNull
        public WindowMetricsBuilder setStartMs(long value) {
            startMs = value;
            return this;
        }
    }
}
