/*
 * Draws the national weather screen entirely from NationalWeatherTask's static results. The screen
 * has a header (announce time, warnings, wave lines), a strip of tabs, and one row per region for
 * the selected tab. onCreateView first draws whatever the last run left, then starts a new task.
 * That task's onDataReady calls redraw the same view: once after the current page and again when
 * all tabs are in. Each redraw clears and rebuilds the tabs and rows, so it can run any number of
 * times. The selected tab is static, so it survives new fragment instances.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.weather.LocationInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 전국날씨: shows what NationalWeatherTask leaves in its static fields (announce time, each tab's
 * regions with sky and temperature, warnings, wave heights). The view is held statically, like
 * WeatherPictureFragment's, so a fresh instance can redraw it through onNationalDataUpdated.
 */
public class NationalWeatherFragment extends Fragment implements WeatherCallback {
    /**
     * Weak, so a destroyed view can be collected; a cleared reference makes onNationalDataUpdated
     * return without drawing.
     */
    private static WeakReference<View> rootRef;
    /** 0 is the current weather (NationalWeatherTask.currentInfo), i > 0 the i-th daily tab. */
    static int currentTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_national_weather, container, false);
        rootRef = new WeakReference<>(rootView);
        // Shows the last results at once, then fetches again.
        onNationalDataUpdated();
        // The application context outlives this fragment, so the task can still show its error
        // toast after the screen is gone.
        new NationalWeatherTask(this, requireContext().getApplicationContext()).execute();
        return rootView;
    }

    public void onNationalDataUpdated() {
        View rootView = rootRef == null ? null : rootRef.get();
        NationalWeatherTask.WeatherInfo now = NationalWeatherTask.currentInfo;
        // Nothing is drawn before the first current-weather result exists or after the view is
        // gone.
        if (rootView == null || now == null) return;
        Context context = rootView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        ((TextView) rootView.findViewById(R.id.national_announce)).setText(now.announceTime);
        ((TextView) rootView.findViewById(R.id.national_warning)).setText(TextUtils.join("\n", now.warnings));
        // Copied so that adding the heights does not grow the task's own waveInfo list.
        ArrayList<String> waves = new ArrayList<>(now.waveInfo);
        waves.addAll(now.waveHeights);
        ((TextView) rootView.findViewById(R.id.national_wave)).setText(TextUtils.join("\n", waves));

        // results = [currentInfo, tab 1, tab 2, ...]; the tab names are kept in results[1].regionNames.
        ArrayList<NationalWeatherTask.WeatherInfo> results = NationalWeatherTask.results;
        // Example: results holding currentInfo and three region tabs gives tabCount 4; a null or
        // empty list still gives the single current tab.
        int tabCount = results == null ? 1 : Math.max(1, results.size());
        // Tab i takes regionNames[i]; index 0 of that list is a blank placeholder, which is why
        // tab 0 gets its own label.
        ArrayList<String> names = tabCount > 1 ? results.get(1).regionNames : new ArrayList<>();
        // A saved tab index beyond the new tab count falls back to the current-weather tab.
        if (currentTab >= tabCount) currentTab = 0;
        LinearLayout tabs = rootView.findViewById(R.id.national_tabs);
        tabs.removeAllViews();
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) inflater.inflate(R.layout.national_tab, tabs, false);
            tab.setText(i == 0 ? "현재" : (i < names.size() ? names.get(i) : ""));
            tab.setSelected(i == currentTab);
            // Copied to a final local so each click listener keeps its own index.
            final int index = i;
            // A click only changes the static index and redraws from the stored results; nothing
            // is fetched again.
            tab.setOnClickListener(v -> {
                currentTab = index;
                onNationalDataUpdated();
            });
            tabs.addView(tab);
        }

        // When currentTab is above 0, tabCount above 1 guarantees results is non-null and holds
        // that index.
        NationalWeatherTask.WeatherInfo info = currentTab == 0 ? now : results.get(currentTab);
        WeatherHelper helper = WeatherHelper.loadInstance(context);
        LinearLayout rows = rootView.findViewById(R.id.national_rows);
        rows.removeAllViews();
        // Rows follow dayLabels; if the sky or temperature list is shorter, those cells are left
        // empty instead of throwing.
        for (int i = 0; i < info.dayLabels.size(); i++) {
            View row = inflater.inflate(R.layout.national_row, rows, false);
            String sky = i < info.skyStates.size() ? info.skyStates.get(i) : "";
            // The sky text, which is the alt text of the page's weather image, picks the icon pair
            // for the row.
            WeatherHelper.IconSet icons = helper.getIconSetFor(context, sky, false);
            ((TextView) row.findViewById(R.id.national_region)).setText(info.dayLabels.get(i));
            ((ImageView) row.findViewById(R.id.national_icon0)).setImageResource(icons.iconIds[0]);
            ((ImageView) row.findViewById(R.id.national_icon1)).setImageResource(icons.iconIds[1]);
            ((TextView) row.findViewById(R.id.national_sky)).setText(sky);
            ((TextView) row.findViewById(R.id.national_temp)).setText(i < info.temperatures.size() ? info.temperatures.get(i) : "");
            rows.addView(row);
        }
    }

    /**
     * The task calls this both from its progress update and on completion, so a successful run
     * draws the screen twice.
     */
    @Override
    public void onDataReady() {
        onNationalDataUpdated();
    }

    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather result, WeatherFetchTask.ForecastData forecastResult) {
    }

    @Override
    public void onLocationChanged(int location, LocationInfo info) {
    }
}
