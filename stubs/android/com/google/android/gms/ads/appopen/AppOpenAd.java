/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves.
 * Only the members the app calls; no ad is ever loaded: every load reports "no fill".
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class AppOpenAd {
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        AppOpenAdLoadCallback.noFill(callback);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
        static void noFill(AppOpenAdLoadCallback callback) {
            reportNoFill(callback);
        }
    }
}
