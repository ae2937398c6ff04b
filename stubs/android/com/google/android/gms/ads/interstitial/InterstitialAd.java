/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves.
 * Only the members the app calls; no ad is ever loaded: every load reports "no fill".
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        InterstitialAdLoadCallback.noFill(callback);
    }

    public abstract void show(Activity activity);
}
