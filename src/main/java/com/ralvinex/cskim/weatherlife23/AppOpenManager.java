/*
 * Shows a full-screen app-open ad when the whole app returns to the foreground, limited by a
 * counter kept in the "apppref" preferences. The constructor registers for both activity and
 * process lifecycle events: the activity callbacks track which activity to show the ad on, and the
 * process start calls showAdIfAvailable. That method shows a loaded ad when none is showing and
 * the counter allows it; otherwise it asks loadAd to fetch one. A dismissed ad is cleared and a
 * new one is loaded.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;
    private Activity currentActivity;
    private final App app;
    private String adUnitId;
    /**
     * Static, so the flag covers the whole process; it is set when an ad appears and cleared when
     * the ad is dismissed.
     */
    private static boolean isShowingAd = false;

    public AppOpenManager(App app, String adUnitId) {
        this.app = app;
        this.adUnitId = adUnitId;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Counts skipped chances under "adNoS". With show true, it passes on every third call:
     * starting at 0, calls return false (0 to 1), false (1 to 2), then true (2 back to 0). With
     * show false, it returns false and writes the counter back unchanged.
     */
    private boolean checkAdFrequency(boolean show){
        SharedPreferences prefs = app.getSharedPreferences("apppref", Context.MODE_PRIVATE);
        int adNo = prefs.getInt("adNoS",0);

        boolean result = false;
        if(show){
            if(adNo > 1){
                adNo = 0;
                result = true;
            }else{
                adNo++;
            }
        }

        prefs.edit().putInt("adNoS",adNo).apply();

        return result;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        // Show the ad (if available) when the app moves to foreground.
        showAdIfAvailable();
    }

    /**
     * On success the new ad replaces appOpenAd; a failure leaves the field as it was.
     */
    public void loadAd() {
        if (canShowAd(false)) {
            return;
        }
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        };
        AdRequest request = buildAdRequest();
        AppOpenAd.load(
                this.app, adUnitId, request,
                1, loadCallback);
    }

    public void showAdIfAvailable() {

        // isShowingAd is checked first, so the frequency counter does not advance while an ad is
        // on screen.
        if (!isShowingAd && canShowAd(true)) {

            FullScreenContentCallback fullScreenCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so canShowAd() returns false.
                            appOpenAd = null;
                            // Clearing the flag and loading a new ad prepare for the next return
                            // to the foreground.
                            isShowingAd = false;
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {}

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            isShowingAd = true;
                        }
                    };
            // The ad is shown on the activity most recently started or resumed.
            appOpenAd.setFullScreenContentCallback(fullScreenCallback);
            appOpenAd.show(currentActivity);

        } else {
            loadAd();
        }
    }

    /** Builds an ad request. */
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Check if ad exists and can be shown. */
    public boolean canShowAd(boolean show) {
        // Short-circuits, so without a loaded ad the counter is neither read nor changed.
        return appOpenAd != null && checkAdFrequency(show);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Starts and resumes both update currentActivity, keeping it on the visible activity.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Any destroyed activity clears the field until the next start or resume sets it again.
        currentActivity = null;
    }
}
