/*
 * Value object holding a single TimeWindow under ProtoField tag 1. Outside this package it is
 * created through StorageMetricsBuilder, because the constructor is package-private.
 */
package app.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import encoders.ProtoField;

public final class StorageMetrics {

    private static final StorageMetrics defaultInstance = new StorageMetricsBuilder().build();

    @NonNull
    private final TimeWindow timeWindow;

    StorageMetrics(@NonNull TimeWindow timeWindow) {
        this.timeWindow = timeWindow;
    }

    @NonNull
    public static StorageMetricsBuilder newBuilder() {
        return new StorageMetricsBuilder();
    }

    @ProtoField(tag = 1)
    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    /**
     * Builder for {@link StorageMetrics}.
     *
     */
    public static final class StorageMetricsBuilder {
        @Nullable
        private TimeWindow timeWindow = null;

        StorageMetricsBuilder() {}

        /** @return {@link StorageMetrics} */
        @NonNull
        public StorageMetrics build() {
            // The builder's window starts null and is passed on unchecked. An unset builder, like
            // the one behind defaultInstance, therefore yields null from getTimeWindow.
            return new StorageMetrics(timeWindow);
        }

        @NonNull
        public StorageMetricsBuilder setTimeWindow(@Nullable TimeWindow value) {
            timeWindow = value;
            return this;
        }
    }
}
