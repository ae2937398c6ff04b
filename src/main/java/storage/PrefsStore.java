/*
 * A thin wrapper that turns a key into a cancellation of WorkManager unique work. Each getInstance
 * call makes a new wrapper, which holds no state besides the context.
 */
package storage;

import android.content.Context;

import androidx.work.WorkManager;

/**
 * Keeps the widgets' scheduled refresh data, stored under the unique work name of each widget's
 * periodic update ("weatherlife23" + widget id).
 */
public class PrefsStore {

    private final Context context;

    private PrefsStore(Context context) {
        // The application context is kept, so the wrapper never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static PrefsStore getInstance(Context context) {
        return new PrefsStore(context);
    }

    /**
     * Drops what is kept under the key: the periodic work scheduled under that name is cancelled.
     */
    public void remove(String key) {
        WorkManager.getInstance(context).cancelUniqueWork(key);
    }
}
