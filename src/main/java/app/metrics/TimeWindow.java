/*
 * Start and end times in milliseconds as a final-field value, numbered by ProtoField tags 1 and 2.
 * It is created through TimeWindowBuilder, and StorageMetrics uses it to hold its window.
 */
package app.metrics;

import androidx.annotation.NonNull;

import encoders.ProtoField;

/** Represents a time window. */
public final class TimeWindow {
    /**
     * Default instance: both bounds are 0.
     */
    private static final TimeWindow defaultInstance = new TimeWindowBuilder().build();

  private final long startMs;

    private final long endMs;

    TimeWindow(long startMs, long endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @NonNull
    public static TimeWindowBuilder newBuilder() {
        return new TimeWindowBuilder();
    }

    @ProtoField(tag = 1)
    public long getStartMs() {
        return startMs;
    }

    @ProtoField(tag = 2)
    public long getEndMs() {
        return endMs;
    }

    /**
     * Builder for {@link app.metrics.TimeWindow}.
     *
     */
    public static final class TimeWindowBuilder {
        private long startMs = 0L;
        private long endMs = 0L;

        TimeWindowBuilder() {}

        /** @return {@link app.metrics.TimeWindow} */
        @NonNull
        public TimeWindow build() {
            // Passes both values through as set. Nothing checks that start comes before end, and
            // either may stay 0.
            return new TimeWindow(startMs, endMs);
        }

        @NonNull
        public TimeWindowBuilder setStartMs(long value) {
            startMs = value;
            return this;
        }

        @NonNull
        public TimeWindowBuilder setEndMs(long value) {
            endMs = value;
            return this;
        }
    }
}
