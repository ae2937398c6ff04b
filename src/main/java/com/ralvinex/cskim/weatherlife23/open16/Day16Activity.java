/*
 * Shows a daily forecast for the saved current location, with one inflated row per day, plus a
 * native ad and an interstitial shown on exit. onCreate loads the stored LocationInfo and starts
 * Open16ForecastTask, whose callback passes a non-empty result to showDailyForecast.
 * showDailyForecast finds the range of the whole list, lets updateRainSnowViews decide whether the
 * rain and snow columns appear, and fills each row through the format helpers. The close button
 * and back both go through finishWithAd, which shows the interstitial only if its load has already
 * delivered an ad.
 */
package com.ralvinex.cskim.weatherlife23.open16;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralvinex.cskim.weatherlife23.DrawWeekTemp;
import com.ralvinex.cskim.weatherlife23.R;
import com.ralvinex.cskim.weatherlife23.WeatherHelper;
import com.ralvinex.cskim.weatherlife23.WidgetHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

import weather.DailyForecast;
import weather.LocationEntry;
import weather.Open16ForecastTask;

public class Day16Activity extends AppCompatActivity {


    /**
     * Ten dp in pixels, set once in onCreate.
     */
    private float mTenDpPx;
    /**
     * Read from preferences in onCreate before the forecast is requested, and used by
     * formatWindSpeed to choose km/h over m/s.
     */
    private boolean mKmPerHour;
    /**
     * Set by updateRainSnowViews and read for every row in showDailyForecast to hide that row's
     * rain or snow amount cell.
     */
    boolean existRain;
    boolean existSnow;


    /**
     * Null until the load callback supplies an ad, and set back to null if the load fails, so
     * finishWithAd can tell whether an ad is ready.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Must run after setContentView because it looks up the ad container in the inflated layout,
     * and the ad is bound only once the loader delivers it.
     */
    private void loadNativeAd() {
        final NativeAdView nativeAdView = findViewById(R.id.native_container);
        new AdLoader.Builder(this, getString(R.string.native_ad_unit_id))
                .forNativeAd(nativeAd -> onNativeAdLoaded(nativeAdView, nativeAd))
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    private void onNativeAdLoaded(NativeAdView nativeAdView, NativeAd nativeAd) {
        populateNativeAd(nativeAdView, nativeAd);
    }

    /**
     * Each asset view is filled and registered with the NativeAdView, so the ad view knows which
     * child is the icon, headline, button and media. The icon view is hidden when the ad has no
     * icon.
     */
    private void populateNativeAd(NativeAdView nativeAdView, NativeAd nativeAd) {

        // icon
        NativeAd.Image icon = nativeAd.getIcon();
        ImageView iconImage = nativeAdView.findViewById(R.id.ad_icon_iv);
        if (icon != null) {
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setImageDrawable(icon.getDrawable());
            nativeAdView.setIconView(iconImage);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        // headline
        TextView headlineView = nativeAdView.findViewById(R.id.ad_headline);
        if (headlineView != null)
            headlineView.setText(nativeAd.getHeadline());
        nativeAdView.setHeadlineView(headlineView);

        // call to action
        TextView ctaBtn = nativeAdView.findViewById(R.id.ad_connect);
        ctaBtn.setText(nativeAd.getCallToAction());
        nativeAdView.setCallToActionView(ctaBtn);

        // media
        MediaView mediaView = nativeAdView.findViewById(R.id.ad_media);
        nativeAdView.setMediaView(mediaView);

        // Comes after every asset view has been registered.
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Scales by display density, so 10 dp at density 3 gives 30 px. If the conversion throws, the
     * dp value itself is returned.
     */
    public float dpToPx(int dp) {
        try {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("kimi", "dp to px 에러!!");
            return dp;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day16);


        loadNativeAd();
        loadInterstitialAd();
        Resources resources = this.getResources();
        int height = 0;

        // Looks up the system status bar height by resource name, and sizes the top_margin spacer
        // to match it so content starts below the bar. When the lookup finds nothing, the id is 0
        // and the spacer keeps its layout height.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);

            TextView top = findViewById(R.id.top_margin);
            // The cast requires top_margin's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) top.getLayoutParams();
            layoutParams2.height = height;
            top.setLayoutParams(layoutParams2);
        }

        mTenDpPx = dpToPx(10);


        // Mode 0 is private. Without a stored value, wind speed is shown in m/s.
        SharedPreferences sp = getSharedPreferences("prefTodaySetting", 0);
        mKmPerHour = sp.getBoolean("isKmPerHour", false);

        ObjectFileStore lobj = ObjectFileStore.getInstance();
        // Null when no location has been stored under this key, and then neither the name nor the
        // forecast is filled in.
        LocationInfo li = (LocationInfo) lobj.loadObject(this, WidgetHelper.curDongDataKey);


        TextView dongName = findViewById(R.id.dong_name);

        if (li != null) {
            dongName.setText(li.dongName);
            final Day16Activity ac = this;
            // The callback routes the result list to onForecastLoaded.
            new Open16ForecastTask(this, dailyForecasts -> ac.onForecastLoaded(dailyForecasts), li).execute(null);

        }
        findViewById(R.id.close_activity).setOnClickListener(this::onCloseClicked);
    }

    /**
     * Each scan stops at the first day with a positive amount. One such day is enough to show the
     * column's header view for the whole list.
     */
    private void updateRainSnowViews(ArrayList<DailyForecast> dfs) {
        for (int i = 0; i < dfs.size(); i++) {
            if (dfs.get(i).rainAmount > 0) {
                existRain = true;
                break;
            }

        }
        for (int i = 0; i < dfs.size(); i++) {
            if (dfs.get(i).snowAmount > 0) {
                existSnow = true;
                break;

            }

        }
        TextView rfbView = findViewById(R.id.rain_fall_daily);
        TextView snbView = findViewById(R.id.snow_btn_daily);
        if (existRain) {
            rfbView.setVisibility(View.VISIBLE);

        } else {
            rfbView.setVisibility(View.GONE);
        }
        if (existSnow) {
            snbView.setVisibility(View.VISIBLE);

        } else {
            snbView.setVisibility(View.GONE);
        }

    }

    /**
     * Old rows are removed first so that a repeated call does not stack new rows under them.
     * Temperatures are rounded before the scale is found, so daily maxima of 21.4 and 23.6 give
     * maxVal 24.
     */
    private void showDailyForecast(ArrayList<DailyForecast> dailyForecasts) {
        LinearLayout dayContainer = findViewById(R.id.day_container);
        dayContainer.removeAllViews();

        // "E" gives the short weekday name in the default locale, and "M/dd" gives dates such as
        // 3/05.
        SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("E", Locale.getDefault());
        SimpleDateFormat dateMonthFormat = new SimpleDateFormat("M/dd", Locale.getDefault());

        int maxVal, minVal;

        ArrayList<Integer> mxarr = new ArrayList<Integer>();
        ArrayList<Integer> mnarr = new ArrayList<Integer>();
        for (DailyForecast df : dailyForecasts) {
            mxarr.add(Math.round(df.maxTemp));
            mnarr.add(Math.round(df.minTemp));
        }
        // Collections.max and min throw on an empty list, and onForecastLoaded calls this method
        // only with a non-empty one.
        maxVal = Collections.max(mxarr);
        minVal = Collections.min(mnarr);
        WeatherHelper weatherHelper = WeatherHelper.loadInstance(this);


        // Must run before the row loop, because the flags it sets decide whether each row shows
        // its amount cells.
        updateRainSnowViews(dailyForecasts);
        for (int i = 0; i < dailyForecasts.size(); i++) {
            DailyForecast df = dailyForecasts.get(i);
            // Inflated without a parent, so the row's root layout attributes are dropped and
            // addView gives it the container's default parameters.
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.day_layout_open, null);

            TextView day0 = layout.findViewById(R.id.day0);
            day0.setText(dayOfWeekFormat.format(df.date));

            TextView day1 = layout.findViewById(R.id.day1);
            day1.setText(dateMonthFormat.format(df.date));


            // The main icon, sub icon and text all come from the pair of day codes.
            LocationEntry wLocation = weatherHelper.getWeatherIcons(this, false, df.weatherCode, df.subCode);
            ((ImageView) layout.findViewById(R.id.cloud0)).setImageResource(wLocation.mainIcon);
            ((ImageView) layout.findViewById(R.id.cloud1)).setImageResource(wLocation.subIcon);

            TextView weatherText = layout.findViewById(R.id.cloud_text);
            weatherText.setText(wLocation.description);


            TextView rainProbable = layout.findViewById(R.id.rain_probable);
            rainProbable.setText(formatRainChance(df.rainChance));

            TextView rainAmount = layout.findViewById(R.id.rain_amount);
            if (existRain)
                rainAmount.setText(
                        formatAmount(df.rainAmount));
            else rainAmount.setVisibility(View.GONE);

            TextView snowAmount = layout.findViewById(R.id.snow_amount);
            if (existSnow)
                snowAmount.setText(
                        formatAmount(df.snowAmount));
            else snowAmount.setVisibility(View.GONE);

            TextView humidity = layout.findViewById(R.id.humid);
            humidity.setText(formatHumidity(df.humidity));

            TextView windDirection = layout.findViewById(R.id.wind_direc);
            windDirection.setText(formatWindDirection(df.windDirection));

            TextView windSpeed = layout.findViewById(R.id.wind_speed);
            windSpeed.setText(formatWindSpeed(df.windSpeed));


            DrawWeekTemp tempBarView = layout.findViewById(R.id.draw_max_min_temp);

            // Every bar gets the same overall maximum and minimum as its scale plus its own
            // rounded values, so the bars line up across rows.
            if (i < mxarr.size())
                tempBarView.setData(this, maxVal, minVal, mxarr.get(i), mnarr.get(i));

            dayContainer.addView(layout);
        }
    }

    private String formatRainChance(int rainChance) {
        return rainChance + "%";
    }

    /**
     * Non-positive amounts show "-". Amounts below 10 keep one decimal, so 3.46 becomes 34.6,
     * rounds to 35 and shows as 3.5. Larger amounts are whole, so 12.6 shows as 13.
     */
    private String formatAmount(float _amount) {
        String res = "";
        if (_amount <= 0)
            res = "-";
        else {
            if (_amount < 10) {
                res = Math.round(_amount * 10) / 10f + "㎜";

            } else
                res = Math.round(_amount) + "㎜";

        }

        return res;
    }

    private String formatHumidity(int humidity) {
        return humidity + "%";
    }

    /**
     * Splits the circle into eight 45-degree sectors centred on 0, 45, 90 and so on. For example,
     * 100 is below 112.5 and lands in the third sector. Values from 337.5 upward get the same
     * label as values below 22.5, so 350 and 10 read alike.
     */
    private String formatWindDirection(int windDirection) {
        String strDir = "";

        float dir = (float) windDirection;
        if (dir < 22.5) {
            strDir = "북";
        } else if (dir < 67.5) {
            strDir = "북동";
        } else if (dir < 112.5) {
            strDir = "동";
        } else if (dir < 157.5) {
            strDir = "남동";
        } else if (dir < 202.5) {
            strDir = "남";
        } else if (dir < 247.5) {
            strDir = "남서";
        } else if (dir < 292.5) {
            strDir = "서";
        } else if (dir < 337.5) {
            strDir = "북서";
        } else {
            strDir = "북";
        }

        return strDir;
    }

    /**
     * The speed is multiplied by 3.6 for km/h, so 5 becomes 18. Without the km/h setting it is
     * rounded as given, so 4.6 shows as 5.
     */
    private String formatWindSpeed(float windSpeed) {
        if (mKmPerHour)
            return Math.round(windSpeed * 3.6f) + "㎞/h";

        return Math.round(windSpeed) + "㎧";
    }

    /**
     * A null or empty result leaves the screen as it is.
     */
    private void onForecastLoaded(ArrayList<DailyForecast> dailyForecasts) {
        if (dailyForecasts != null && dailyForecasts.size() > 0) {
            showDailyForecast(dailyForecasts);

        }
    }

    private void onCloseClicked(View view) {
        finishWithAd();
    }

    @Override
    public void onBackPressed() {

        finishWithAd();
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,
                getString(R.string.full_ad_unit_id),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {

                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }
                });
    }

    /**
     * When no interstitial has loaded, the activity simply finishes.
     */
    public void finishWithAd() {

        if (mInterstitialAd != null)
            mInterstitialAd.show(this);
        finish();
    }

}
