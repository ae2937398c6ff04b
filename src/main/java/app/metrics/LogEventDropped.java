/*
 * Records how many log events were dropped and why, as a final-field value built through
 * LogEventDroppedBuilder. The count carries ProtoField tag 1 and the reason tag 3. The reason's
 * number comes from DropReason.getNumber.
 */
package app.metrics;

import androidx.annotation.NonNull;

import encoders.NumberedEnum;
import encoders.ProtoField;

/**
 * Number of events dropped for a given reason.
 */
public final class LogEventDropped {
    /**
     * All-default instance: zero events dropped, with REASON_UNKNOWN.
     */
    private static final LogEventDropped defaultInstance = new LogEventDroppedBuilder().build();

  private final long eventsDropped;

    @NonNull
    private final DropReason reason;

    LogEventDropped(long eventsDropped, @NonNull DropReason reason) {
        this.eventsDropped = eventsDropped;
        this.reason = reason;
    }

    @NonNull
    public static LogEventDroppedBuilder newBuilder() {
        return new LogEventDroppedBuilder();
    }

    @ProtoField(tag = 1)
    public long getEventsDropped() {
        return eventsDropped;
    }

    @ProtoField(tag = 3)
    public DropReason getReason() {
        return reason;
    }

    /**
     * Each constant carries a fixed number from 0 to 6 that getNumber returns, so reordering the
     * constants leaves those numbers unchanged; for example, CACHE_FULL is always 2.
     */
    public enum DropReason implements NumberedEnum {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        private final int code;

        DropReason(int code) {
            this.code = code;
        }

        /** @return The value of the enum. */
        @Override
        public int getNumber() {
            return code;
        }
    }

    /**
     * Builder for {@link app.metrics.LogEventDropped}.
     *
     */
    public static final class LogEventDroppedBuilder {
        /**
         * Left unset, build yields a count of 0 and REASON_UNKNOWN.
         */
        private long eventsDropped = 0L;

        @NonNull
        private DropReason reason = DropReason.REASON_UNKNOWN;

        LogEventDroppedBuilder() {}

        /** @return {@link app.metrics.LogEventDropped} */
        @NonNull
        public LogEventDropped build() {
            return new LogEventDropped(eventsDropped, reason);
        }

        @NonNull
        public LogEventDroppedBuilder setEventsDropped(long value) {
            // Any long is accepted, including negative values.
            eventsDropped = value;
            return this;
        }

        @NonNull
        public LogEventDroppedBuilder setReason(@NonNull DropReason value) {
            reason = value;
            return this;
        }
    }
}
