/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no open registry serves.
 * Only the members the app calls; no ad is ever loaded: every load reports "no fill".
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
