/*
 * Shows today's weather for one selected location. It covers current conditions, a three-day
 * hourly strip, the weekly forecast, dust readings and their forecast, the UV index and sun and
 * moon times, and it also lets the user toggle display settings. onCreateView stores the root view
 * in the static viewCache, picks selectedIndex and reads stored settings in setupViews. It then
 * either redraws from the static caches or starts WeatherFetchTask, plus the dust and UV tasks
 * when nothing usable is held. Results come back through onWeatherDataLoaded, onDustValuesLoaded,
 * onDataReceived, onDataReady and the Observer update, and each merges into static fields
 * (cachedWeather, cachedForecast, dustValues, dustDetail, uvIndex) that a later view can redraw
 * from. Most drawing methods look up views through viewCache.get("view"), so onCreateView must
 * have run first.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralvinex.cskim.weatherlife23.open16.Day16Activity;
import com.ralvinex.cskim.weatherlife23.openmise.OpenMiseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import app.weather.AddressPickerListener;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import app.weather.StateListener;
import app.weather.UvIndexTask;

/**
 * Passes itself as the callback to every task it starts and registers with WeatherHelper as an
 * Observer. Results land in static fields that outlive a single instance, while instance fields
 * keep view references and the date chosen in the sun and moon popup.
 */
public class TodayWeatherFragment extends WeatherFragment
        implements Observer, WeatherCallback, ForecastCallback, ResponseListener {

    // ── 필드 ──────────────────────────────────────────────────────────
    static Set<StateListener> settingsListeners = new HashSet<>();         // settings 변경 이벤트 리스너
    /**
     * Holds two keys: "view", the root layout put in by onCreateView, and "popupLayout", the dust
     * popup inflated lazily by updateDustPopup or onDataReceived and then reused. Because the map
     * is static, a new onCreateView replaces "view" for every later lookup.
     */
    static HashMap<String, View> viewCache = new HashMap<>(); // 뷰 캐시

    /**
     * Copied from sunMoonResult in loadSunMoonData and handed to semiCircle as the needle
     * position; the animation converts it with percentToAngle before sweeping.
     */
    static float sunPercent;
    /**
     * Set together with moonAges from the same sunMoonResult and passed to semiCircle.setForecast
     * whenever the gauge is redrawn.
     */
    static float moonAngle;
    static int[] moonAges;
    /**
     * Replaced by a new PopupWindow on each onTempClick; nothing in this class dismisses the
     * previous one.
     */
    static PopupWindow sunrisePopup;
    /**
     * Assigned in setupViews from "prefTodaySetting". onContentClick writes to it, so setupViews
     * has to have run before any content click.
     */
    static SharedPreferences todayPrefs;
    /**
     * Injected through setWidgetUpdater and called without a null check by the refresh listener,
     * onResume and updateRainState.
     */
    private static AddressPickerListener widgetUpdater;
    /**
     * Index into MainActivity.dongList chosen by resolveSelectedDong. Every manual-location path
     * (refresh, day navigation, rain fallback, web views) reads the list at this index.
     */
    private static int selectedIndex;
    /**
     * −1 means the index is not known yet. onCreateView starts a UvIndexTask while it is negative,
     * and onDataReady copies UvIndexTask.uvIndex into it.
     */
    private static int uvIndex = -1;
    /**
     * Dust values as strings. The code treats a size above five as complete: indices 0 to 5 are
     * values, and buildDustList may append a seventh date entry. onWeatherDataLoaded writes
     * indices 0 to 2 from airIndex2, airIndex1 and airIndex3, which are airIndex2 first and
     * airIndex1 second.
     */
    private static ArrayList<String> dustValues;
    /**
     * Last forecast accepted by onDataReceived, meaning more than three hourly entries.
     * refreshDustDisplay, toggleOverseas, onContentClick, loadDustValues and update replay it
     * without a new fetch.
     */
    private static DustForecastTask.DustResult dustDetail;
    /**
     * Once true, loadDustValues and update() stop building a dust list from dustRecords while
     * dustValues is empty. It is set by onDustValuesLoaded and reloadForLocation.
     */
    private static boolean hasSavedDust;
    /**
     * File name under which ObjectFileStore keeps the dust list. replaceDefaultDust and update
     * write it, and restoreCachedWeather reads it back.
     */
    private static String dustSavedFile = "dustSaved.obj";
    /**
     * Today's sun and moon data from fetchByCoordinates. fillSunMoonTimes reads indices 0 and 1 of
     * its time lists and updateDayInfo reads indices 2 and 3.
     */
    static DataProvider.SunMoonInfo sunMoonResult;

    /**
     * Gauge view found in setupViews. The animation thread writes its pointAngle directly and asks
     * redrawHandler to invalidate it.
     */
    SemiCircleView semiCircle;
    Context appContext;
    LocationInfo currentLocation;
    RelativeLayout progressLayout;
    /**
     * Set only in onWeatherDataLoaded, and only when the result has more than six hourly entries.
     * onResume compares its observedAt with the clock to decide whether to fetch again.
     */
    public static WeatherFetchTask.CurrentWeather cachedWeather;
    /**
     * Set in onWeatherDataLoaded from a forecast with at least one date. It is redrawn by
     * onContentClick, reloadAfterImageChange and onCreateView, and lent to weekData in
     * onDataReceived.
     */
    private static WeatherFetchTask.ForecastData cachedForecast;
    /**
     * Province name resolved by resolveSelectedDong. toShortRegionName turns it into the column
     * key used to read dust rows in buildDustList and getCurrentDustValue.
     */
    private static String currentSidoName;
    /**
     * touchStartY and touchStartPending belong to ScrollTouchListener. A start point is recorded
     * only while pending and at scroll top, and an ACTION_UP rearms it.
     */
    float touchStartY;
    Boolean touchStartPending = Boolean.TRUE;
    int selectedYear;
    int selectedMonth;       // 0-indexed (Calendar.MONTH)
    /**
     * The prev and next buttons change selectedDay without bounds and rely on the lenient default
     * Calendar to roll it into a neighbouring month.
     */
    int selectedDay;
    /**
     * Filled in setupDayNavigation from the region's coordinate strings, or from fixed fallback
     * values when parsing fails. The day buttons and the date picker read them.
     */
    double latitude;
    double longitude;
    /**
     * Data for the date picked in the popup, recomputed by the day buttons and the date picker.
     * updateDayInfo shows it when isRealTime is false.
     */
    DataProvider.SunMoonInfo sunMoonToday = new DataProvider.SunMoonInfo();
    /**
     * Only the most recent spinner is tracked. showProgress hides the previous one before adding
     * another, and the weather callbacks hide whichever one this refers to.
     */
    private ProgressBar loadingSpinner = null;  // 로딩 인디케이터

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. The
     * animation thread sends what 0 here so that invalidate runs on that thread, not on its own.
     */
    Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                semiCircle.invalidate();
            }
        }
    };
    private AdView adView;

    // ── 반원 바늘 애니메이션 (0도→목표 각도 서서히 이동) ────
    private void startSemiCircleAnimation() {
        // The sweep runs on its own thread and sleeps 10 ms per step, so a 90 degree target takes
        // about 90 steps, or roughly 0.9 s, before the needle settles.
        Thread animThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Resets the needle so every sweep starts from angle 0, even when the previous
                // sweep had already reached the same target.
                semiCircle.pointAngle = 0;
                float targetAngle = semiCircle.percentToAngle(sunPercent);
                semiCircle.setForecast(moonAngle, moonAges);
                // sunPercent is a percent, not the view's angle, and a zero
                // percent skips the sweep. A nonzero percent whose converted angle is 0 or below
                // never enters the loop and leaves the needle at 0.
                if (sunPercent != 0) {
                    // Advances one degree per pass while the needle is below the target. A target
                    // whose angle is not above 0 never enters the loop.
                    while (redrawHandler != null && targetAngle > semiCircle.pointAngle) {
                        float gap = targetAngle - semiCircle.pointAngle;
                        try {
                            // Lands on a fractional target without overshooting. For a target of
                            // 97.4, after 97 whole steps pointAngle is 97.0 and the gap is 0.4, so
                            // base is 97 and pointAngle becomes 97.4 − 97 + 97.0 = 97.4, which
                            // ends the loop.
                            if (gap < 1) {
                                // 소수점 조정: 목표각에 정확히 안착
                                int base = (int) targetAngle;
                                semiCircle.pointAngle = targetAngle - base + semiCircle.pointAngle;
                            } else {
                                semiCircle.pointAngle += 1;
                            }
                            Message msg = Message.obtain();
                            msg.what = 0;
                            redrawHandler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(10); // 10ms 간격으로 부드럽게
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // 목표 각도가 0이면 애니메이션 없이 바로 설정
                    semiCircle.setPointAngle(sunPercent);
                    // postInvalidate is used because this branch still runs on the animation
                    // thread, not the one bound to redrawHandler.
                    semiCircle.postInvalidate();
                }

            }
        });
        animThread.setDaemon(true); // 백그라운드 스레드: 앱 종료 시 자동 소멸
        animThread.start();
    }

    /**
     * Flips isBigFont, persists it under "isLargeFont" and redraws the dust views. Listeners then
     * receive both the new font flag and the current legend state.
     */
    @Override
    void onFontSettingClick(ImageView icon) {
        isBigFont = !isBigFont;
        prefs.edit().putBoolean("isLargeFont", isBigFont).apply();
        refreshDustDisplay();
        // 등록된 리스너에 폰트 변경 알림
        for (StateListener listener : settingsListeners) {
            listener.onStateChanged(isBigFont, legendState);
        }
    }

    @Override
    void onLegendClick(TextView label) {
        // legendState cycles 0 → 1 → 2 → 0, and any value other than 0 or 1 goes back to 0. The
        // new value is persisted under "setLegend" so the next start shows it.
        if (legendState == 0) {
            legendState++;
            label.setText("범례 2");
        } else if (legendState == 1) {
            legendState++;
            label.setText("범례 3");
        } else {
            legendState = 0;
            label.setText("범례 1");
        }
        // 설정값 저장 (앱 종료 후에도 유지)
        prefs.edit().putInt("setLegend", legendState).apply();
        refreshDustDisplay();
        // 등록된 리스너에 범례 변경 알림
        for (StateListener listener : settingsListeners) {
            listener.onStateChanged(isBigFont, legendState);
        }

    }

    @Override
    void onRefSettingClick(TextView refLabel) {
        // Toggles between the two dust reference scales and persists the choice under
        // "korDustRef". Listeners hear only the reference flag through onEnabledChanged, not the
        // font or legend state.
        krValue = !krValue;
        if (krValue) {
            refLabel.setText("한국기준");
        } else {
            refLabel.setText("WHO기준");
        }
        prefs.edit().putBoolean("korDustRef", krValue).apply();
        refreshDustDisplay();
        // 등록된 리스너에 기준 변경 알림
        for (StateListener listener : settingsListeners) {
            listener.onEnabledChanged(krValue);
        }
    }

    /**
     * Runs after a content button has changed one of the display fields. The weekly button redraws
     * only the weekly section; any other id redraws current weather, replays the large-screen dust
     * forecast and applies hourlyScrollable. The five display settings are then written to
     * todayPrefs either way.
     */
    @Override
    public void onContentClick(View clickedView) {
        View rootView = viewCache.get("view");
        TextView chgWindy = rootView.findViewById(R.id.change_windy);
        // tempMode 2 hides the source toggle, matching bindWindyToggle, so the toggle's visibility
        // stays in step after the chart mode changes.
        if (tempMode == 2) {
            chgWindy.setVisibility(View.GONE); // 숨김
        } else {
            chgWindy.setVisibility(View.VISIBLE); // 보임
        }

        if (clickedView.getId() == R.id.weekDAyBtn) {
            updateWeeklyView(viewCache.get("view"), cachedForecast);
        } else {
            if (cachedWeather != null) {
                updateCurrentWeather(viewCache.get("view"), cachedWeather);
            }
            if (MainActivity.isLargeScreen && dustDetail != null) {
                onDataReceived(dustDetail);
            }
            // CustomScrollView를 찾아서 setEnableScrolling 메서드 호출
            CustomScrollView scrollView = viewCache.get("view").findViewById(R.id.scrollView);
            scrollView.setEnableScrolling(hourlyScrollable);
            // Returns the horizontal hourly strip to its start so the redrawn content is seen from
            // the first column.
            scrollView.scrollTo(0, 0);
        }
        // 전역변수로 정의되어진 설정값들을 preferences로 저장
        todayPrefs.edit().putBoolean("scrollState", hourlyScrollable)
                .putInt("chartDrawStateInt", tempMode)
                .putBoolean("humidityState", rainDetailVisible)
                .putBoolean("weekScrollState", weeklyScrollable).putBoolean("isKmPerHour", windKmhMode).apply();
    }

    /**
     * Builds a fresh sunrise popup on every tap, anchored below the tapped view. updateDayInfo
     * runs with isRealTime true before setupDayNavigation, so the popup opens on today's data and
     * setupDayNavigation resets the selected date to today.
     */
    @Override
    void onTempClick(View view) {
        if (getActivity() != null) {
            View popView = getActivity().getLayoutInflater().inflate(R.layout.popup_window_sunrise, null);
            // −1 and −2 are the MATCH_PARENT and WRAP_CONTENT layout constants, and the true
            // argument makes the popup focusable. The width is then overridden to 235 dp.
            sunrisePopup = new PopupWindow(popView, -1, -2, true);
            sunrisePopup.setWidth(dpToPx(235));
            // A background drawable with an alpha of 00 keeps the popup's own window fully
            // transparent behind its layout.
            sunrisePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00212121")));
            updateDayInfo(popView, true);
            setupDayNavigation(popView);
            sunrisePopup.showAsDropDown(view);
        }
    }

    /**
     * Starts a CityWeatherTask only when CityWeatherTask.displayItems is still empty. Without an
     * attached activity it skips inflating the image-setting popup.
     */
    public void loadPopupSettings(Context context) {

        if (CityWeatherTask.displayItems.isEmpty()) {
            new CityWeatherTask(context).execute();
        }
        if (getActivity() != null) {
            View popView = getActivity().getLayoutInflater().inflate(R.layout.popup_weather_image_setting, null);
            setupImagePopup(viewCache.get("view"), popView);
        }
    }


    /**
     * Copies a single entry from result, and only when result has more than five entries. An index
     * already present is replaced and a missing one is appended at the end: with dustValues of
     * size 3 and index 3 the value lands at 3, but index 5 would also land at 3. Any exception,
     * including a null dustValues, is only printed.
     */
    public void setDustValueAt(int index, ArrayList<String> result) {
        try {
            if (result != null && result.size() > 5) {
                if (dustValues.size() > index) {
                    dustValues.set(index, result.get(index));
                } else {
                    dustValues.add(result.get(index));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the toggle's visibility from tempMode, wires its click to toggleOverseas and syncs the
     * labels. onCreateView, reloadForLocation and the swipe refresh call it after resetting or
     * keeping overseasMode.
     */
    void bindWindyToggle(View rootView, Context context) {
        TextView chgWindy = rootView.findViewById(R.id.change_windy);
        if (tempMode == 2) {
            chgWindy.setVisibility(View.GONE); // 숨김
        } else {
            chgWindy.setVisibility(View.VISIBLE); // 보임
        }
        // 해외 <-> 기상청 토글 이벤트 리스너
        chgWindy.setOnClickListener(lEvent -> toggleOverseas(rootView, context, lEvent));
        // 초기 UI 상태 설정
        updateWindyLabels(rootView);
    }

    /**
     * Shows the saved reference scale, font icon and legend label. It reads the same fields the
     * click handlers toggle, so it reflects whatever was restored from preferences.
     */
    @Override
    void initSettingViews(
            TextView refTextView,
            ImageView fontImageView,
            TextView legendTextView) {
        if (krValue) {
            refTextView.setText("한국기준");
        } else {
            refTextView.setText("WHO기준");
        }
        if (isBigFont) {
            fontImageView.setImageResource(R.mipmap.ic_zoom_out);
        } else {
            fontImageView.setImageResource(R.mipmap.ic_zoom_in);
        }
        if (legendState == 0) {
            legendTextView.setText("보기 1");
        } else if (legendState == 1) {
            legendTextView.setText("보기 2");
        } else {
            legendTextView.setText("보기 3");
        }
    }

    /**
     * Switches the source label and the sections that depend on it, according to overseasMode and
     * MainActivity.isLargeScreen.
     */
    void updateWindyLabels(View rootView) {
        TextView chgWindy = rootView.findViewById(R.id.change_windy);
        TextView rainProbTv = rootView.findViewById(R.id.rainfallProbTv_twb);
        TextView humiTv = rootView.findViewById(R.id.humidityTv_twb);
        TextView miseTv = rootView.findViewById(R.id.miseTv_twb);
        LinearLayout hourlyLayout = rootView.findViewById(R.id.arrow_down_layout);
        LinearLayout minuteLayout = rootView.findViewById(R.id.twbLayout5);
        LinearLayout weekLayout = rootView.findViewById(R.id.twbLayout7);
        RelativeLayout miseLayout = rootView.findViewById(R.id.twbLayout9);
        TextView dayRefMise = rootView.findViewById(R.id.day_ref_mise);

        TextView dayRefBottom = rootView.findViewById(R.id.day_ref_bottom);
        // The existing params object is edited in place and set back on dayRefBottom at the end.
        // Setting it again is what makes the changed weight re-layout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dayRefBottom.getLayoutParams();

        // overseasMode true hides every section that depends on the other source and sets the bottom
        // weight to 115 instead of 135. miseTv, arrow_down_layout and twbLayout9 are not shown
        // again here; onDataReceived shows them on large screens when overseasMode is false.
        if (overseasMode) {
            chgWindy.setText("해외");
            rainProbTv.setVisibility(View.GONE);
            humiTv.setVisibility(View.GONE);
            miseTv.setVisibility(View.GONE);
            hourlyLayout.setVisibility(View.GONE);
            minuteLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.GONE);
            miseLayout.setVisibility(View.GONE);
            dayRefMise.setVisibility(View.GONE);
            params.weight = 115;
        } else {
            chgWindy.setText("기상청");
            rainProbTv.setVisibility(View.VISIBLE);
            humiTv.setVisibility(View.VISIBLE);
            minuteLayout.setVisibility(View.VISIBLE);
            weekLayout.setVisibility(View.VISIBLE);
            dayRefMise.setVisibility(View.VISIBLE);
            params.weight = 135;
        }

        dayRefBottom.setLayoutParams(params);

        // On small screens day_ref_mise stays hidden whatever overseasMode is.
        if (!MainActivity.isLargeScreen) {
            dayRefMise.setVisibility(View.GONE);
        }
    }

    /**
     * Requests an ad with default request settings each time onCreateView inflates a new view.
     */
    private void loadAd(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // 설정 변경 알림을 받을 리스너 등록
    static void addSettingsListener(StateListener listener) {
        if (settingsListeners == null) {
            settingsListeners = new HashSet<>();
        }
        settingsListeners.add(listener);
    }

    /**
     * Resets the popup date to today, resolves the region (currentDong under auto search,
     * otherwise dongList at selectedIndex) and parses its coordinates. It then wires the four
     * popup controls, and all of them update the popup's own views only.
     */
    private void setupDayNavigation(View popView) {
        ImageView prevDay = popView.findViewById(R.id.prev_day);
        ImageView nextDay = popView.findViewById(R.id.next_day);

        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        LocationInfo region = MainActivity.autoSearch ? MainActivity.currentDong : MainActivity.dongList.get(selectedIndex);
        DataProvider sunMoonProvider = new DataProvider(MainActivity.getAppContext());

        try {
            // A null coordinate or a non-numeric string lands in the catch, and the fixed fallback
            // coordinates are used for every later day lookup in this popup.
            latitude = Double.parseDouble(region.latitude);
            longitude = Double.parseDouble(region.longitude);
        } catch (Exception e) {
            latitude = 37.56668;
            longitude = 126.97843;
        }

        prevDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: on 1 March selectedDay becomes 0, and the lenient Calendar turns (year,
                // 2, 0) into the last day of February. selectedDay itself keeps counting down from
                // 0 while selectedMonth stays 2.
                selectedDay--;
                Calendar cal = Calendar.getInstance();
                cal.set(selectedYear, selectedMonth, selectedDay);
                sunMoonToday = sunMoonProvider.getMoonInfo(cal, latitude, longitude);
                updateDayInfo(popView, false);
            }
        });

        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same rollover works forward. Day 32 of January becomes 1 February when the
                // calendar is set, while the fields keep month 0 and day 32.
                selectedDay++;
                Calendar cal = Calendar.getInstance();
                cal.set(selectedYear, selectedMonth, selectedDay);
                sunMoonToday = sunMoonProvider.getMoonInfo(cal, latitude, longitude);
                updateDayInfo(popView, false);
            }
        });

        popView.findViewById(R.id.today_sun_moon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores today's date fields and shows sunMoonResult through isRealTime true.
                // sunMoonToday keeps the last browsed day until a day button or the picker
                // replaces it.
                Calendar now = Calendar.getInstance();
                selectedYear = now.get(Calendar.YEAR);
                selectedMonth = now.get(Calendar.MONTH);
                selectedDay = now.get(Calendar.DAY_OF_MONTH);
                updateDayInfo(popView, true);
            }
        });

        // Opens the date picker, which jumps straight to any date and recomputes sunMoonToday with
        // the stored coordinates.
        popView.findViewById(R.id.day_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(popView);
            }
        });
    }

    /**
     * Writes the first two sun and moon entries into the given container, with " 해" and " 달"
     * appended to the rise times only. loadSunMoonData calls it with the root view.
     */
    private void fillSunMoonTimes(View container) {
        TextView sunriseTxt = container.findViewById(R.id.sunrise);
        TextView moonriseTxt = container.findViewById(R.id.moonrise);

        // Indices 0 and 1 of both lists go to the main view, and updateDayInfo reads indices 2 and
        // 3. Each list therefore needs four entries. The moon times come from moonTimes.
        List<String> sunTimes = sunMoonResult.sunTimes;
        List<String> moonTimes = sunMoonResult.moonTimes;

        sunriseTxt.setText(sunTimes.get(0) + " 해");
        moonriseTxt.setText(moonTimes.get(0) + " 달");

        TextView sunsetTxt = container.findViewById(R.id.sunset);
        TextView moonsetTxt = container.findViewById(R.id.moonset);

        sunsetTxt.setText(sunTimes.get(1));
        moonsetTxt.setText(moonTimes.get(1));
    }

    /**
     * A null dong falls back to dongList at selectedIndex. The static sunPercent, moonAngle and
     * moonAges drawn by semiCircle are refreshed here. Because sunMoonResult is replaced before
     * the try block, a failure while filling the texts still leaves the new result in place.
     */
    private void loadSunMoonData(Activity activity, Context context, LocationInfo selectedDong) {
        if (selectedDong == null) {
            selectedDong = MainActivity.dongList.get(selectedIndex);
        }
        DataProvider sunMoonProvider = new DataProvider(context);
        // activity may be null here, since onResume and reloadForLocation pass null. The
        // coordinates go in as the LocationInfo strings, unparsed.
        sunMoonResult = sunMoonProvider.fetchByCoordinates(activity, selectedDong.latitude, selectedDong.longitude, true);

        try {
            sunPercent = sunMoonResult.sunPercent;
            moonAngle = sunMoonResult.moonAngle;
            moonAges = sunMoonResult.moonAges;
            View rootView = viewCache.get("view");
            fillSunMoonTimes(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The dialog always opens on today's date rather than the date being browsed. On confirmation
     * the date fields are stored and sunMoonToday is recomputed for that date with the coordinates
     * from setupDayNavigation.
     */
    private void showDatePicker(View popView) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                R.style.Theme_TimePicker,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        selectedYear = year;
                        selectedMonth = month;
                        selectedDay = dayOfMonth;
                        Calendar calendarSet = Calendar.getInstance();
                        calendarSet.set(year, month, dayOfMonth);
                        DataProvider provider = new DataProvider(getActivity());
                        sunMoonToday = provider.getMoonInfo(calendarSet, latitude, longitude);
                        updateDayInfo(popView, false);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Does nothing until cachedWeather exists. Rain comes from cachedWeather, or else from the
     * saved observation file when it is fresh, and snow is chosen the same way. The rain and snow
     * container hides when neither text is shown, and the sun and moon block then shows either
     * today's result or the browsed date.
     */
    private void updateDayInfo(View popView, boolean isRealTime) {
        TextView sunriseBtn = popView.findViewById(R.id.sunriseBtn);
        TextView sunsetBtn = popView.findViewById(R.id.sunsetBtn);
        TextView daylightBtn = popView.findViewById(R.id.dayLength);

        TextView moonriseBtn = popView.findViewById(R.id.moonriseBtn);
        TextView moonsetBtn = popView.findViewById(R.id.moonsetBtn);
        TextView moonPercent = popView.findViewById(R.id.moonPercent);
        ImageView moonShape = popView.findViewById(R.id.moonShape);

        TextView todayNow = popView.findViewById(R.id.today_now);
        if (cachedWeather != null) {
            TextView dayRain = popView.findViewById(R.id.dayRain);
            TextView daySnow = popView.findViewById(R.id.daySnow);
            boolean display = false;
            WeatherFetchTask.ObservationRecord rec = null;
            // A daily rain text containing "-" or a non-breaking space counts as having no value,
            // which sends the code to the saved observation map instead.
            if (cachedWeather.dailyRain != null && !cachedWeather.dailyRain.contains("-") && !cachedWeather.dailyRain.contains("\u00a0")) {
                dayRain.setText(cachedWeather.dailyRain);
                dayRain.setVisibility(View.VISIBLE);
                display = true;
            } else {
                HashMap<String, WeatherFetchTask.ObservationRecord> savedCondition = (HashMap<String, WeatherFetchTask.ObservationRecord>) ObjectFileStore.getInstance().loadObject(MainActivity.getAppContext(), "currWeatherN2.obj");
                if (savedCondition != null) {
                    Calendar calendarNow = Calendar.getInstance();
                    long currTime = calendarNow.getTimeInMillis();
                    WeatherFetchTask.ObservationRecord rec2 = savedCondition.get("dayHM");
                    if (rec2 != null) {
                        // The map's "dayHM" entry dates the whole file. Example: cachedAt 9
                        // minutes ago gives 540,000 ms, below 600,000, so the entry for the
                        // selected dong is used; at 11 minutes the rain line is hidden.
                        long interval = currTime - rec2.cachedAt;

                        if (interval < 10 * 60 * 1000) {
                            // The lookup uses dongList at selectedIndex even under auto search,
                            // and rec stays set for the snow check below.
                            rec = savedCondition.get(MainActivity.dongList.get(selectedIndex).dongCode);
                            if (rec != null && rec.dailyRain != null && !rec.dailyRain.contains("\u00a0")) {
                                dayRain.setText(rec.dailyRain);
                                dayRain.setVisibility(View.VISIBLE);
                                display = true;
                            } else {
                                dayRain.setVisibility(View.GONE);
                            }
                        } else {
                            dayRain.setVisibility(View.GONE);
                        }
                    } else {
                        dayRain.setVisibility(View.GONE);
                    }
                } else {
                    dayRain.setVisibility(View.GONE);
                }
            }

            boolean displaySnow = false;
            if (cachedWeather.cumulativeSnow != null && !cachedWeather.cumulativeSnow.contains("\u00a0")) {
                daySnow.setText(cachedWeather.cumulativeSnow);
                daySnow.setVisibility(View.VISIBLE);
                displaySnow = true;
            } else if (rec != null && rec.snowText != null && !rec.snowText.contains("\u00a0")) {
                daySnow.setText(rec.snowText);
                daySnow.setVisibility(View.VISIBLE);
                displaySnow = true;
            } else {
                daySnow.setVisibility(View.GONE);
            }
            if (!display && !displaySnow) {
                popView.findViewById(R.id.rain_snow_container).setVisibility(View.GONE);
            } else {
                popView.findViewById(R.id.rain_snow_container).setVisibility(View.VISIBLE);
            }

            String sunrise, sunset, daylight, moonrise, moonset, percent;
            int rotate, age;

            // Both branches read indices 2 and 3 of the time lists. moonAges[0] is the rotation
            // flag and moonAges[1] the age passed to getMoonIcon.
            if (isRealTime) {
                sunrise = sunMoonResult.sunTimes.get(2);
                sunset = sunMoonResult.sunTimes.get(3);
                daylight = "낮의 길이 : " + sunMoonResult.daylightText;

                moonrise = sunMoonResult.moonTimes.get(2);
                moonset = sunMoonResult.moonTimes.get(3);
                percent = sunMoonResult.moonPercent + "%";
                rotate = sunMoonResult.moonAges[0];
                age = sunMoonResult.moonAges[1];
                todayNow.setText("(현재)");
            } else {
                sunrise = sunMoonToday.sunTimes.get(2);
                sunset = sunMoonToday.sunTimes.get(3);
                daylight = "낮의 길이 : " + sunMoonToday.daylightText;

                moonrise = sunMoonToday.moonTimes.get(2);
                moonset = sunMoonToday.moonTimes.get(3);
                percent = sunMoonToday.moonPercent + "%";
                rotate = sunMoonToday.moonAges[0];
                age = sunMoonToday.moonAges[1];
                todayNow.setText("(23시)");
            }

            sunriseBtn.setText(sunrise);
            sunsetBtn.setText(sunset);
            daylightBtn.setText(daylight);

            moonriseBtn.setText(moonrise);
            moonsetBtn.setText(moonset);
            moonPercent.setText(percent);
            moonShape.setImageResource(WeatherHelper.getInstance().getMoonIcon(MainActivity.getAppContext(), age));
            // A flag of 1 turns the moon icon upside down; any other value shows it upright.
            if (rotate == 1) {
                moonShape.setRotation(180f);
            } else {
                moonShape.setRotation(0f);
            }
        }
    }

    /**
     * Slices the hourly forecast so that it starts at the next three-hour slot and labels the
     * first entry of each day. The slice is drawn but not stored in cachedWeather.
     */
    private void showThreeDayForecast(WeatherFetchTask.CurrentWeather result) {
        Calendar cal = Calendar.getInstance();
        int currHour = cal.get(Calendar.HOUR_OF_DAY);

        // 다음 3시간 단위 시각 구하기
        int nextHour = currHour;
        // Moves to the next multiple of three. At 14:xx it gives 14 + 1 = 15, an exact 15 jumps to
        // 18, and 22 gives 24, which the modulo turns into 0.
        nextHour += 3 - (currHour % 3);
        nextHour %= 24;

        // 시작 index 찾기
        int startIndex = 0;
        // Midnight is matched as 24, not 0. If no hour number matches, startIndex stays 0 and the
        // slice starts at the first entry.
        if (nextHour == 0) {
            nextHour = 24;
        }
        // The loop is bounded by hours but reads hourNumbers, so both lists are expected to have
        // the same length.
        for (int i = 0; i < result.hours.size(); i++) {
            if (nextHour == result.hourNumbers.get(i).intValue()) {
                startIndex = i;
                break;
            }
        }
        Calendar calendarInstance = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d(EE)", Locale.KOREA);
        WeatherFetchTask.CurrentWeather threeDayResult = new WeatherFetchTask.CurrentWeather();

        int count = 0;
        for (int i = startIndex; i < result.hours.size(); i++) {
            String label;
            // Example: starting at 15, the first entry reads "오늘" with today's date, the next
            // entry with hour number 3 reads "내일", then "모레" and "글피", and later days show only
            // the date. Every other entry is "-".
            if (i == startIndex) {
                label = "오늘\n" + dateFormat.format(calendarInstance.getTime());
                calendarInstance.add(Calendar.DAY_OF_MONTH, 1);
            } else if (result.hourNumbers.get(i).intValue() == 3) {
                if (count == 0) {
                    label = "내일\n" + dateFormat.format(calendarInstance.getTime());
                } else if (count == 1) {
                    label = "모레\n" + dateFormat.format(calendarInstance.getTime());
                } else if (count == 2) {
                    label = "글피\n" + dateFormat.format(calendarInstance.getTime());
                } else {
                    label = dateFormat.format(calendarInstance.getTime());
                }
                count++;
                // The calendar moves one day each time a label is made, so each date printed
                // matches the day that slot begins.
                calendarInstance.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                label = "-";
            }

            threeDayResult.dayLabels.add(label);
            threeDayResult.hours.add(result.hours.get(i));
            threeDayResult.hourNumbers.add(result.hourNumbers.get(i));
            threeDayResult.skyTexts.add(result.skyTexts.get(i));
            threeDayResult.hourTemps.add(result.hourTemps.get(i));
            threeDayResult.hourTempValues.add(result.hourTempValues.get(i));
            threeDayResult.rainAmounts.add(result.rainAmounts.get(i));
            // 자리 채움 값 "-" 추가
            threeDayResult.rainChances.add("-");
            threeDayResult.humidities.add("-");
            threeDayResult.windSpeeds.add(result.windSpeeds.get(i));
            threeDayResult.windDirections.add(result.windDirections.get(i));
            threeDayResult.windSummaries.add(result.windSummaries.get(i));
        }
        // Draws the sliced copy into the cached root view; the original result is left unchanged.
        updateCurrentWeather(viewCache.get("view"), threeDayResult);
    }

    /**
     * Index 1 of the range arrays feeds the yesterday block and index 0 feeds the pyoung_nyoung
     * block. Each block hides when its dailyTempRanges entry is null, and the low lines read
     * dailySkyRanges at the same index.
     */
    private void showYesterdayTemps(View rootview, WeatherFetchTask.CurrentWeather result) {
        try {
            LinearLayout wrappedView = rootview.findViewById(R.id.yesterday_layout);
            if (result.dailyTempRanges[1] == null) {
                wrappedView.setVisibility(View.GONE);
            } else {
                wrappedView.setVisibility(View.VISIBLE);

                String maxtemp = "최고 : " + result.dailyTempRanges[1] + "°";
                String lowtemp = "최저 : " + result.dailySkyRanges[1] + "°";

                TextView maxTempBtn = rootview.findViewById(R.id.yesterTempHigh);
                TextView minTempBtn = rootview.findViewById(R.id.yesterTempLow);

                maxTempBtn.setText(maxtemp);
                minTempBtn.setText(lowtemp);

            }
            LinearLayout prevTempLayout = rootview.findViewById(R.id.pyoung_nyoung);
            if (result.dailyTempRanges[0] == null) {
                prevTempLayout.setVisibility(View.GONE);
            } else {
                prevTempLayout.setVisibility(View.VISIBLE);

                String prevyear_high = "최고 : " + result.dailyTempRanges[0] + "°";
                String prevyear_low = "최저 : " + result.dailySkyRanges[0] + "°";

                TextView lastYearHigh = rootview.findViewById(R.id.lastYearTempHigh);
                TextView lastYearLow = rootview.findViewById(R.id.lastYearTempLow);

                lastYearHigh.setText(prevyear_high);
                lastYearLow.setText(prevyear_low);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 어제와의 기온 비교
        try {
            TextView tempCompareBtn = rootview.findViewById(R.id.temp_yester_compare);
            // summaryText takes precedence. Otherwise a tempDifference of exactly −100 leaves the
            // text as it was.
            if(result.summaryText != null){
                tempCompareBtn.setText(result.summaryText);
            } else if (-100 != result.tempDifference) {
                // Rounds to one decimal place. A difference of 2.46 gives round(24.6) = 25, which
                // is 2.5, "높아요". −0.04 rounds to 0, so the text reads "same as yesterday".
                float alTemp = Math.round(result.tempDifference * 10) / 10f;
                if (alTemp < 0) {
                    tempCompareBtn.setText("어제보다  " + Math.abs(alTemp) + "° 낮아요");
                } else if (alTemp > 0) {
                    tempCompareBtn.setText("어제보다  " + Math.abs(alTemp) + "° 높아요");
                } else {
                    tempCompareBtn.setText("어제 기온과 같아요");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            TextView nightHigh = rootview.findViewById(R.id.temp_today_high);
            // The high and the low sit in separate try blocks, so a failure on one still lets the
            // other be set.
            nightHigh.setText("최고 : " + result.highTemp + "°");
        } catch (Exception e3) {
            Log.d("wlife", "오늘의 최고 온도 없음 >> " + e3.getMessage());
        }

        try {
            TextView nightLow = rootview.findViewById(R.id.temp_today_low);
            nightLow.setText("최저 : " + result.lowTemp + "°");
        } catch (Exception e2) {
            Log.d("wlife", "오늘의 최저 온도 없음 >> " + e2.getMessage());
        }
    }

    /**
     * Redraws from the copy onWeatherDataLoaded saved under "threeDayWT_new1" without setting
     * cachedWeather. The saved dust list is drawn only when it has more than five entries, into a
     * freshly inflated popup that is not put in viewCache.
     */
    private void restoreCachedWeather(View rootView) {
        WeatherFetchTask.CurrentWeather cached =
                (WeatherFetchTask.CurrentWeather) ObjectFileStore.getInstance().loadObject(MainActivity.getAppContext(), "threeDayWT_new1");
        if (cached != null) {
            updateCurrentWeather(rootView, cached);
            showYesterdayTemps(rootView, cached);
        }
        // 미세먼지 캐시 복원
        @SuppressWarnings("unchecked")
        ArrayList<String> cachedDust = (ArrayList<String>) ObjectFileStore.getInstance().loadObject(MainActivity.getAppContext(), dustSavedFile);
        if (getActivity() != null && cachedDust != null && cachedDust.size() > 5) {
            View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_window_dust, null);
            updateDustViews(rootView, popupView, cachedDust, uvIndex);
        }
    }

    /**
     * Prefers the full dustValues list and replays dustDetail. Next it builds a list from
     * dustRecords, unless hasSavedDust blocks that. Only when neither applies are both dust tasks
     * started, without forcing a refresh.
     */
    private void loadDustValues(Context context, LocationInfo currentDong) {
        if (dustValues != null && dustValues.size() > 5) {
            updateDustPopup(dustValues);
            // 이전 들어온 값이 있다면 사용함
            if (dustDetail != null) {
                onDataReceived(dustDetail);
            }
        } else if (dustRecords != null && !hasSavedDust) {
            updateDustPopup(buildDustList());
        } else {
            Boolean showPopupBtn = true;
            new DustFetchTask(context, this, showPopupBtn, false, currentDong).execute();
            new DustForecastTask(this, context, currentDong, false).execute();
        }
    }

    /**
     * Falls back to the first list entry when no dong is given. It then starts the weather fetch
     * with mode 2, both dust tasks without forcing, and the UV task.
     */
    private void refreshAllData(Context context, LocationInfo currentDong) {
        if (currentDong == null) {
            currentDong = MainActivity.dongList.get(0);
        }
        String dongCode = currentDong.dongCode;
        new WeatherFetchTask(context, this, dongCode, 2).execute(currentDong.regionName);
        Boolean showPopupBtn = true;
        new DustFetchTask(context, this, showPopupBtn, false, currentDong).execute();
        new DustForecastTask(this, context, currentDong, false).execute();
        new UvIndexTask(this, context).execute(currentDong.dongCode, currentDong.regionName);
    }

    /**
     * currentLocation keeps its previous value when auto search is off and dongList is empty. The
     * location is stored under curDongDataKey before OpenMiseActivity starts.
     */
    private void showWeekWebView() {
        if (MainActivity.autoSearch) {
            currentLocation = MainActivity.currentDong;
        } else if (!MainActivity.dongList.isEmpty()) {
            currentLocation = MainActivity.dongList.get(selectedIndex);
        }
        ObjectFileStore.getInstance().saveObject(appContext, currentLocation, WidgetHelper.curDongDataKey);
        startActivity(new Intent(appContext, OpenMiseActivity.class));
    }

    /**
     * Same location selection and save as showWeekWebView, but opens Day16Activity.
     */
    private void day16WebView() {
        if (MainActivity.autoSearch) {
            currentLocation = MainActivity.currentDong;
        } else if (!MainActivity.dongList.isEmpty()) {
            currentLocation = MainActivity.dongList.get(selectedIndex);
        }
        ObjectFileStore.getInstance().saveObject(appContext, currentLocation, WidgetHelper.curDongDataKey);
        startActivity(new Intent(appContext, Day16Activity.class));
    }

    /**
     * If overseasMode is true, switching back redraws from the caches and replays the stored dust
     * forecast. Otherwise overseasMode becomes true, and the overseas forecast loads only when
     * dongPosition is inside dongList. overseasMode flips even when the position is out of range.
     */
    private void toggleOverseas(View rootView, Context context, View lEvent) {
        if (overseasMode) {
            overseasMode = !overseasMode;
            reloadAfterImageChange();
            // 마지막 미세먼지 데이터 재설정
            if (dustDetail != null) {
                onDataReceived(dustDetail);
            }
        } else {
            overseasMode = !overseasMode;
            int position = MainActivity.dongPosition;
            if (MainActivity.dongList.size() > position) {
                // 로딩 인디케이터 표시
                showProgress(context, progressLayout = rootView.findViewById(R.id.progress));
                LocationInfo region = MainActivity.dongList.get(position);
                new ForecastLoader(this, region)
                        .load(context, rootView.findViewById(R.id.weather_back_webview));
            }
        }
        updateWindyLabels(rootView);
    }

    /**
     * Runs on the UI thread by way of postWeatherUi. It hides the spinner and draws the three-day
     * slice when a result is present.
     */
    private void onWeatherUiReady(WeatherFetchTask.CurrentWeather result) {
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);

        if (result != null) showThreeDayForecast(result);
    }

    /**
     * Stops both loading indicators first, then needs the cached root view to draw. The weather
     * and forecast halves are accepted independently: weather needs more than six hours, and the
     * forecast needs at least one date.
     */
    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather currentWeather, WeatherFetchTask.ForecastData forecast) {
        // 로딩 인디케이터 제거
        if (refayout != null) {
            refayout.setRefreshing(false);
        }
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);

        View v = viewCache.get("view");
        if (v != null) {
            if (currentWeather != null && currentWeather.hours.size() > 6) {
                cachedWeather = currentWeather;
                updateCurrentWeather(v, currentWeather);
                // Saved under the key restoreCachedWeather reads, so a later view can draw before
                // the next fetch returns.
                ObjectFileStore.getInstance().saveObject(MainActivity.getAppContext(), currentWeather, "threeDayWT_new1");
                showYesterdayTemps(v, currentWeather);
                // A new list gets only three entries, so size-above-five checks elsewhere fail
                // until onDustValuesLoaded extends it through its size-3 branch.
                if (dustValues == null) {
                    dustValues = new ArrayList<String>();
                    dustValues.add(currentWeather.airIndex2);
                    dustValues.add(currentWeather.airIndex1);
                    dustValues.add(currentWeather.airIndex3);
                    updateDustPopup(dustValues);
                } else {
                    // A list of two or fewer entries, for example one emptied by
                    // reloadForLocation, is left alone, and onDustValuesLoaded replaces it later.
                    if (dustValues.size() > 2) {
                        // 값이 있으면 기존 값을 변경함
                        dustValues.set(0, currentWeather.airIndex2);
                        dustValues.set(1, currentWeather.airIndex1);
                        dustValues.set(2, currentWeather.airIndex3);
                        updateDustPopup(dustValues);
                    }
                }
            }
            if (forecast != null && !forecast.dates.isEmpty()) {
                // 실제 데이터를 배열에 저장
                cachedForecast = forecast;
                // targetDate takes the first date of a non-empty forecast.
                targetDate = forecast.dates.get(0);
                updateWeeklyView(v, forecast);
            }
        }
    }

    /**
     * The assignment inside the condition copies the task's result into uvIndex. −1 means no value
     * yet; otherwise the dust views are redrawn so they pick up the new index.
     */
    @Override
    public void onDataReady() {
        if ((uvIndex = UvIndexTask.uvIndex) != -1) {
            if (dustValues != null && dustValues.size() > 5) {
                updateDustPopup(dustValues);
            } else if (dustRecords != null) {
                updateDustPopup(buildDustList());
            }
        }
    }

    /**
     * Each call adds a new 250 by 250 px large ProgressBar centred in progressLayout; earlier
     * spinners are only hidden, not removed. A null context hides the old spinner without showing
     * a new one.
     */
    public void showProgress(Context context, RelativeLayout progressLayout) {
        // 기존 스피너가 있으면 먼저 숨김 (중복 표시 방지)
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.GONE);
        }

        if (context != null) {
            // 새 ProgressBar 생성 및 설정
            loadingSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
            int color = Color.parseColor("#90A4AE");
            loadingSpinner.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

            // 크기 및 위치 설정
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(250, 250);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressLayout.addView(loadingSpinner, params);

            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResponse(WeatherFetchTask.CurrentWeather result, WeatherFetchTask.ForecastData weekData) {
        // The worker thread only hands the result back through runOnUiThread, so the drawing in
        // onWeatherUiReady happens on the UI thread.
        new Thread(() -> postWeatherUi(result)).start();
    }

    /**
     * Runs only when "replaceSetting" is true, which is the default. Each of the six indices that
     * fails to parse, or is missing, gets the same index from buildDustList, and that list is
     * built at most once. Example: ["12","-","30"] fills index 1 and appends indices 3 to 5.
     * Without dustRecords the fallback list stays null and nothing changes.
     */
    public void replaceDefaultDust() {
        Context context = MainActivity.getAppContext();
        SharedPreferences replacePref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        boolean isReplaceEnabled = replacePref.getBoolean("replaceSetting", true);
        Log.d("wlife", "리글레이스세팅입니다 >> " + isReplaceEnabled);
        ArrayList<String> defaultValue = null;
        if (isReplaceEnabled) {
            for (int i = 0; i < 6; i++) {
                try {
                    Float.parseFloat(dustValues.get(i));
                } catch (Exception ex) {
                    if (defaultValue == null) {
                        if (dustRecords != null) {
                            defaultValue = buildDustList();
                        }
                    }
                    Log.d("wlife", "더스트 보충값입니다 >> " + defaultValue);
                    setDustValueAt(i, defaultValue);
                }
            }
            // Only a list with all six values is written to dustSavedFile.
            if (dustValues != null && dustValues.size() > 5) {
                ObjectFileStore.getInstance().saveObject(MainActivity.getAppContext(), dustValues, dustSavedFile);
            }
        }
    }

    /**
     * Returns "35" unless row 0 of the list has a column for the current province's short name. A
     * null list is replaced by the rows in DustTask's cache file first.
     */
    public String getCurrentDustValue(ArrayList<HashMap<String, String>> defaultValue) {
        String result = "35";
        // 목록이 없으면 저장된 캐시에서 가져옴
        if (defaultValue == null) {
            DustTask.CacheData cache = (DustTask.CacheData) ObjectFileStore.getInstance().loadObject(MainActivity.getAppContext(), DustTask.cacheFileName);
            defaultValue = cache != null ? cache.rows : null;
        }
        try {
            String shortRegionName = toShortRegionName(currentSidoName);
            // 미세먼지값을 문자로 반환함
            result = defaultValue.get(0).get(shortRegionName).trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * With three dongs, position 1 gives 1, position 3 (one past the end) gives 2, and position 5
     * gives 0. An empty list makes get(0) throw, which leads to the saved list in
     * "dongFileName.obj" and finally to the default province name.
     */
    void resolveSelectedDong(Context context) {
        try {
            if (MainActivity.dongList.size() > MainActivity.dongPosition) {
                selectedIndex = MainActivity.dongPosition;
            } else if (MainActivity.dongList.size() > 0 && (MainActivity.dongList.size() == MainActivity.dongPosition)) {
                // 여기서 마지막 인덱스로 동넷값을 설정함
                selectedIndex = MainActivity.dongList.size() - 1;
            } else {
                selectedIndex = 0;
            }
            // 세팅된 동네가 없다면 오류발생 되어지게 함
            currentSidoName = MainActivity.dongList.get(selectedIndex).sidoName;
        } catch (Exception ex) {
            try {
                ArrayList<LocationInfo> cachedRegions = ObjectFileStore.getInstance().loadList(context, "dongFileName.obj");

                if (cachedRegions != null) {
                    if (cachedRegions.size() > selectedIndex) {
                        currentSidoName = cachedRegions.get(selectedIndex).sidoName;
                    } else {
                        if (!cachedRegions.isEmpty()) {
                            currentSidoName = cachedRegions.get(0).sidoName;
                        } else
                            currentSidoName = "서울특별시"; // 초기 기본값
                    }
                } else
                    currentSidoName = "서울특별시"; // 초기 기본값
            } catch (Exception e) {
                currentSidoName = "서울특별시"; // 초기 기본값
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds six values from rows 0 to 5 under the short province key, using "0" for any row that
     * fails. A seventh row supplies the "date" entry. Callers check dustRecords first, because the
     * size() call after the loop is outside any try.
     */
    public ArrayList<String> buildDustList() {
        ArrayList<String> dustValue = new ArrayList<>();
        String shortRegionName = toShortRegionName(currentSidoName);
        for (int i = 0; i < 6; i++) {
            try {
                dustValue.add(dustRecords.get(i).get(shortRegionName).trim());
            } catch (Exception e) {
                dustValue.add("0");
                e.printStackTrace();
            }
        }
        // 날짜 추출
        if (dustRecords.size() > 6) {
            dustValue.add(dustRecords.get(6).get("date"));
        }
        return dustValue;
    }

    /**
     * A first result is stored as it arrives and nothing else happens, not even a redraw. Later
     * results must have more than five entries to be merged. After a merge hasSavedDust is set,
     * gaps are filled from dustRecords when present, and the popup is redrawn.
     */
    @Override
    public void onDustValuesLoaded(String result, ArrayList<String> myWeatherPm) {

        if (dustValues == null) {
            dustValues = myWeatherPm;
        } else if (myWeatherPm != null && myWeatherPm.size() > 5) {
            if (dustValues.size() > 2) {
                try {
                    // The parse only tests whether index 0 holds a number. A numeric value such as
                    // "41" is kept, while "-" is replaced from the new list.
                    float value = Float.parseFloat(dustValues.get(0));
                } catch (Exception ex) {
                    dustValues.set(0, myWeatherPm.get(0));
                }
                try {
                    float value = Float.parseFloat(dustValues.get(1));
                } catch (Exception ex) {
                    dustValues.set(1, myWeatherPm.get(1));
                }
                // Indices 2 to 5 always take the new values. A three-entry list from
                // onWeatherDataLoaded is extended to six, while a list of four or five entries
                // gets only its first two patched.
                if (dustValues.size() > 5) {

                    dustValues.set(2, myWeatherPm.get(2));
                    dustValues.set(3, myWeatherPm.get(3));
                    dustValues.set(4, myWeatherPm.get(4));
                    dustValues.set(5, myWeatherPm.get(5));
                } else {
                    if (dustValues.size() == 3) {
                        dustValues.set(2, myWeatherPm.get(2));
                        dustValues.add(myWeatherPm.get(3));
                        dustValues.add(myWeatherPm.get(4));
                        dustValues.add(myWeatherPm.get(5));
                    }
                }
            } else {
                // A list with two or fewer entries is replaced by the new one; after
                // reloadForLocation this is the same list object, emptied.
                dustValues = myWeatherPm;
            }
            hasSavedDust = true;
            // 측정값이 누락된 것이 있는지 체크하고 보충함
            if (dustRecords != null) {
                replaceDefaultDust();
            }
            updateDustPopup(dustValues);
        }
    }

    /**
     * Reuses the cached popup when there is one, so repeated updates draw into a single inflated
     * layout. The current uvIndex goes along with the values.
     */
    public void updateDustPopup(ArrayList<String> values) {
        if (getActivity() != null && values != null) {
            View popupView;
            if (viewCache.containsKey("popupLayout")) {
                popupView = viewCache.get("popupLayout");
            } else {
                popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_window_dust, null);
                viewCache.put("popupLayout", popupView);
            }

            updateDustViews(viewCache.get("view"), popupView, values, uvIndex);
        }
    }

    /**
     * Resets to the domestic source and clears dustValues in place. It also sets hasSavedDust, so
     * the next updates wait for DustFetchTask rather than building values from stale dustRecords.
     * forceRefresh selects weather mode 2 over 1 and is passed on to the dust tasks.
     */
    public void reloadForLocation(Context context, LocationInfo location, boolean forceRefresh) {
        if (refayout != null) {
            refayout.setRefreshing(false);
        }
        View rootView = viewCache.get("view");
        showProgress(context, progressLayout = rootView.findViewById(R.id.progress));
        overseasMode = false;
        bindWindyToggle(rootView, context);
        int mode = forceRefresh ? 2 : 1;
        new WeatherFetchTask(context, this, location.dongCode, mode).execute(location.regionName);
        if (!MainActivity.autoSearch) {
            // Only the manual-location path re-resolves selectedIndex and the province name. Under
            // auto search currentSidoName keeps its earlier value.
            resolveSelectedDong(context);
        }
        hasSavedDust = true;
        if (dustValues != null) {
            dustValues.clear();
        }
        new DustFetchTask(context, this, Boolean.TRUE, Boolean.valueOf(forceRefresh), location).execute();
        new DustForecastTask(this, context, location, forceRefresh).execute();
        new UvIndexTask(this, context).execute(location.dongCode, location.regionName);
        loadSunMoonData(null, context, location);
    }

    /**
     * Redraws the gauge, current weather and weekly view from the caches only, with no new fetch.
     */
    @Override
    public void reloadAfterImageChange() {
        if (semiCircle != null) {
            semiCircle.invalidate();
        }
        if (cachedWeather != null) {
            updateCurrentWeather(viewCache.get("view"), cachedWeather);
        }
        if (cachedForecast != null) {
            updateWeeklyView(viewCache.get("view"), cachedForecast);
        }
    }

    /**
     * Uses the complete dustValues list first, then a list built from dustRecords, and on large
     * screens also replays the stored forecast.
     */
    void refreshDustDisplay() {
        // 미세먼지 표시 갱신
        if (dustValues != null && dustValues.size() > 5) {
            updateDustPopup(dustValues);
        } else if (dustRecords != null) {
            updateDustPopup(buildDustList());
        }
        if (MainActivity.isLargeScreen && dustDetail != null) {
            onDataReceived(dustDetail);
        }
    }

    @Override
    public void onDataReceived(DustForecastTask.DustResult result) {
        // A forecast with three or fewer hours is ignored and does not replace dustDetail. A null
        // dustDetail replayed from update also stops here.
        if (result == null || result.hours.isEmpty() || result.hours.size() <= 3) return;

        try {
            dustDetail = result;

            View popupView = viewCache.get("popupLayout");
            if (popupView == null && getActivity() != null) {
                popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_window_dust, null);
                viewCache.put("popupLayout", popupView);
            }

            View rootView = viewCache.get("view");
            // 큰화면에서 이렇게 설정함
            if (MainActivity.isLargeScreen) {
                // 미세먼지 값과 측정 목록이 준비된 경우에만 그림
                if (dustValues != null && dustValid) {
                    if (!overseasMode) {
                        rootView.findViewById(R.id.twbLayout9).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.miseTv_twb).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.arrow_down_layout).setVisibility(View.VISIBLE);
                    }
                    if (result.dateLabels.size() > 1) {
                        rootView.findViewById(R.id.mise_week_value).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.mise_week).setVisibility(View.VISIBLE);
                    }
                    // The inherited weekData is pointed at the cached forecast before the chart is
                    // drawn from it.
                    weekData = cachedForecast;
                    int pm10_code = 35; // 최근 미세먼지 값 가져옴
                    try {
                        // Example: "42" parses to 42. "42.5" or "-" throws and falls back to the
                        // region value from dustRecords, and if that also fails, 35 stays.
                        pm10_code = Integer.parseInt(dustValues.get(0));
                    } catch (Exception ex) {
                        try {
                            String valueStr = getCurrentDustValue(dustRecords);
                            pm10_code = Integer.parseInt(valueStr);
                        } catch (Exception ex2) {

                        }
                    }
                    updateDustChart(MainActivity.getAppContext(), rootView, result, cachedWeather, pm10_code);
                }
            } else {
                // 작은화면의 경우 팝업에 예보 표시
                popupView.findViewById(R.id.mise_popup_forecast).setVisibility(View.VISIBLE);
                Context context = MainActivity.getAppContext();
                fillHourlyForecast(context, popupView, result);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the five display settings with their defaults, registers as a WeatherHelper
     * observer (removed in onDestroy), sizes the gauge and wires the swipe refresh. It then draws
     * today's sun and moon state. It expects selectedIndex to be resolved already.
     */
    public void setupViews(Context context, Activity activity, View rootView) {
        Typeface numberFont = Typeface.createFromAsset(requireContext().getAssets(), "Roboto-Thin.ttf");
        TextView currentTempBtn = rootView.findViewById(R.id.tempBtn);
        currentTempBtn.setTypeface(numberFont);
        todayPrefs = context.getSharedPreferences("prefTodaySetting", Context.MODE_PRIVATE);
        hourlyScrollable = todayPrefs.getBoolean("scrollState", true);
        tempMode = todayPrefs.getInt("chartDrawStateInt", 0);
        rainDetailVisible = todayPrefs.getBoolean("humidityState", true);
        weeklyScrollable = todayPrefs.getBoolean("weekScrollState", true);
        windKmhMode = todayPrefs.getBoolean("isKmPerHour", false);

        LinearLayout tempLayout = rootView.findViewById(R.id.temp_layout);

        // CustomScrollView를 찾아서 setEnableScrolling 메서드 호출
        CustomScrollView scrollView = rootView.findViewById(R.id.scrollView);
        scrollView.setEnableScrolling(hourlyScrollable);

        // WeatherHelper의 변경 알림을 받음
        WeatherHelper.getInstance().addObserver(this);

        refayout = rootView.findViewById(R.id.swipeRefreshBtn);
        ScrollView vscrollView = rootView.findViewById(R.id.scrollViewVertical);
        semiCircle = rootView.findViewById(R.id.semi_circle);

        if (MainActivity.isLargeScreen) {
            LinearLayout dustLayout = rootView.findViewById(R.id.dustLayout1);
            dustLayout.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // On small screens the bottom gap shrinks to 5 dp instead of showing the dust block.
            params.height = dpToPx(5);
            rootView.findViewById(R.id.bottom_gap).setLayoutParams(params);
        }

        DisplayMetrics dp = new DisplayMetrics();
        ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getMetrics(dp);
        int new_width = dp.widthPixels;

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) semiCircle.getLayoutParams();

        // 화면 너비의 절반에서 35dp를 뺀 높이
        int heightInPixels = new_width / 2 - dpToPx(35);
        params2.height = heightInPixels;
        semiCircle.setLayoutParams(params2);
        tempLayout.setLayoutParams(params2);

        LinearLayout bottomOfDust = rootView.findViewById(R.id.bottomOfDust);
        LinearLayout castLayout = rootView.findViewById(R.id.castLayout);

        // 세로 스크롤뷰에 터치 이벤트 리스너 설정
        vscrollView.setOnTouchListener(new ScrollTouchListener());

        refayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Under auto search this only calls widgetUpdater.showMessage(null) and starts no
                // task here. A manual location inside the list refetches everything with
                // forceRefresh true, reloads sun and moon, and replays the needle sweep.
                overseasMode = false;

                bindWindyToggle(rootView, context);
                if (MainActivity.autoSearch) {
                    widgetUpdater.showMessage(null);
                } else if (MainActivity.dongList.size() > selectedIndex) {
                    LocationInfo sidoGugun = null;
                    // The size check above already guards the index, so the catch with the first
                    // entry is a second fallback.
                    try {
                        sidoGugun = MainActivity.dongList.get(selectedIndex);
                    } catch (Exception e) {
                        sidoGugun = MainActivity.dongList.get(0);
                        e.printStackTrace();
                    }
                    widgetUpdater.showMessage(sidoGugun.dongName);
                    String dongCode = sidoGugun.dongCode;
                    new WeatherFetchTask(context, TodayWeatherFragment.this, dongCode, 2)
                            .execute(sidoGugun.regionName);
                    Boolean showPopupBtn = true;
                    new DustFetchTask(context, TodayWeatherFragment.this, showPopupBtn, true, sidoGugun).execute();
                    new DustForecastTask(TodayWeatherFragment.this, context, sidoGugun, true).execute();
                    new UvIndexTask(TodayWeatherFragment.this, context).execute(sidoGugun.dongCode, sidoGugun.regionName);
                    loadSunMoonData(activity, context, sidoGugun);
                    // 애니메이션 실행
                    startSemiCircleAnimation();
                } else {
                    if (refayout != null) {
                        refayout.setRefreshing(false);
                    }
                    Toast.makeText(context, "선택하신 동네가 리스트에 없습니다", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 일출일몰 계산
        loadSunMoonData(activity, context, MainActivity.autoSearch ? MainActivity.currentDong : MainActivity.dongList.get(selectedIndex));
        semiCircle.setPointAngle(sunPercent);
        semiCircle.setForecast(moonAngle, moonAges);
        semiCircle.invalidate();

        // 레이아웃이 생성된 후에 높이를 얻기 위해 대기
        vscrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // vertical 스크롤뷰의 높이를 얻음
                int verticalScrollHeight = vscrollView.getMeasuredHeight();
                int dustHeight = bottomOfDust.getMeasuredHeight();
                int castHeight = castLayout.getMeasuredHeight();
                // Heights of 100 px or less, as in an early pass, leave maxScrollHeight unchanged.
                // Otherwise it adds the dust and forecast blocks; for example 1500 + 300 + 400 =
                // 2200.
                if (verticalScrollHeight > 100) {
                    maxScrollHeight = verticalScrollHeight + dustHeight + castHeight;
                }
                fontSizeLayout = rootView.findViewById(R.id.bottom_current);
                contentLayout = rootView.findViewById(R.id.bottom_week);
                // 높이 설정
                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) fontSizeLayout.getLayoutParams();
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                params1.height = verticalScrollHeight;
                params2.height = verticalScrollHeight - dpToPx(2);

                // 수정된 레이아웃 매개변수를 적용
                fontSizeLayout.setLayoutParams(params1);
                contentLayout.setLayoutParams(params2);
                // 레이아웃이 완성된 후에는 더 이상 호출되지 않도록 해야 함
                vscrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Must be set before any refresh path or updateRainState runs, since those call widgetUpdater
     * directly.
     */
    public static void setWidgetUpdater(AddressPickerListener listener) {
        widgetUpdater = listener;
    }

    /**
     * Called from a worker thread. getActivity() has to be non-null when the result arrives.
     */
    private void postWeatherUi(WeatherFetchTask.CurrentWeather result) {
        getActivity().runOnUiThread(() -> onWeatherUiReady(result));
    }

    /**
     * Refetches only when no weather is cached or it is stale, then recomputes sun and moon and
     * draws the gauge without animation.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context mContext = MainActivity.getAppContext();
        long stampMillis = Calendar.getInstance().getTimeInMillis();
        // 10분동안은 데이터 자동 갱신 하지 않는다.
        if (cachedWeather == null || stampMillis - cachedWeather.observedAt > 10 * 60 * 1000) {
            try {
                LocationInfo sidoGugun = null;
                Log.d("wlife", "todayfrag의 onResume내에서 새로고침 실행됨");
                SharedPreferences pref = mContext.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
                boolean isAutoSearch = pref.getBoolean("autoSearch", false);
                if (isAutoSearch) {
                    // Auto search reads the stored "dongData" location. A null result throws at
                    // dongName, and the outer catch then skips the sun and moon update as well.
                    sidoGugun = (LocationInfo) ObjectFileStore.getInstance().loadObject(mContext, "dongData");
                    String dongName = sidoGugun.dongName;

                    if (dongName != null) {
                        widgetUpdater.showMessage(dongName);
                        refreshAllData(mContext, sidoGugun);
                    }
                } else {
                    sidoGugun = MainActivity.dongList.get(selectedIndex);
                    refreshAllData(mContext, sidoGugun);
                }
                // 일출일몰 계산
                try {
                    loadSunMoonData(null, mContext, sidoGugun);
                    semiCircle.setPointAngle(sunPercent);
                    semiCircle.setForecast(moonAngle, moonAges);
                    semiCircle.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.d("wlife", "todayfrag의 onResume 실행됨");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    void updateRainState(boolean first, boolean second) {
        // Forwards the two rain and snow flags to widgetUpdater, which must already be set.
        widgetUpdater.onRainSnowChanged(first, second);
    }

    @Override
    public void onLocationChanged(int index, LocationInfo location) {
    }

    /**
     * Order matters: the root view goes into viewCache before anything looks it up, and
     * resolveSelectedDong runs before setupViews reads dongList at selectedIndex. With no cached
     * weather the saved copy is drawn while a mode 1 fetch runs; otherwise the caches are redrawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_today_weather, container, false);
        viewCache.put("view", rootView);
        Log.d("wlife", "투데이웨터드래그의 onCreateView 메소드 실행");
        appContext = MainActivity.getAppContext();
        adView = rootView.findViewById(R.id.adView);
        loadAd(adView);
        resolveSelectedDong(appContext);
        setupViews(appContext, getActivity(), rootView);

        if (MainActivity.autoSearch) {
            currentLocation = MainActivity.currentDong;
        } else if (!MainActivity.dongList.isEmpty()) {
            currentLocation = MainActivity.dongList.get(selectedIndex);
        }
        // Only reached when auto search is on but currentDong is null; it then falls back to the
        // manually selected dong.
        if (currentLocation == null && !MainActivity.dongList.isEmpty()) {
            currentLocation = MainActivity.dongList.get(selectedIndex);
        }
        if (currentLocation != null) {
            // 데이터 로드
            if (cachedWeather == null) {
                restoreCachedWeather(rootView);
                progressLayout = viewCache.get("view").findViewById(R.id.progress);
                showProgress(appContext, progressLayout);
                new WeatherFetchTask(appContext, this, currentLocation.dongCode, 1)
                        .execute(currentLocation.regionName);
            } else {
                // 캐시된 데이터로 뷰 복원
                reloadAfterImageChange();
                showYesterdayTemps(rootView, cachedWeather);
            }
            loadDustValues(appContext, currentLocation);
            // A known UV index is reused through onDataReady instead of starting another
            // UvIndexTask.
            if (uvIndex < 0) {
                new UvIndexTask(this, appContext).execute(currentLocation.dongCode, currentLocation.regionName);
            } else {
                onDataReady();
            }
        } else {
            Toast.makeText(appContext, "선택하신 동네가 리스트에 없습니다", Toast.LENGTH_SHORT).show();
        }
        if (cachedForecast != null) {
            updateWeeklyView(rootView, cachedForecast);
        }

        bindWindyToggle(rootView, appContext);
        loadPopupSettings(appContext);

        rootView.findViewById(R.id.miseTv_twb).setOnClickListener(view -> {
            showWeekWebView();
        });

        rootView.findViewById(R.id.day16).setOnClickListener(view -> {
            day16WebView();
        });

        return rootView;
    }

    /**
     * Shows the yesterday-weather button while the user drags down from the top of the vertical
     * scroll, and hides it on release. The start point is recorded only when scrollY is 0.
     */
    private class ScrollTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ScrollView scrollView = (ScrollView) view;
            LinearLayout tempButton = viewCache.get("view").findViewById(R.id.yesterdayWtBtn); // 어제 날씨 버튼

            tempButton.setClickable(true);
            float scrollY = scrollView.getScrollY();
            // 스크롤이 0일때만 touchStartY에 저장됨
            if (touchStartPending && scrollY == 0) {
                touchStartY = event.getY();
                touchStartPending = false;
            }
            // Once armed, a downward move reveals the button and ACTION_UP hides it and rearms.
            // Any other action, such as ACTION_DOWN, calls performClick.
            if (!touchStartPending) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        float currentY = event.getY();
                        if (currentY - touchStartY > 0) {
                            // 아래로 끌어내리면 버튼을 보이게 설정
                            tempButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // 스크롤이 끝나면 버튼을 다시 감춤
                        tempButton.setVisibility(View.GONE);
                        touchStartPending = true;
                        break;
                    default:
                        view.performClick(); // 클릭 이벤트 호출
                        break;
                }
            } else {
                tempButton.setVisibility(View.GONE);
            }
            // Returning false leaves the event to the ScrollView, so normal scrolling continues.
            return false;
        }
    }

    /**
     * Removes the observer added in setupViews so WeatherHelper stops calling update on a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        WeatherHelper.getInstance().deleteObserver(this);
    }

    /**
     * Receives dust measurement rows from WeatherHelper. An existing dustValues list gets its gaps
     * filled, is redrawn and saved; without one, a list is built from the rows only if
     * hasSavedDust is false. The first call also sets dustValid and replays dustDetail so the
     * large-screen chart can draw.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (refayout != null) {
            refayout.setRefreshing(false);
        }
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);

        // 반드시 null 체크를 해주어야 함
        dustRecords = (ArrayList<HashMap<String, String>>) arg;
        if (dustRecords != null) {
            if (dustValues != null) {
                replaceDefaultDust();
                updateDustPopup(dustValues);
                ObjectFileStore.getInstance().saveObject(MainActivity.getAppContext(), dustValues, dustSavedFile);
            } else if (!hasSavedDust) {
                ArrayList<String> dustValue = buildDustList();
                updateDustPopup(dustValue);
                ObjectFileStore.getInstance().saveObject(MainActivity.getAppContext(), dustValue, dustSavedFile);
            }
            if (!dustValid) {
                dustValid = true;
                onDataReceived(dustDetail);
            }

        }
    }
}
