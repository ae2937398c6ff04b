/*
 * Runs at process start and keeps the application context in a static field. It starts the Mobile
 * Ads SDK with a completion callback that does nothing and sets ad audio to a tenth of full
 * volume. It also creates the AppOpenManager, which registers itself for lifecycle events.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

public class App extends Application {
    private static Context appContext;
    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, status -> onInitialized(status));
        MobileAds.setAppVolume(0.1f);

        // Create an ad opening manager to show your ads.
        appOpenManager = new AppOpenManager(this, getString(R.string.front_ad_unit_id));
    }

    private static void onInitialized(InitializationStatus status) {
    }
}
