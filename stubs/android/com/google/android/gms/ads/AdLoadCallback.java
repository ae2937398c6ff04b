/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves.
 * Only the members the app calls; no ad is ever loaded: every load reports "no fill".
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** Every load of the stand-in ends here, on the main thread, as the real SDK reports. */
    protected static void reportNoFill(final AdLoadCallback<?> callback) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new LoadAdError());
            }
        });
    }
}
