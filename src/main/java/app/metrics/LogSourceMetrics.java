/*
 * Pairs a log source name (tag 1) with the list of LogEventDropped counts recorded for it (tag 2).
 * Instances are final-field values made by LogSourceMetricsBuilder, which defaults to an empty
 * name and an empty list.
 */
package app.metrics;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import encoders.ProtoField;

/** Represents a log source and data related to that log source. */
public final class LogSourceMetrics {
    private static final LogSourceMetrics defaultInstance = new LogSourceMetricsBuilder().build();

    @NonNull
    private final String logSource;

    @NonNull
    private final List<LogEventDropped> logEvents;

    LogSourceMetrics(@NonNull String logSource, @NonNull List<LogEventDropped> logEvents) {
        this.logSource = logSource;
        this.logEvents = logEvents;
    }

    @NonNull
    public static LogSourceMetricsBuilder newBuilder() {
        return new LogSourceMetricsBuilder();
    }

    @ProtoField(tag = 2)
    public List<LogEventDropped> getLogEvents() {
        return logEvents;
    }

    @ProtoField(tag = 1)
    public String getLogSource() {
        return logSource;
    }

    /**
     * Builder for {@link app.metrics.LogSourceMetrics}.
     *
     */
    public static final class LogSourceMetricsBuilder {
        @NonNull
        private String logSource = "";

        @NonNull
        private List<LogEventDropped> logEvents = new ArrayList<>();

        LogSourceMetricsBuilder() {}

        /** @return {@link app.metrics.LogSourceMetrics} */
        @NonNull
        public LogSourceMetrics build() {
            // Wraps the builder's current list in an unmodifiable view, not a copy. Later changes
            // to that list, including a list passed to setLogEvents, show through in the built
            // object.
            return new LogSourceMetrics(logSource, Collections.unmodifiableList(logEvents));
        }

        @NonNull
        public LogSourceMetricsBuilder setLogEvents(@NonNull List<LogEventDropped> value) {
            // Replaces the list reference rather than copying its entries, so the caller's list
            // becomes the one build wraps.
            logEvents = value;
            return this;
        }

        @NonNull
        public LogSourceMetricsBuilder setLogSource(@NonNull String value) {
            logSource = value;
            return this;
        }
    }
}
