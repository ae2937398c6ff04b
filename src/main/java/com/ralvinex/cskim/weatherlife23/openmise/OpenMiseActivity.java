/*
 * Shows an hourly and a daily air-quality forecast for the location saved under
 * WidgetHelper.curDongDataKey, and loads a native ad and an interstitial ad. onCreate reads the
 * dust-scale preference and the spacing, then starts an AqiFetchTask whose callback, showForecast,
 * builds the hourly strip and then the daily columns. While building the hourly strip, the code
 * records each day boundary in three parallel lists. The scroll listener reads those lists to keep
 * the current weekday in the sticky dayRefView. Closing by button or Back shows the interstitial
 * if one has loaded, then finishes.
 */
package com.ralvinex.cskim.weatherlife23.openmise;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ralvinex.cskim.weatherlife23.R;
import com.ralvinex.cskim.weatherlife23.WidgetHelper;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

import app.airquality.AirQualityForecast;
import app.airquality.AirQualityRecord;
import app.airquality.DailySummary;
import app.airquality.AqiFetchTask;

public class OpenMiseActivity extends AppCompatActivity {
    /**
     * Ten dp converted to pixels in onCreate; it is passed to every chart view and reserves
     * margins in calculateColumnWidth.
     */
    float spacing;

    private InterstitialAd interstitialAd;
    private TextView dayRefView;
    /**
     * Pixel width of one hour cell, set by showHourlyForecast; day-boundary offsets are multiples
     * of it.
     */
    int hourSlotWidth;
    /**
     * The three lists are parallel, with one entry per day boundary: the strip's x offset, the
     * weekday text, and the inline label view at that boundary. Entry 0 is always the first
     * record.
     */
    private ArrayList<Integer> hourOffsets = new ArrayList<>();
    private ArrayList<String> hourLabels = new ArrayList<>();
    ArrayList<TextView> hourTextViews = new ArrayList<>();
    /**
     * Read from the "korDustRef" preference, defaulting to true, and passed to every chart view as
     * its scale choice.
     */
    boolean useKorDust;

    /**
     * Asset views are registered on the NativeAdView before setNativeAd, so the SDK binds clicks
     * and impressions to them. A missing icon collapses its view with GONE, and the headline text
     * is set only if that view exists.
     */
    private void populateNativeAd(NativeAdView adView, NativeAd nativeAd) {
        NativeAd.Image icon = nativeAd.getIcon();
        ImageView adIconImg = adView.findViewById(R.id.ad_icon_iv);
        if (icon != null) {
            adIconImg.setVisibility(View.VISIBLE);
            adIconImg.setImageDrawable(icon.getDrawable());
            adView.setIconView(adIconImg);
        } else {
            adIconImg.setVisibility(View.GONE);
        }
        TextView headLineTv = adView.findViewById(R.id.ad_headline);
        if (headLineTv != null) {
            String headline = nativeAd.getHeadline();
            headLineTv.setText(headline);
        }
        adView.setHeadlineView(headLineTv);
        TextView connectTv = adView.findViewById(R.id.ad_connect);
        connectTv.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(connectTv);
        // Set the media view.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        adView.setNativeAd(nativeAd);
    }
    /**
     * On success the ad is kept for closeActivity; on failure the field is reset to null, so
     * closeActivity skips showing it.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.full_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }
    /**
     * The loaded ad is rendered into the native_container view found here; that view must exist in
     * activity_open_mise.
     */
    private void loadNativeAd() {
        final NativeAdView adView = findViewById(R.id.native_container);
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(this, getString(R.string.native_ad_unit_id));
        AdLoader adLoader = adLoaderBuilder
                .forNativeAd(nativeAd -> onNativeAdLoaded(adView, nativeAd))
                .build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }
    /**
     * Keeps the sticky day label in step with the scroll position. With boundaries at offsets 0
     * and 1050 and a slot width of 210, x=900 falls within 80% of a slot before 1050, because 900
     * > 882, so the label is cleared as the next day's inline label arrives. At x=800 the label
     * shows day 0 and that day's inline view is hidden. Relies on hourOffsets holding at least one
     * entry.
     */
    private void onHourScrollChanged(View view, int horizontalOrigin, int verticalOrigin, int oldHorizontalOrigin, int oldVerticalOrigin) {
        if (horizontalOrigin < hourOffsets.get(hourOffsets.size()-1)) {
            // Each boundary passed before the matching one is made visible again, undoing an
            // earlier INVISIBLE from scrolling back.
            for (int i=1; i<hourOffsets.size(); i++) {
                hourTextViews.get(i).setVisibility(View.VISIBLE);
                if (horizontalOrigin < hourOffsets.get(i) && horizontalOrigin > hourOffsets.get(i) - hourSlotWidth * 0.8f) {
                    dayRefView.setText("");
                    break;
                }
                else if (horizontalOrigin < hourOffsets.get(i)) {
                    dayRefView.setText(hourLabels.get(i-1));
                    hourTextViews.get(i-1).setVisibility(View.INVISIBLE);
                    break;
                }
            }
        }
        else {
            // Past the last boundary, the final day's inline label is hidden and its text moves to
            // the sticky view.
            hourTextViews.get(hourTextViews.size()-1).setVisibility(View.INVISIBLE);
            dayRefView.setText(hourLabels.get(hourLabels.size()-1));
        }

    }
    /**
     * Adds one inflated cell per record to open_hour_layout. The lower label always shows the
     * hour. The upper label shows the weekday only at midnight records, while record 0's weekday
     * goes to dayRefView. The pm10, pm25 and o3 series are handed to three line charts, with type
     * indexes 0, 1 and 2 and the same cell width, so the points line up with the cells.
     */
    private void showHourlyForecast(AirQualityForecast airQualityForecast) {
        LinearLayout linearLayout = findViewById(R.id.open_hour_layout);
        linearLayout.removeAllViews();

        SimpleDateFormat simpleDateFormatWeek = new SimpleDateFormat("E", Locale.getDefault());
        SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("HH시", Locale.getDefault());
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        ArrayList<Float> pm10Values = new ArrayList<>();
        ArrayList<Float> pm25Values = new ArrayList<>();
        ArrayList<Float> o3Values = new ArrayList<>();

        // 시간 셀마다 고정된 pixel 폭 사용
        float singleHourLayoutWidth = dpToPx(70);

        // Rounded once so the boundary offsets and the charts' cell width agree to the pixel.
        hourSlotWidth = Math.round(singleHourLayoutWidth);

        for (int i = 0; i < airQualityForecast.records.size(); i++) {
            AirQualityRecord airQualityRecord = airQualityForecast.records.get(i);

            LinearLayout addedHourLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.hour_layout, null);
            TextView hourTv = addedHourLayout.findViewById(R.id.hour0);
            String hour = simpleDateFormatHour.format(airQualityRecord.time);
            // Only record 0 and records whose hour formats as "00시" start a new day and get a
            // boundary entry; all other records leave the upper label empty.
            if ((i != 0) && (!"00시".equals(hour))) {
                hourTv.setText("");
            } else {
                if (i == 0) {
                    dayRefView.setText(simpleDateFormatWeek.format(airQualityRecord.time));
                    hourTv.setText("");
                }
                else {
                    hourTv.setText(simpleDateFormatWeek.format(airQualityRecord.time)); // 00시, Sat
                }
                // Offset of the cell's left edge; at a cell width of 210, a midnight at record 5
                // gives 1050.
                hourOffsets.add(hourSlotWidth * i);
                hourLabels.add(simpleDateFormatWeek.format(airQualityRecord.time));
                hourTextViews.add(hourTv);
            }
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            TextView hourTv1 = addedHourLayout.findViewById(R.id.hour1);

            hourTv1.setText(hour);
            linearLayout.addView(addedHourLayout);

            pm10Values.add(airQualityRecord.pm10);
            pm25Values.add(airQualityRecord.pm25);
            o3Values.add(airQualityRecord.o3);
        }

        DrawMiseLineView miseLineViewPm10 = findViewById(R.id.draw_hour_pm10);
        miseLineViewPm10.setData(this, pm10Values, spacing, singleHourLayoutWidth, 0, useKorDust);

        DrawMiseLineView miseLineViewPm25 = findViewById(R.id.draw_hour_pm25);
        miseLineViewPm25.setData(this, pm25Values, spacing, singleHourLayoutWidth, 1, useKorDust);

        DrawMiseLineView miseLineViewO3 = findViewById(R.id.draw_hour_o3);
        ImageView singleDash = findViewById(R.id.hour_dash);

        miseLineViewO3.setData(this, o3Values, spacing, singleHourLayoutWidth, 2, useKorDust);

        HorizontalScrollView horizontalScrollView = findViewById(R.id.hourly_scroll);
        // The strip is reset to the start, matching the sticky label set from record 0.
        horizontalScrollView.scrollTo(0,0);
        horizontalScrollView.setOnScrollChangeListener((view, x, y, oldX, oldY) -> onHourScrollChanged(view, x, y, oldX, oldY));
    }
    /**
     * Capped at five columns. For example, a width of 1080 and a spacing of 30 give (1080 − 150) /
     * 5 = 186. A count of 0 divides by zero and falls to the catch, returning 0, which callers
     * treat as "leave the width alone".
     */
    private int calculateColumnWidth(int columnCount) {
        try {
            if (columnCount > 5) columnCount = 5;
            int siteWidth = Math.round(getResources().getDisplayMetrics().widthPixels - 5 * spacing);
            return siteWidth / columnCount;
        } catch (Exception e) {
            // 에러 발생 시 기본값 반환
            return 0;
        }
    }
    /**
     * All days' maxima and minima are reduced to one overall max and min per pollutant. Each day's
     * chart gets that shared range with its own max and min, so bars are comparable across
     * columns. With no summaries, the extremes stay 0 and no columns are added.
     */
    private void showWeeklyForecast(AirQualityForecast airQualityForecast) {
        LinearLayout linearLayout = findViewById(R.id.mise_forecast_container_open);
        linearLayout.removeAllViews();

        ArrayList<Float> dailyMaxPm10 = new ArrayList<>();
        ArrayList<Float> dailyMaxPm25 = new ArrayList<>();
        ArrayList<Float> dailyMaxO3 = new ArrayList<>();
        ArrayList<Float> dailyMinPm10 = new ArrayList<>();
        ArrayList<Float> dailyMinPm25 = new ArrayList<>();
        ArrayList<Float> dailyMinO3 = new ArrayList<>();
        float maxPm10 = 0, minPm10 = 0, maxPm25 = 0, minPm25 = 0, maxO3 = 0, minO3 = 0;
        for (DailySummary summary : airQualityForecast.summaries) {
            dailyMaxPm10.add(summary.pm10Max);
            dailyMaxPm25.add(summary.pm25Max);
            dailyMaxO3.add(summary.o3Max);
            dailyMinPm10.add(summary.pm10Min);
            dailyMinPm25.add(summary.pm25Min);
            dailyMinO3.add(summary.o3Min);
        }
        // Each list is checked before Collections.max or Collections.min, since both throw on an
        // empty collection.
        if (!dailyMaxPm10.isEmpty())
            maxPm10 = Collections.max(dailyMaxPm10);
        if (!dailyMaxPm25.isEmpty())
            maxPm25 = Collections.max(dailyMaxPm25);
        if (!dailyMaxO3.isEmpty())
            maxO3 = Collections.max(dailyMaxO3);
        if (!dailyMinPm10.isEmpty())
            minPm10 = Collections.min(dailyMinPm10);
        if (!dailyMinPm25.isEmpty())
            minPm25 = Collections.min(dailyMinPm25);
        if (!dailyMinO3.isEmpty())
            minO3 = Collections.min(dailyMinO3);

        int columnWidth = calculateColumnWidth(airQualityForecast.summaries.size());
        for (DailySummary summary : airQualityForecast.summaries) {
            LinearLayout addedForecastLayout = (LinearLayout) getLayoutInflater().inflate
                    (R.layout.mise_forecast, null);
            LinearLayout layoutInner = addedForecastLayout.findViewById(R.id.mise_forecast_inner);
            if (columnWidth > 0)
                setLayoutWidth(layoutInner, columnWidth);
            TextView dateTv = addedForecastLayout.findViewById(R.id.forca_day0);
            dateTv.setText(summary.weekday);
            TextView dateTv1 = addedForecastLayout.findViewById(R.id.forca_day1);
            dateTv1.setText(summary.dateText);
            DrawMaxMinMise miseMaxMinViewPm10 = addedForecastLayout.findViewById(R.id.pm10_forecast);
            miseMaxMinViewPm10.setData(this, maxPm10, minPm10, summary.pm10Max, summary.pm10Min,
                    spacing, 0, useKorDust);

            DrawMaxMinMise miseMaxMinViewPm25 = addedForecastLayout.findViewById(R.id.pm25_forecast);
            miseMaxMinViewPm25.setData(this, maxPm25, minPm25, summary.pm25Max, summary.pm25Min,
                    spacing, 1, useKorDust);

            DrawMaxMinMise miseMaxMinViewo3 = addedForecastLayout.findViewById(R.id.o3_forecast);
            // Only PM10 and PM2.5 are shown per day; the O3 chart and its divider are hidden with
            // GONE.
            miseMaxMinViewo3.setVisibility(View.GONE);
            View weekDash = addedForecastLayout.findViewById(R.id.week_dash);
            weekDash.setVisibility(View.GONE);
            linearLayout.addView(addedForecastLayout);
        }
    }
    /**
     * Mutates the params the inflated layout already has; it is called only after the view is
     * inflated from a layout that supplies params.
     */
    private void setLayoutWidth(LinearLayout linearLayout, int columnWidth) {
        if (columnWidth > 0) {
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            layoutParams.width = columnWidth;
            linearLayout.setLayoutParams(layoutParams);
        }
    }
    /**
     * Callback for AqiFetchTask. The hourly strip goes first because it sets dayRefView and
     * hourSlotWidth.
     */
    private void showForecast(AirQualityForecast airQualityForecast) {
        showHourlyForecast(airQualityForecast);
        showWeeklyForecast(airQualityForecast);
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; 70 dp at a density of 2.625
     * gives 184. If reading the metrics fails, the dp value is returned unscaled.
     */
    public float dpToPx(int dp) {
        // Get the screen's density scale
        float px = dp;
        try {
            final float scale = getResources().getDisplayMetrics().density;
            // Convert the dps to pixels, based on density scale
            px = (int) (dp * scale + 0.5f);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("kimi", "dp to px 에러!!");
        }
        return px;
    }
    /**
     * finish runs whether or not the interstitial was shown.
     */
    public void closeActivity() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_mise);

        loadNativeAd();
        loadInterstitialAd();

        // "korDustRef" defaults to true when it has never been stored.
        SharedPreferences pref =  getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        useKorDust = pref.getBoolean("korDustRef", true);

        Resources resources = getResources();
        int statusBarHeight = 0;
        // The top margin view is sized to the system status bar height, if the platform exposes
        // that dimension.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
            TextView topMarginView = findViewById(R.id.top_margin);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topMarginView.getLayoutParams();
            params.height = statusBarHeight;
            topMarginView.setLayoutParams(params);
        }
        // dayRefView and spacing are assigned before the fetch starts, since showForecast reads
        // both.
        dayRefView = findViewById(R.id.day_ref);
        spacing = dpToPx(10);
        LocationInfo locationInfo = (LocationInfo) ObjectFileStore.getInstance().loadObject(this, WidgetHelper.curDongDataKey);
        TextView dongNameTv = findViewById(R.id.dong_name);
        // Without a saved location, no forecast is fetched and the screen keeps its layout
        // defaults.
        if (locationInfo != null) {
            dongNameTv.setText(locationInfo.dongName);

            new AqiFetchTask(this, this::showForecast, locationInfo).execute(null);
        }

        findViewById(R.id.close_activity).setOnClickListener(view -> {
            closeActivity();
        });

    }

    private void onNativeAdLoaded(NativeAdView adView, NativeAd nativeAd) {
        populateNativeAd(adView, nativeAd);
    }

    /**
     * Back goes through closeActivity too, so it shows the interstitial the same way as the close
     * button.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

}
