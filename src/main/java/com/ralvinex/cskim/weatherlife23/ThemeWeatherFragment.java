/*
 * Shows weather for the selected theme location in one of two modes, chosen in chooseMode from the
 * location's isCustom flag. Theme mode fetches an hourly forecast with ForecastTask and hides the
 * dust panels; the other mode shows current and weekly weather plus dust data from
 * WeatherFetchTask, DustTask, DustForecastTask and the WeatherHelper observable. Views, the
 * location list and the last results sit in static fields, so the async callbacks (onDataReady,
 * onWeatherDataLoaded, onDataReceived, update) can reach them. onCreateView must run first: it
 * fills viewCache and prefs, loads the location list and then calls chooseMode. Display settings
 * are read from the "tPrefThemeSetting" preferences and written back after each content click.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import app.weather.StateListener;
import app.weather.UvIndexTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ThemeWeatherFragment extends WeatherFragment implements View.OnClickListener, Observer, WeatherCallback, StateListener, ForecastCallback {

    /**
     * Filled by loadLocationList, which keeps it non-empty and keeps locationIndex inside its
     * bounds.
     */
    static ArrayList<LocationInfo> locationList;
    /**
     * Static, so it is shared by every instance. The keys are "view", "swipeRefreshLayout" and
     * "mPopupLayout". Many methods dereference the "view" entry without a null check, so
     * onCreateView must have stored it first.
     */
    static HashMap<String, View> viewCache= new HashMap<>();
    private ProgressBar progressBar;
    /**
     * True for the hourly-only theme mode and false for the dust mode. chooseMode sets it from
     * isCustom, setupDustMode forces it to false and loadRegionByName forces it to true.
     */
    static Boolean themeEnabled = true;
    private TextView mountainBtn,golfBtn,fishingBtn,baseballBtn,skiBtn;
    /**
     * Set together with forecastData by onWeatherDataLoaded, and only when both results are
     * usable.
     */
    static WeatherFetchTask.CurrentWeather currentWeather;
    static WeatherFetchTask.ForecastData forecastData;
    /**
     * Set by onDataReceived, and only for results with more than three hours, so the large-screen
     * redraws can reuse it.
     */
    private static DustForecastTask.DustResult dustResult;
    /**
     * Assigned in onCreateView, so loadThemePrefs and onContentClick depend on onCreateView having
     * run.
     */
    static SharedPreferences prefs;
    /**
     * Last ForecastTask.result that had day labels. loadDustOrFetch redraws from it instead of
     * fetching when it has more than four day labels.
     */
    static WeatherFetchTask.CurrentWeather cachedWeather;
    static int locationIndex;
    static String regionName;
    /**
     * Stays -1 until onDataReady copies UvIndexTask.uvIndex in non-theme mode.
     */
    static int uvIndex=-1;
    LinearLayout containerLayout;
    RelativeLayout relativeContainer;

    /**
     * Hides the dust chart, dust text and arrow, then draws the hourly view. Every caller here
     * runs only in theme mode.
     */
    private void updateHourlyViewNoDust(View view, WeatherFetchTask.CurrentWeather currentWeather, int maxTemp, int minTemp) {
        View dustChart = view.findViewById(R.id.twbLayout9);
        View dustText = view.findViewById(R.id.miseTv_twb);
        View dustArrow = view.findViewById(R.id.arrow_down_layout);
        dustChart.setVisibility(View.GONE);
        dustText.setVisibility(View.GONE);
        dustArrow.setVisibility(View.GONE);
        this.updateHourlyView(view,currentWeather,maxTemp, minTemp);
    }

    private void loadAd(View view) {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = view.findViewById(R.id.adView);
        adView.loadAd(adRequest);
    }

    /**
     * Each key and default here must match what onContentClick writes back, or a setting would
     * reset between redraws.
     */
    private void loadThemePrefs() {
        hourlyScrollable = prefs.getBoolean("tScrollState",false);
        tempMode = prefs.getInt("tChartDrawStateInt",0);
        rainDetailVisible = prefs.getBoolean("tIsHumidity",true);
        weeklyScrollable= prefs.getBoolean("tWeekScrollState", true);
        windKmhMode= prefs.getBoolean("tIsKmPerHour", false);
    }

    public interface ThemeClickListener {
        void onThemeClick(String action, Boolean submissionOnly);
    }

    static ThemeClickListener themeClickListener;

    /**
     * The weekly-day button redraws only the weekly view. Any other content click redraws the
     * hourly view in theme mode or the current view in dust mode, then turns scrolling on or off
     * and scrolls to the top. Finally the five display settings are saved so the next
     * loadThemePrefs sees them.
     */
    @Override
    public void onContentClick(View v) {
        View view = viewCache.get("view");
        CustomScrollView scrollView = view.findViewById(R.id.scrollView);
        if( v.getId() == R.id.weekDAyBtn) {
            this.updateWeeklyView(viewCache.get("view"),forecastData);
        }
        else {
            if (themeEnabled) {
                if (cachedWeather != null) {
                    // Collections.max and min throw on an empty list, so hourTempValues must hold
                    // at least one value here.
                    this.updateHourlyViewNoDust(viewCache.get("view"), cachedWeather, Collections.max(cachedWeather.hourTempValues),
                            Collections.min(cachedWeather.hourTempValues));
                    scrollView.setEnableScrolling(hourlyScrollable);
                    scrollView.scrollTo(0, 0);
                }
            }
            else {
                this.updateCurrentWeather(viewCache.get("view"),currentWeather);
                // On large screens the dust forecast is drawn inline, so it is redrawn from the
                // last stored result.
                if (MainActivity.isLargeScreen && dustResult != null)
                    onDataReceived(dustResult);
                scrollView.setEnableScrolling(hourlyScrollable);
                scrollView.scrollTo(0, 0);
            }
        }
        prefs.edit().putBoolean("tScrollState", hourlyScrollable)
                .putInt("tChartDrawStateInt", tempMode)
                .putBoolean("tIsHumidity", rainDetailVisible)
                .putBoolean("tWeekScrollState", weeklyScrollable)
                .putBoolean("tIsKmPerHour", windKmhMode)
                .apply();
    }

    @Override
    public void onDustValuesLoaded(String area, ArrayList<String> warnings) {}


    /**
     * INVISIBLE hides the three setting views but keeps their space in the layout.
     */
    @Override
    void initSettingViews(TextView label, ImageView arrow, TextView option) {
        label.setVisibility(View.INVISIBLE);
        arrow.setVisibility(View.INVISIBLE);
        option.setVisibility(View.INVISIBLE);

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops WeatherHelper updates and settings callbacks from reaching this fragment after it
        // is destroyed.
        WeatherHelper.getInstance().deleteObserver(this);
        TodayWeatherFragment.settingsListeners.remove(this);
    }

    public void refreshDustPopup() {
        // Inflates the popup only once and reuses it. While getActivity() returns null, no entry is stored,
        // and the next call tries again.
        if (!viewCache.containsKey("mPopupLayout") && getActivity() != null) {
            View mPopupLayout = getActivity().getLayoutInflater().inflate(R.layout.popup_window_dust, null);
            viewCache.put("mPopupLayout", mPopupLayout);
        }
        if (dustRecords != null)
            this.loadDustForRegion(viewCache.get("view"), viewCache.get("mPopupLayout"),regionName,uvIndex);
    }

    /**
     * Switches to theme mode and fetches the forecast for the given name; the result arrives in
     * onDataReady.
     */
    public void loadRegionByName(String name) {
        this.showInformText();
        Context context    = MainActivity.getAppContext();
        this.showProgress(context);
        themeEnabled = true;
        new ForecastTask(this,name).execute();
    }

    /**
     * Reloads in dust mode. The list is loaded before get(locationIndex), and setupDustMode sets
     * themeEnabled to false and regionName before any result comes back. Dust records are fetched
     * only when none are held; otherwise the popup is redrawn from them.
     */
    public void reloadWeather(Context context) {
        showProgress(context);
        loadLocationList(context);
        setupDustMode(context);
        LocationInfo info= locationList.get(locationIndex);
        new WeatherFetchTask(context, this, info.dongCode,1).execute(info.regionName);
        if (dustRecords != null) {
            refreshDustPopup();
        }
        else
            new DustTask(context).execute(false);
        new DustForecastTask(this,context,info,false).execute();
    }

    /**
     * Takes the list from MainActivity, then from the stored file, then falls back to one built-in
     * location. The index is then clamped: a list of 2 with index 5 gives index 1.
     */
    void loadLocationList(Context context) {
        locationIndex = MainActivity.themePosition;
        locationList= MainActivity.themeList;
        if (locationList == null || locationList.isEmpty())
            locationList = ObjectFileStore.getInstance().loadList(context,"themeFileName.obj");
        // Fall back to a single default location when nothing is stored
        if (locationList == null || locationList.isEmpty()) {
            locationList = new ArrayList<>();
            LocationInfo locationInfo = new LocationInfo();
            locationInfo.themeName = "123골프클럽";
            locationInfo.dongCode = "4128158000";
            locationInfo.isCustom= false;
            locationInfo.dongName= "창릉동";
            locationInfo.regionName= "서울";
            locationInfo.sidoShortName= "서울";
            locationInfo.sidoName= "경기도";
            locationList.add(locationInfo);
            locationIndex =0;
        }
        if (locationList.size() <= locationIndex)
            locationIndex = locationList.size() - 1;
    }

    /**
     * Falls back to the default name when the index lookup throws or the location has no sidoName.
     */
    void loadRegionName(Context context) {
        try {
            regionName= locationList.get(locationIndex).sidoName;
        } catch (Exception ex) {
            regionName= "서울특별시";
            ex.printStackTrace();
        }
        if (regionName == null)
            regionName= "서울특별시";
    }

    /**
     * Used in theme mode. It fetches a fresh forecast when there is no cache or the cache has four
     * or fewer day labels, passing the dong code as the name; otherwise it redraws the hourly view
     * from the cache.
     */
    public void loadDustOrFetch(Context context) {
        this.showInformText();
        if (cachedWeather == null || cachedWeather.dayLabels.isEmpty() || cachedWeather.dayLabels.size() <= 4) {
            LocationInfo info = locationList.get(locationIndex);
            String locationname= info.dongCode;
            showProgress(context);
            new ForecastTask(this,locationname).execute();
        }
        else
            this.updateHourlyViewNoDust(viewCache.get("view"), cachedWeather, Collections.max(cachedWeather.hourTempValues),
                    Collections.min(cachedWeather.hourTempValues));
    }


    /**
     * Reloads the display settings and stops both progress indicators before redrawing. In theme
     * mode it takes the static ForecastTask.result and stops early when the result has no day
     * labels.
     */
    @Override
    public void onDataReady() {
        loadThemePrefs();
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) viewCache.get("swipeRefreshLayout");
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (themeEnabled) {
            if (ForecastTask.result != null) {
                cachedWeather = ForecastTask.result;
                if (cachedWeather.dayLabels.size() == 0)
                    return;
                this.updateHourlyViewNoDust(viewCache.get("view"), cachedWeather, Collections.max(cachedWeather.hourTempValues),
                        Collections.min(cachedWeather.hourTempValues));
            }
        }
        // themeEnabled is not changed in the branch above, so this block acts as its else branch.
        if (!themeEnabled) {
            uvIndex= UvIndexTask.uvIndex;
            refreshDustPopup();
        }
    }

    /**
     * Sets up the theme-mode layout: it hides the current and weekly panels, shows the fixed info
     * text and then resizes the panels.
     */
    public void showInformText() {
        LinearLayout upLayout =  viewCache.get("view").findViewById(R.id.up_layout);
        relativeContainer = viewCache.get("view").findViewById(R.id.bottom_week);
        TextView informBtn= viewCache.get("view").findViewById(R.id.inform_btn);
        informBtn.setText(" o 등산날씨는 시간별 날씨만 제공됩니다. \n\n o 산 정상의 날씨 입니다. \n\n\n * 화면 왼쪽의  '시간'  '온도'  '강수량'  등을 터치해 보세요~");
        upLayout.setVisibility(View.GONE);
        relativeContainer.setVisibility(View.GONE);
        informBtn.setVisibility(View.VISIBLE);
        this.setupLayoutSizes();
    }

    /**
     * Sizes the swipe card to 32% and the vertical scroll view to half of the screen height. For
     * example, a 2000 px screen gives a 640 px card and a 1000 px scroll view. After layout, both
     * bottom panels are set to the measured scroll height minus 2 dp.
     */
    public void setupLayoutSizes() {
        loadThemePrefs();
        Context context = MainActivity.getAppContext();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int scrollViewHeight = screenHeight / 2;
        final ScrollView scrollview=  viewCache.get("view").findViewById(R.id.scrollViewVertical);
        containerLayout=  viewCache.get("view").findViewById(R.id.bottom_current);
        relativeContainer= viewCache.get("view").findViewById(R.id.bottom_week);
        final LinearLayout vichartLayout=  viewCache.get("view").findViewById(R.id.bottomOfDust);
        final LinearLayout castlayout=  viewCache.get("view").findViewById(R.id.castLayout);
        LinearLayout.LayoutParams cardLayoutparams = (LinearLayout.LayoutParams) viewCache.get("swipeRefreshLayout").getLayoutParams();
        LinearLayout.LayoutParams scroViewlayoutparams=(LinearLayout.LayoutParams)scrollview.getLayoutParams();
        int cardHeight= (int) Math.round(screenHeight * 0.32);
        cardLayoutparams.height = cardHeight;
        scroViewlayoutparams.height = scrollViewHeight;
        viewCache.get("swipeRefreshLayout").setLayoutParams(cardLayoutparams);
        scrollview.setLayoutParams(scroViewlayoutparams);
        ViewTreeObserver vto= scrollview.getViewTreeObserver();
        // Size the bottom panels once the scroll view has been measured
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so it runs once per layout pass. Each call of
                // setupLayoutSizes registers a new listener.
                scrollview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int scrollHeight = scrollview.getMeasuredHeight();
                int height1= vichartLayout.getMeasuredHeight();
                int height2= castlayout.getMeasuredHeight();
               // A measured height of 100 px or less leaves maxScrollHeight unchanged, but the
               // panels are still resized.
               if (scrollHeight > 100)
                    WeatherFragment.maxScrollHeight = height1 + scrollHeight + height2;
                containerLayout= viewCache.get("view").findViewById(R.id.bottom_current);
                relativeContainer= viewCache.get("view").findViewById(R.id.bottom_week);
                LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
                LinearLayout.LayoutParams layoutparams2 = (LinearLayout.LayoutParams) relativeContainer.getLayoutParams();
                layoutparams.height = scrollHeight - dpToPx(2);
                layoutparams2.height = scrollHeight - dpToPx(2);
                containerLayout.setLayoutParams(layoutparams);
                relativeContainer.setLayoutParams(layoutparams2);
            }
        });
        CustomScrollView weatherScroll=viewCache.get("view").findViewById(R.id.scrollView);
        weatherScroll.setEnableScrolling(hourlyScrollable);
    }


    /**
     * Hides the previous bar, if any, and adds a new 150 by 150 px bar centred in progress_theme.
     * Earlier bars stay in the layout as hidden children.
     */
    public void showProgress(Context context) {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        RelativeLayout layout =  viewCache.get("view").findViewById(R.id.progress_theme);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#90A4AE"),
                android.graphics.PorterDuff.Mode.SRC_IN);
        RelativeLayout.LayoutParams rl= new RelativeLayout.LayoutParams(150,150);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar,rl );
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the big-font flag and redraws the dust popup only when the view, the popup and dust
     * records are all present.
     */
    @Override
    public void onStateChanged(Boolean newState, int index) {
        isBigFont = newState;
        View contentView = viewCache.get("view");
        View mPopupLayout = viewCache.get("mPopupLayout");
        if (contentView != null && mPopupLayout != null && dustRecords != null)
            loadDustForRegion(contentView, mPopupLayout, regionName,uvIndex);
    }

    /**
     * Shows the dust mode from cached data where possible. Without a cached current result it
     * starts a fetch. Without dust records or a region name it fetches both dust sources;
     * otherwise it redraws the popup and the stored forecast.
     */
    public void showCurrentCache(Context context) {
        setupDustMode(context);
        LocationInfo info= locationList.get(locationIndex);
        String locationname= info.dongCode;
        if (currentWeather != null && currentWeather.summaryLines != null) {
            this.updateCurrentWeather(viewCache.get("view"), currentWeather);
            if (forecastData != null)
                this.updateWeeklyView(viewCache.get("view"),forecastData);
        } else
            new WeatherFetchTask(context, this, locationname,1).execute(info.regionName);
        if (dustRecords == null || regionName == null) {
            new DustTask(context).execute(false);
            new DustForecastTask(this,context,info,false).execute();
        }
        else {
            refreshDustPopup();
            if (dustResult != null)
                onDataReceived(dustResult);
        }
        if (forecastData != null)
            this.updateWeeklyView(viewCache.get("view"),forecastData);
    }



    public void setupDustMode(Context context) {
        // java.util.Observable ignores an observer that is already registered, so repeated calls
        // do not cause duplicate updates.
        WeatherHelper.getInstance().addObserver(this);
        LinearLayout upLayout =  viewCache.get("view").findViewById(R.id.up_layout);
        relativeContainer = viewCache.get("view").findViewById(R.id.bottom_week);
        TextView informBtn=  viewCache.get("view").findViewById(R.id.inform_btn);
        upLayout.setVisibility(View.VISIBLE);
        relativeContainer.setVisibility(View.VISIBLE);
        informBtn.setVisibility(View.GONE);
        themeEnabled = false;
        // regionName is loaded before the layout is resized and before any dust data is drawn for
        // it.
        this.loadRegionName(context);
        this.setupLayoutSizes();
    }

    /**
     * Locations with isCustom set open in theme mode. All others, and any failed lookup, open in
     * dust mode.
     */
    public void chooseMode(Context context) {
        loadRegionName(context);
        try {
            LocationInfo locationInfo = locationList.get(locationIndex);
            themeEnabled = locationInfo.isCustom;
        } catch (Exception ex) {
            themeEnabled = false;
        }
        if (themeEnabled)
            this.loadDustOrFetch(context);
        else
            this.showCurrentCache(context);
    }

    /**
     * Maps each theme button to an action code, and only the mountain button sets submissionOnly.
     * An unlisted id passes a null code, and nothing happens when no listener is set.
     */
    @Override
    public void onClick(View v) {
        String code=null;
        boolean submissionOnly= false;
        switch (v.getId()){
            case R.id.mountainBtn : code= "mountain"; submissionOnly= true; break;
            case R.id.golfBtn : code="golf"; break;
            case R.id.fishingBtn : code="fishing"; break;
            case R.id.baseballBtn : code="baseball"; break;
            case R.id.skiBtn : code="ski"; break;
        }
        if (themeClickListener != null)
            themeClickListener.onThemeClick(code,submissionOnly);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view= inflater.inflate(R.layout.fragment_theme_weather,container,false);
        // Cached first because loadLocationList, chooseMode and the helpers it calls all look up
        // this entry.
        viewCache.put("view", view);
        Context context = this.getContext();
        // Uses the application context when getContext() returns null.
        if (context == null)
            context = MainActivity.getAppContext();
        this.loadAd(view);
        // Must be assigned before chooseMode, whose redraw paths read settings through
        // loadThemePrefs.
        prefs = context.getSharedPreferences("tPrefThemeSetting",Context.MODE_PRIVATE);
        this.loadLocationList(context);
        Typeface type = Typeface.createFromAsset(context.getResources().getAssets(),"Roboto-Thin.ttf");
        final TextView tempValueTxt=view.findViewById(R.id.tempBtn);
        tempValueTxt.setTypeface(type);
        mountainBtn= view.findViewById(R.id.mountainBtn);
        golfBtn= view.findViewById(R.id.golfBtn);
        fishingBtn= view.findViewById(R.id.fishingBtn);
        baseballBtn= view.findViewById(R.id.baseballBtn);
        skiBtn= view.findViewById(R.id.skiBtn);
        mountainBtn.setOnClickListener(this);
        golfBtn.setOnClickListener(this);
        fishingBtn.setOnClickListener(this);
        baseballBtn.setOnClickListener(this);
        skiBtn.setOnClickListener(this);
        SwipeRefreshLayout mSwipeRefreshLayout=view.findViewById(R.id.swipeRefreshBtn);
        viewCache.put("swipeRefreshLayout", mSwipeRefreshLayout);
        // On refresh the list is reloaded and the fetch for the current mode runs again. The
        // branch for an index past the end clamps the index, stops the spinner and reports that
        // the location was removed from the list.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Context context= MainActivity.getAppContext();
                        ThemeWeatherFragment.this.loadLocationList(context);
                            if (locationList.size() > locationIndex) {
                                LocationInfo info = locationList.get(locationIndex);
                                if (themeEnabled)
                                    new ForecastTask(ThemeWeatherFragment.this, info.dongCode).execute();
                                else {
                                    ThemeWeatherFragment.this.loadRegionName(context);
                                    new WeatherFetchTask(context, ThemeWeatherFragment.this, info.dongCode,2).execute(info.regionName);
                                    new DustTask(context).execute(false);
                                    new DustForecastTask(ThemeWeatherFragment.this, context, info, true).execute();
                                }
                            }
                                else {
                                if (locationList.size() > 0)
                                    locationIndex = locationList.size() - 1;
                                if (mSwipeRefreshLayout != null)
                                    mSwipeRefreshLayout.setRefreshing(false);
                                Toast.makeText(context, "해당 지역이 리스트에서 삭제되었습니다", Toast.LENGTH_SHORT).show();
                            }
                    }
                }
        );
        this.chooseMode(context);
        // The popup is inflated here unless refreshDustPopup already stored it during chooseMode.
        if (!viewCache.containsKey("mPopupLayout") && getActivity() != null) {
            View mPopupLayout = getActivity().getLayoutInflater().inflate(R.layout.popup_window_dust, null);
            viewCache.put("mPopupLayout", mPopupLayout);
        }
        TodayWeatherFragment.addSettingsListener(this);
        View dustArrow = view.findViewById(R.id.miseTv_twb);
        dustArrow.setBackgroundColor(Color.TRANSPARENT);
        View empty = view.findViewById(R.id.day16);
        empty.setVisibility(View.INVISIBLE);

        return view;
    }



    @Override
    public void onLocationChanged(int pos, LocationInfo info){ }

    /**
     * Called by WeatherHelper with new dust records. It always stops the indicators, but it
     * accepts the data only in dust mode, with a region name, and more than 10 s after the last
     * accepted update. For example, 5 s after the last one gives a diff of 5000, so the data is
     * ignored. With no stored timestamp the default of 0 lets the first update through.
     */
    @Override
    public void update(Observable o, Object data) {
        Context context = MainActivity.getAppContext();
        long timeStamp = System.currentTimeMillis();
        SharedPreferences sp =context.getSharedPreferences("prefTime", Context.MODE_PRIVATE);
        long diff = timeStamp - sp.getLong("timeStampDustTheme", 0);
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) viewCache.get("swipeRefreshLayout");
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // Accept new dust data at most once every 10 seconds
        if (!themeEnabled && regionName != null && diff > 10000) {
            if (data != null) {
                sp.edit().putLong("timeStampDustTheme", timeStamp).apply();
                // The observable's data must be a list of string maps, or this cast fails.
                dustRecords = (ArrayList<HashMap<String, String>>) data;
                refreshDustPopup();
            }
        }
    }

    /**
     * Stores the new flag, then redraws the popup and, on large screens, the inline dust chart so
     * both use it.
     */
    @Override
    public void onEnabledChanged(Boolean enabled) {
        krValue = enabled;
        View contentView = viewCache.get("view");
        View mPopupLayout = viewCache.get("mPopupLayout");
        if (contentView != null && mPopupLayout != null && dustRecords != null)
            loadDustForRegion(contentView, mPopupLayout, regionName,uvIndex);
        if (MainActivity.isLargeScreen && dustResult != null)
            onDataReceived(dustResult);
    }



    @Override
    public void onDataReceived(DustForecastTask.DustResult result) {
        // Results with three or fewer hours are dropped and do not replace the stored dustResult.
        if (result == null || result.hours.isEmpty() || result.hours.size() <= 3)
            return;
        try {
            dustResult= result;
            View contentView = viewCache.get("view");
            View mPopupLayout= viewCache.get("mPopupLayout");
            if (mPopupLayout == null && getActivity() != null) {
                mPopupLayout = getActivity().getLayoutInflater().inflate(R.layout.popup_window_dust, null);
                viewCache.put("mPopupLayout", mPopupLayout);
            }
            // Large screens draw the dust chart inline, and only once dust records exist. Other
            // screens fill the popup's hourly forecast and shrink bottom_gap to 5 dp.
            if (MainActivity.isLargeScreen) {
                if (dustRecords != null) {
                    contentView.findViewById(R.id.twbLayout9).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.miseTv_twb).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.arrow_down_layout).setVisibility(View.VISIBLE);
                    if (result.dateLabels.size() > 1) {
                        contentView.findViewById(R.id.mise_week_value).setVisibility(View.VISIBLE);
                        contentView.findViewById(R.id.mise_week).setVisibility(View.VISIBLE);
                    }
                    weekData= forecastData;
                    // 35 is kept when the short region name has no entry in the first dust record
                    // or its value does not parse as an integer.
                    int value=35;
                    try {
                        String shortRegionName= this.toShortRegionName(regionName);
                        value = Integer.parseInt(dustRecords.get(0).get(shortRegionName));
                    } catch(Exception e) {}
                    updateDustChart(MainActivity.getAppContext(), contentView, dustResult, currentWeather,value);
                }
            } else {
                mPopupLayout.findViewById(R.id.mise_popup_forecast).setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.height= this.dpToPx(5);
                contentView.findViewById(R.id.bottom_gap).setLayoutParams(lp);
                fillHourlyForecast(MainActivity.getAppContext(), mPopupLayout, dustResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so one listener serves every instance of this fragment.
     */
    public static void setClickListener(ThemeClickListener listener ){
        themeClickListener = listener;
    }

    /**
     * Stops the indicators every time, but replaces the stored results and redraws only when the
     * forecast has dates and the current result is present. Otherwise the previous results stay
     * shown.
     */
    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather currentWeather, WeatherFetchTask.ForecastData forecastData) {
        loadThemePrefs();
        View contentView = viewCache.get("view");
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) viewCache.get("swipeRefreshLayout");
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (forecastData != null && !forecastData.dates.isEmpty()
                && currentWeather != null) {
            // These assignments write the static fields, which onContentClick and showCurrentCache
            // later read.
            this.currentWeather= currentWeather;
            this.forecastData= forecastData;
            this.updateCurrentWeather(contentView, currentWeather);
            this.updateWeeklyView(contentView,forecastData);
        }
    }

}
