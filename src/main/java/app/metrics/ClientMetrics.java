/*
 * Final-field bundle of window metrics, per-log-source metrics, storage metrics and an app
 * namespace. It is assembled with ClientMetricsBuilder and turned into bytes by
 * MetricsEncoder.encode. The ProtoField tags number the fields 1 to 4, from window through
 * namespace, independent of the getter order.
 */
package app.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import encoders.ProtoField;
import transport.MetricsEncoder;

public final class ClientMetrics {
    /**
     * Built from an untouched builder: null window and storage metrics, an empty list and an empty
     * namespace.
     */
    private static final ClientMetrics defaultInstance = new ClientMetricsBuilder().build();

  @Nullable private final WindowMetrics windowMetrics;

  @NonNull private final List<LogSourceMetrics> logSourceMetrics;

  @Nullable private final StorageMetrics storageMetrics;

  @NonNull private final String appNamespace;

    /**
     * Package-private, so code outside this package gets instances through the builder.
     */
    ClientMetrics(
            @Nullable WindowMetrics windowMetrics,
            @NonNull List<LogSourceMetrics> logSourceMetrics,
            @Nullable StorageMetrics storageMetrics,
            @NonNull String appNamespace) {
        this.windowMetrics = windowMetrics;
        this.logSourceMetrics = logSourceMetrics;
        this.storageMetrics = storageMetrics;
        this.appNamespace = appNamespace;
    }

    @NonNull
    public static ClientMetricsBuilder newBuilder() {
        return new ClientMetricsBuilder();
    }

    @ProtoField(tag = 4)
    public String getAppNamespace() {
        return appNamespace;
    }

    @ProtoField(tag = 3)
    public StorageMetrics getStorageMetrics() {
        return storageMetrics;
    }

    @ProtoField(tag = 2)
    public List<LogSourceMetrics> getLogSourceMetrics() {
        return logSourceMetrics;
    }

    @ProtoField(tag = 1)
    public WindowMetrics getWindowMetrics() {
        return windowMetrics;
    }

    public byte[] toByteArray() {
        return MetricsEncoder.encode(this);
    }

    /**
     * Builder for {@link app.metrics.ClientMetrics}.
     *
     */
    public static final class ClientMetricsBuilder {

    @Nullable
    private WindowMetrics windowMetrics = null;

    @NonNull
    private List<LogSourceMetrics> logSourceMetrics = new ArrayList<>();

    @Nullable
    private StorageMetrics storageMetrics = null;

    @NonNull private String appNamespace = "";

        ClientMetricsBuilder() {}

        @NonNull
        public ClientMetricsBuilder addLogSourceMetrics(LogSourceMetrics value) {
            // Appends as given, so duplicate and null entries are kept.
            logSourceMetrics.add(value);
            return this;
        }

        /** @return {@link app.metrics.ClientMetrics} */
        @NonNull
        public ClientMetrics build() {
            // unmodifiableList is a view over the builder's list, not a copy. Entries added later
            // through this builder therefore still appear in every ClientMetrics it has already
            // built. The window and storage metrics may be null here.
            return new ClientMetrics(
                    windowMetrics, Collections.unmodifiableList(logSourceMetrics), storageMetrics, appNamespace);
        }

        @NonNull
        public ClientMetricsBuilder setAppNamespace(@NonNull String value) {
            appNamespace = value;
            return this;
        }

        @NonNull
        public ClientMetricsBuilder setStorageMetrics(@Nullable StorageMetrics value) {
            storageMetrics = value;
            return this;
        }

        @NonNull
        public ClientMetricsBuilder setWindowMetrics(@Nullable WindowMetrics value) {
            windowMetrics = value;
            return this;
        }
    }
}
