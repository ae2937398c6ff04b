/*
 * Runs the main screen of a weather app: a pager of four repeating pages (today's weather for a
 * chosen dong, national weather, a picture page and themed regions), with a header that switches
 * between a dong dropdown, a title and a theme dropdown. The saved dong and theme lists sit in
 * static fields, are loaded through ObjectFileStore in onCreate and onRestart, and are written
 * back in onStop and after each edit. A dong joins the list by location search (permission dialog,
 * map screen, then findDongInDatabase), by the manual picker, or through auto search, which keeps
 * one saved dong and an hourly broadcast alarm. Dong temperatures come back from CityWeatherTask
 * through showTemperatures. Rain, snow, night and day choices drive applyWeatherBackground, whose
 * user images are picked from the gallery and stored as private PNG files.
 */
package com.ralvinex.cskim.weatherlife23;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import pl.droidsonroids.gif.GifDrawable;
import app.weather.AddressPickerListener;
import app.weather.CodeDatabaseHelper;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

/**
 * Serves as the listener for the navigation drawer and for the four background radio groups. The
 * overridden callbacks showTemperatures, onRainSnowChanged and showMessage also arrive here,
 * because this activity registers itself with CityWeatherTask and TodayWeatherFragment.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, RadioGroup.OnCheckedChangeListener, AddressPickerListener {

    public FirebaseAnalytics analytics; //구글 애널리틱스
    NavigationView navView;

    /**
     * Pager whose adapter is set only in setupPager, so it has no pages until a non-empty dongList
     * exists.
     */
    CustomViewPager pager;

    TodayWeatherFragment mainWeatherFragment; //todayWeather 화면 프래그먼트
    ThemeWeatherFragment themeFragment; //관심지역 화면 프래그먼트
    /**
     * Pages are numbered 0 to 1999 and repeat every four. Starting at 2000 / 2 = 1000, where 1000
     * % 4 = 0 is the today page, leaves about a thousand pages to swipe in either direction.
     */
    private int pageCount = 2000;

    /**
     * Set to the activity in onCreate and to the application context in onRestart. It is static so
     * that static helpers such as createDefaultThemes and getAppContext can reach it.
     */
    private static Context appContext;

    static HashMap<String, View> viewCache = new HashMap<>();

    /**
     * Shared theme list loaded from themeFileName.obj. The theme popup's adapter is built over it,
     * and each edit is saved back to that file.
     */
    static ArrayList<LocationInfo> themeList;
    /**
     * Index into dongList of the dong shown in the header. It is saved as mPosition in onStop,
     * read back in loadPreferences and onRestart, and reset to 0 by showFirstDong when it is out
     * of range.
     */
    static int dongPosition;
    static int themePosition;
    /**
     * Last pager position reported by onPageSelected.
     */
    static int currentPage;

    /**
     * True while the app has no saved dong and waits for a first one. It sends a denied permission
     * or a failed search to the manual picker, and it makes setupPager leave the pager at its
     * first position.
     */
    boolean pendingDongSelect = false;
    /**
     * True when the screen height is over 670 dp, as measured in onCreate.
     */
    public static boolean isLargeScreen;

    /**
     * True when the screen is wider than 380 dp; set as a side effect of getScreenHeightDp.
     */
    public static boolean isWideScreen;
    public static int screenWidthDp; //화면 폭
    /**
     * Screen width in dp minus 10, so a 411 dp wide screen gives 401.
     */
    public static int contentWidthDp; //contents 폭

    /**
     * Mirrors the autoSearch preference. When it is true, a location search result replaces the
     * saved dongData object instead of being added to dongList.
     */
    static boolean autoSearch = false;
    static SharedPreferences prefs = null;

    /**
     * Shared by the theme and dong popups, which inflate the same layout into it. It refers to
     * whichever popup was built last, and setupAutoSearchRadios reads it.
     */
    View popupContentView = null;
    PopupWindow dongPopup;
    PopupWindow themePopup;

    TextView dongText;
    TextView topText; //상단 바 헤더텍스트
    TextView themeText;

    ListView dongListView;
    ListView themeListView;
    /**
     * Saved dong list from dongFileName.obj. dongAdapter is built over it, and its order sets the
     * order of the city names sent to CityWeatherTask.
     */
    static ArrayList<LocationInfo> dongList;
    DongListAdapter dongAdapter = null;

    WeatherListAdapter themeAdapter = null;
    /**
     * Private file name that the next gallery pick is saved under, set by
     * BackgroundUserSetClickListener before the gallery opens.
     */
    private String pendingBackgroundFile;

    LinearLayout themeLayout; //관심지역 레이아웃
    LinearLayout contentLayout;
    LinearLayout dongLayout;

    PopupWindow backgroundPopup;
    View backgroundPopupView;
    /**
     * Each background index picks one of four options, 0 to 3, and 2 means the user's own image
     * file. onCheckedChanged saves them under preference keys of the same names.
     */
    static int dayBackgroundIndex;
    static int nightBackgroundIndex;
    static int rainBackgroundIndex;
    static int snowBackgroundIndex;

    ImageView dongArrow;
    ImageView themeArrow;
    AddressItem selectedAddress;

    /**
     * Dong being added or auto-searched. It is filled by handleSelectedAddress, handleSearchedDong
     * or the default location, and set to null once showTemperatures has added it.
     */
    static LocationInfo currentDong;
    // Set while fetchWeatherForCurrentDong's request for currentDong alone is out.
    boolean currentDongRequested = false;

    /**
     * Kept from openThemeSelector so that handleThemeResult knows whether the returned theme is a
     * custom address or a regular dong.
     */
    Boolean isCustomTheme = false;
    /**
     * Set by onRainSnowChanged and read by applyWeatherBackground, where rain takes priority over
     * snow.
     */
    Boolean isRaining = false;
    Boolean isSnowing = false;

    ObjectFileStore locationStore;

    /**
     * Three pixel sizes worked out in getScreenHeightDp from 60, 25 and 18 dp.
     */
    static float[] dpSizes;

    DrawerLayout drawerLayout;

    /**
     * Permission request codes matched in onRequestPermissionsResult. 300 comes from the dong
     * popup's current-location button, 700 from the explanation dialog and 400 from the storage
     * check.
     */
    final int locationPermissionCode = 300;
    final int coarseLocationPermissionCode = 350;
    final int storagePermissionCode = 400;
    final int fineLocationPermissionCode = 700;

    /**
     * Both ad views live in the exit popup and are resumed, paused and destroyed along with the
     * activity.
     */
    public AdView rectAdView;
    public AdView smartAdView;

    PopupWindow finishPopup;

    /**
     * The launchers are registered as fields, during construction, because
     * registerForActivityResult must be called before the activity is started. Each one passes its
     * result to the matching handler method below.
     */
    ActivityResultLauncher<Intent> themeSelectLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onThemeSelectResult(result));

    ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onGalleryResult(result));

    ActivityResultLauncher<Intent> dongSelectLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onDongSelectResult(result));

    ActivityResultLauncher<Intent> mapLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onNaverMapResult(result));

    ActivityResultLauncher<Intent> dongSearchLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onDongSearchResult(result));

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("wlog", "main activity의 on create 시작");
        // The translucent status bar is set before setContentView. The status_bar_margin view
        // below is then sized to the status bar height, so the header is not drawn under it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_main);

        // Assigned first because the steps below and the static helpers read appContext.
        appContext = this;

        locationStore = ObjectFileStore.getInstance();

        // The same preference file name is used in onRestart; both read positions and background
        // indexes from it.
        prefs = appContext
                .getSharedPreferences("prefFileName", Context.MODE_PRIVATE);

        //화면 폭 구하기
        measureScreenWidth();

        // initAds builds the exit popup and its two ad views, which onResume uses right after
        // onCreate.
        initAds();

        // 스테이터스 바 높이만큼 상단 여백을 맞춘다
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and the margin then
        // keeps its layout height.
        if (resourceId > 0) {
            int statusHeight = getResources().getDimensionPixelSize(resourceId);
            TextView statusBarMargin = findViewById(R.id.status_bar_margin);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBarMargin.getLayoutParams();
            layoutParams.height = statusHeight;
            statusBarMargin.setLayoutParams(layoutParams);
        }

        // getScreenHeightDp also sets isWideScreen and dpSizes, and returns 0 on error, which
        // makes the screen count as not large.
        if (getScreenHeightDp() > 670) {
            isLargeScreen = true;
        }
        else {
            isLargeScreen = false;
        }

        // Preferences are loaded before initAddress and loadThemeSelection, which read
        // dongPosition and themePosition and reset them to 0 when out of range.
        loadPreferences(prefs);

        drawerLayout = findViewById(R.id.drawer_layout);
        contentLayout = findViewById(R.id.content_main);

        TodayWeatherFragment.setWidgetUpdater(this);

        // These views are looked up before initAddress, because its showFirstDong writes into
        // dongText.
        dongLayout = findViewById(R.id.dongLayoutBtn);
        dongText = findViewById(R.id.dongBtn);
        topText = findViewById(R.id.topBtn);
        themeText = findViewById(R.id.themeBtn);

        dongArrow = findViewById(R.id.arrowDropDownBtn);
        themeArrow = findViewById(R.id.arrowDropDownBtn1);

        themeLayout = findViewById(R.id.themeLayout);

        pager = findViewById(R.id.fragment_container);

        navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        // The first menu item is checked to match the today page that the pager starts on.
        navView.getMenu().getItem(0).setChecked(true);

        ImageView slideBarBtn = findViewById(R.id.slideBarBtn);
        slideBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(navView);
            }
        });

        // initAddress may build the dong popup and pager at once. loadThemeSelection must come
        // before setupThemePopup, because the popup's adapter is built over themeList.
        initAddress(appContext);
        loadThemeSelection(appContext);
        setupThemePopup(appContext);
        setupThemeListener();

        // Runs after initAddress, so a saved dongData name, if any, replaces the header text that
        // showFirstDong wrote.
        initAutoSearch();

        // Tells every home screen widget class to refresh each time the activity is created.
        sendWidgetRefreshBroadcasts(this);

        // Closes the drawer and opens the privacy policy page in a browser through an ACTION_VIEW
        // intent.
        findViewById(R.id.personal_inform).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.START);

                Uri webpage = Uri.parse("https://blog.example/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                startActivity(intent);
            }
        });

        Log.d("wlog", "main activity의 on create 끝");
    }

    /**
     * Converts the default display's pixel width to dp. For example, 1080 px at density 2.625
     * gives 411 dp, and contentWidthDp becomes 401.
     */
    private void measureScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenWidthDp = (int) (metrics.widthPixels / metrics.density);
        contentWidthDp = screenWidthDp - 10;
    }

    /**
     * Starts the Mobile Ads SDK with sound muted, gets the Firebase Analytics instance and builds
     * the exit popup, whose two ad views share one request.
     */
    private void initAds() {
        MobileAds.initialize(appContext, status -> onAdInitialized(status));
        MobileAds.setAppMuted(true);

        analytics = FirebaseAnalytics.getInstance(this);

        setupFinishPopup(new AdRequest.Builder().build());
    }

    /**
     * With auto search on, the header shows the saved dongData dong, or the location flow starts
     * when none is saved. The hourly search alarm is then made sure to exist.
     */
    public void initAutoSearch() {
        autoSearch = prefs.getBoolean("autoSearch", false);
        if(autoSearch) {
            currentDong = (LocationInfo) locationStore.loadObject(appContext, "dongData");
            if (currentDong == null) {
                requestLocationPermission();
            } else {
                if (dongText != null) {
                    dongText.setText(currentDong.dongName);
                }
            }

            // ensureAlarmScheduled adds the alarm only when none is registered, so reopening the
            // app does not restart the hourly schedule.
            Intent alarmIntent = createSearchPositionIntent();
            ensureAlarmScheduled(alarmIntent);
        }
    }

    /**
     * Builds the theme dropdown: a focusable popup over themeList, with click to select, long
     * press to delete and its own ad. The dong-only controls of the shared layout are hidden.
     */
    private void setupThemePopup(Context context) {
        this.popupContentView = getLayoutInflater().inflate(R.layout.popup_window, null);

        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The last argument makes the popup focusable. With a background drawable set, a touch
        // outside it or the back key dismisses it.
        this.themePopup = new PopupWindow(this.popupContentView, width, height, true);
        this.themePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#212121")));

        themeAdapter = new WeatherListAdapter(appContext,
                R.layout.popup_window_list_item_theme, R.id.dongTv, themeList);

        themeListView = popupContentView.findViewById(R.id.list_view);
        themeListView.setDivider(new ColorDrawable(Color.GRAY));
        themeListView.setDividerHeight(1);

        themeListView.setAdapter(themeAdapter);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = popupContentView.findViewById(R.id.adViewRect1);
        adView.loadAd(adRequest);

        themeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The static themePosition is set first; onStop saves it as mThemePosition.
                themePosition = position;

                LocationInfo selItem = null;
                // getItem is read only when the position is inside the adapter, so a stale index
                // leaves selItem null and nothing is reloaded.
                if(themeAdapter != null && themeAdapter.getCount() > position) {
                    selItem = themeAdapter.getItem(position);
                }

                if(selItem != null) {
                    themeText.setText(selItem.themeName);
                }

                if(themePopup != null) {
                    themePopup.dismiss();
                }

                // A custom theme keeps its full address in dongCode (see handleThemeResult), so it
                // is loaded by name, and the return skips the regular reload. With no
                // themeFragment, the code falls through to the next block, which also does
                // nothing.
                if(selItem != null && selItem.isCustom) {
                    if (themeFragment != null) {
                        themeFragment.loadRegionByName(selItem.dongCode);
                        return;
                    }
                }

                if(selItem != null) {
                    if (themeFragment != null) {
                        themeFragment.reloadWeather(context);
                    }
                }
            }
        });

        themeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The name is read before the adapter removal, so the matching entry can still be
                // found in themeList afterwards.
                String selDongName = null;
                if(position < themeList.size()) {
                    selDongName = themeList.get(position).themeName;
                }

                // Keeps the same theme selected. For example, with themePosition 3, deleting item
                // 1 gives 2. Deleting the selected item leaves the index unchanged, so it then
                // points at the next theme.
                if(position < themePosition) {
                    themePosition = themePosition - 1;
                }

                if(themeAdapter != null && position < themeAdapter.getCount()) {
                    themeAdapter.remove(themeAdapter.getItem(position));
                    themeAdapter.notifyDataSetChanged();
                }

                int size = themeList.size();

                // Removes only the first themeList entry with that name, and nothing when the
                // position was outside the list.
                for (int i = 0; i < size; i++) {

                    if(selDongName == null) continue;

                    if(selDongName.equals(themeList.get(i).themeName)) {
                        themeList.remove(i);
                        break;
                    }
                }

                locationStore.saveList(context, themeList, "themeFileName.obj");

                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });

        themeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themeArrow.setImageResource(R.mipmap.arrow_drop_up);
                themePopup.showAsDropDown(v);
            }
        });

        // The same popup_window layout serves the dong popup; the add, current-location and auto
        // search controls are hidden here.
        LinearLayout dongPlusBtn = popupContentView.findViewById(R.id.dongPlusBtn);
        dongPlusBtn.setVisibility(View.GONE);
        LinearLayout currentDongPlusBtn = popupContentView.findViewById(R.id.currentDongPlusBtn);
        currentDongPlusBtn.setVisibility(View.GONE);
        LinearLayout autoSearchLayout = popupContentView.findViewById(R.id.auto_search_layout);
        autoSearchLayout.setVisibility(View.GONE);

        themePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 팝업윈도우가 닫힐 때 화살표를 되돌린다
            @Override
            public void onDismiss() {
                themeArrow.setImageResource(R.mipmap.arrow_drop_down);
            }
        });
    }

    /**
     * Builds the dong dropdown. Clicking an item shows that dong and reloads the today page. A
     * long press deletes the item. The plus buttons add a dong by picker or by current location,
     * and the auto search radios sit in the same popup.
     */
    private void setupDongPopup() {
        this.popupContentView = getLayoutInflater().inflate(R.layout.popup_window, null);

        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        this.dongPopup = new PopupWindow(this.popupContentView, width, height, true);
        this.dongPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#212121")));

        dongAdapter = new DongListAdapter(appContext,
                R.layout.popup_window_list_item, R.id.dongTv, dongList);

        dongListView = popupContentView.findViewById(R.id.list_view);
        dongListView.setDivider(new ColorDrawable(Color.GRAY));
        dongListView.setDividerHeight(1);

        dongListView.setAdapter(dongAdapter);

        AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = popupContentView.findViewById(R.id.adViewRect1);
        adView.loadAd(adRequest);

        dongListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // dongPosition is set before the adapter lookup, so a position beyond the adapter
                // still moves the saved index.
                dongPosition = position;

                LocationInfo selItem = null;
                if(dongAdapter!= null && dongAdapter.getCount() > position) {
                    selItem = dongAdapter.getItem(position);
                }

                if(selItem != null) {
                    dongText.setText(selItem.dongName);
                }

                if(dongPopup != null) {
                    dongPopup.dismiss();
                }

                // Sends the list's region names to CityWeatherTask again, since a single-dong
                // request may have replaced them.
                refreshDongPopupItems();

                if(selItem != null && mainWeatherFragment != null) {
                    // The false flag is passed for a dong chosen from the list; saveCurrentDong
                    // passes true for an auto-searched one.
                    mainWeatherFragment.reloadForLocation(appContext, selItem, false);
                }
            }
        });

        dongListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                String selDongName = null;
                if(position < dongList.size()) {
                    selDongName = dongList.get(position).dongName;
                }

                // Shifts the selection down when the deleted item is at or before it. For example,
                // dongPosition 2 with item 2 deleted gives 1, item 3 deleted with dongPosition 1
                // leaves it alone, and position 0 never goes below 0.
                if(dongPosition > 0 && dongPosition >= position){
                    dongPosition = dongPosition - 1;
                }

                if(dongAdapter != null && position < dongAdapter.getCount()) {
                    dongAdapter.remove(dongAdapter.getItem(position));
                    dongAdapter.notifyDataSetChanged();
                }

                // The loop removes the first dongList entry with the saved name; with a null name
                // it removes nothing.
                int size = dongList.size();

                for (int i = 0; i < size; i++) {

                    if(selDongName == null) continue;

                    if(selDongName.equals(dongList.get(i).dongName)) {
                        dongList.remove(i);
                        break;
                    }
                }

                locationStore.saveList(appContext, dongList, "dongFileName.obj");

                return true;
            }
        });

        LinearLayout currentDongPlusBtn = popupContentView.findViewById(R.id.currentDongPlusBtn);

        currentDongPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int fineLocState = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocState = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Permission is asked for only when both fine and coarse are missing, because
                // either one is enough to open the map screen.
                if (coarseLocState != PackageManager.PERMISSION_GRANTED && fineLocState != PackageManager.PERMISSION_GRANTED) {
                    // Permission요청
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionCode);
                }
                else {
                    openNaverMap();
                }
            }
        });

        LinearLayout dongPlusBtn = popupContentView.findViewById(R.id.dongPlusBtn);
        // Opens the manual picker; its result goes through dongSelectLauncher and adds the chosen
        // dong by way of fetchWeatherForCurrentDong.
        dongPlusBtn.setOnClickListener(v -> onDongPlusClick(v));

        // Must run here, while popupContentView still holds this popup's newly inflated view.
        setupAutoSearchRadios();

        // Opening the dropdown also starts a temperature request; see onDongLayoutClick.
        dongLayout.setOnClickListener(v -> onDongLayoutClick(v));

        this.dongPopup.setOnDismissListener(() -> onDongPopupDismiss());
    }

    /**
     * Wires the auto search radios in the dong popup. Turning it on saves the preference, starts a
     * location search and schedules the hourly alarm. Turning it off cancels the alarm and shows
     * the listed dong again.
     */
    void setupAutoSearchRadios() {
        RadioButton button_on = popupContentView.findViewById(R.id.auto_search_yes);
        RadioButton button_off = popupContentView.findViewById(R.id.auto_search_no);

        button_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                autoSearch = true;

                prefs.edit().putBoolean("autoSearch", autoSearch).apply();

                // Either shows the permission dialog or opens the map screen at once. Because
                // autoSearch is now true, the found dong is saved as dongData by
                // handleSearchedDong unless pendingDongSelect is set.
                requestLocationPermission();

                Intent alarmIntent = createSearchPositionIntent();
                // Scheduling with the same PendingIntent replaces any alarm already set for it.
                scheduleAutoSearchAlarm(alarmIntent);

                dongPopup.dismiss();
            }
        });

        button_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                autoSearch = false;
                cancelAutoSearchAlarm(createSearchPositionIntent());

                prefs.edit().putBoolean("autoSearch", autoSearch).apply();

                // Guards the lookup of dongList at dongPosition; any exception is printed and the
                // popup still closes.
                try {
                    LocationInfo selDong = dongList.get(dongPosition);
                    if(mainWeatherFragment != null &&
                            selDong != null) {
                        if(selDong.dongName != null)
                            dongText.setText(selDong.dongName);
                        mainWeatherFragment.reloadForLocation(appContext, selDong, false);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }

                dongPopup.dismiss();
            }
        });

        // setChecked does not run the click listeners above, so showing the saved state neither
        // schedules nor cancels the alarm.
        autoSearch = prefs.getBoolean("autoSearch", false);
        if (autoSearch) {
            button_on.setChecked(true);
        }
        else {
            button_off.setChecked(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both ad views exist from onCreate's initAds, which runs before the first onResume.
        rectAdView.resume();
        smartAdView.resume();

        Log.d("wlog", "메인액티비티의 on resume 호출되었습니다");
    }

    @Override
    protected void onPause() {
        super.onPause();
        rectAdView.pause();
        smartAdView.pause();

        Log.d("wlog", "메인액티비티의 on pause 호출되었습니다");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        rectAdView.destroy();
        smartAdView.destroy();

        Log.d("wlog", "메인액티비티의 on destroy 호출되었습니다");
    }

    /**
     * Loads the saved dongs into the static dongList. With at least one, it shows the selected
     * dong and builds the dong UI. With none, it marks a pending first selection and starts the
     * location flow; the UI is then built once a dong is found or picked.
     */
    public void initAddress(Context context) {
        locationStore = ObjectFileStore.getInstance();
        ArrayList<LocationInfo> list = locationStore.loadList(context, "dongFileName.obj");
        MainActivity.dongList = list;

        if(list != null && !list.isEmpty()) {
            showFirstDong();
            initDongUi();
        }
        else {
            // 저장된 동이 없으면 위치 검색부터 시작한다
            pendingDongSelect = true;
            requestLocationPermission();
        }
    }

    /**
     * Results are matched to dongList by index, so they must come back in the order
     * refreshDongPopupItems collected the city names. The one result of the single-city request
     * made by fetchWeatherForCurrentDong (currentDongRequested) is read as the temperature of
     * currentDong instead.
     */
    @Override
    public void showTemperatures(ArrayList<String> temperatures) {
        // Example for the index path: with three dongs and two results "5" and "7", the
        // temperatures become "5°", "7°" and "".
        int count = temperatures.size();
        if (count == 1 && currentDongRequested && currentDong != null) {
            // 한 개만 오면 현재 위치의 기온이다
            currentDongRequested = false;
            currentDong.temperature = temperatures.get(0) + "°";
            boolean inAdapter = false;

            // currentDong is added to the adapter and to dongList only when no entry with the same
            // dong name exists, checked separately for each. It is then saved and cleared.
            int size = dongAdapter.getCount();

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    LocationInfo item = dongAdapter.getItem(i);

                    if(item != null && item.dongName != null && item.dongName.equals(currentDong.dongName)) {
                        inAdapter = true;
                    }
                }
            }

            if(!inAdapter) {
                dongAdapter.add(currentDong);
            }
            dongAdapter.notifyDataSetChanged();

            int size1 = dongList.size();
            boolean checkDuplicate = false;

            for (int i = 0; i < size1; i++) {
                if(dongList.get(i) != null && dongList.get(i).dongName != null && dongList.get(i).dongName.equals(currentDong.dongName)) {
                    checkDuplicate = true;
                }
            }

            if(!checkDuplicate) {
                dongList.add(currentDong);
            }

            // Saved before currentDong is cleared, so the added dong survives a restart.
            ObjectFileStore.getInstance().saveList(appContext, dongList, "dongFileName.obj");

            // With both the flag and currentDong cleared, later replies take the index path.
            currentDong = null;
        }
        else {
            for (int i = 0; i < dongList.size(); i++) {
                try {
                    if(i < count) {
                        dongList.get(i).temperature = temperatures.get(i) + "°";
                    }
                    else {
                        dongList.get(i).temperature = "";
                    }
                }
                catch (Exception e) {
                    dongList.get(i).temperature = "";
                }
            }
            dongAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both flags are stored before the redraw, because applyWeatherBackground reads the fields and
     * not the arguments.
     */
    @Override
    public void onRainSnowChanged(final boolean rainResult, final boolean snowResult) {
        isRaining = rainResult;
        isSnowing = snowResult;

        applyWeatherBackground(appContext, false);
    }

    /**
     * A null message starts the location permission flow; any other text replaces the dong header.
     */
    @Override
    public void showMessage(String s) {
        if(s == null) {
            requestLocationPermission();
        }
        else if(dongText != null) {
            dongText.setText(s);
        }
    }

    /**
     * Builds the exit popup with its two ad views and the cancel and finish buttons. It inflates
     * into a local view, so the shared popupContentView field is left as it is.
     */
    private void setupFinishPopup(AdRequest adRequest) {
        View popupContentView = this.getLayoutInflater().inflate(R.layout.popup_finish, null);

        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

        this.finishPopup = new PopupWindow(popupContentView, width, height, true);
        this.finishPopup.setAnimationStyle(R.style.Animation);

        rectAdView = popupContentView.findViewById(R.id.adViewRect);
        rectAdView.loadAd(adRequest);

        smartAdView = popupContentView.findViewById(R.id.adViewSmart);
        smartAdView.loadAd(adRequest);

        popupContentView.findViewById(R.id.cancel_fin).setOnClickListener(v -> onCancelFinishClick(v));

        popupContentView.findViewById(R.id.finish_app).setOnClickListener(v -> onFinishAppClick(v));
    }

    @Override
    public void onBackPressed() {
        // 종료 확인 팝업을 띄운다
        finishPopup.showAtLocation(dongLayout, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("wlog", "메인액티비티의 on start 호출되었습니다");
    }

    /**
     * Reloads both lists and both positions from storage, because they are static and are saved in
     * onStop. From here on, appContext holds the application context.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        ObjectFileStore store = ObjectFileStore.getInstance();
        dongList = store.loadList(this, "dongFileName.obj");
        themeList = store.loadList(this, "themeFileName.obj");

        prefs = getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        dongPosition = prefs.getInt("mPosition", 0);
        themePosition = prefs.getInt("mThemePosition", 0);

        appContext = getApplicationContext();

        Log.d("wlog", "메인액티비티의 on Restart 호출되었습니다");
    }

    /**
     * Saves both lists and both positions on each stop, which is what onCreate and onRestart read
     * back.
     */
    @Override
    protected void onStop() {
        super.onStop();

        locationStore = ObjectFileStore.getInstance();
        locationStore.saveList(this, dongList, "dongFileName.obj");
        locationStore.saveList(this, themeList, "themeFileName.obj");

        prefs.edit().putInt("mPosition", dongPosition).putInt("mThemePosition", themePosition).apply();

        Log.d("wlog","메인액티비티의 on stop 호출되었습니다");
    }

    /**
     * Converts dp to whole pixels with the current display metrics; for example, 300 dp at density
     * 3 gives 900. If conversion fails, it returns the dp value unchanged.
     */
    public int dpToPx(int dp) {
        float px;
        try {
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        } catch(Exception e) {
            e.printStackTrace();
            Log.d("wlog", "dp to px 에러!!");
            return dp;
        }

        return (int) px;
    }

    /**
     * Returns the screen height in dp from the system display metrics, for example 2340 px / 2.625
     * = 891. As a side effect it sets isWideScreen and fills dpSizes. On error it returns 0 and
     * fills dpSizes with the raw dp numbers.
     */
    public int getScreenHeightDp() {
        dpSizes = new float[3];

        try {
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

            int heightPx = displayMetrics.heightPixels;
            int widthPx = displayMetrics.widthPixels;
            // At density 2.625 a 2340 px height gives 891.
            float density = displayMetrics.density;

            // For example, 1080 px / 2.625 = 411 dp, which is over 380, so the screen counts as
            // wide.
            if (widthPx / density > 380) {
                isWideScreen = true;
            }
            else {
                isWideScreen = false;
            }

            float scale = getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncating rounds to the nearest pixel; at density 2.625, 60 dp
            // gives 157.5 + 0.5 = 158.
            dpSizes[0] = (int) (60.0f * scale + 0.5f);
            dpSizes[1] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);
            dpSizes[2] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, displayMetrics);

            return (int) (heightPx / density);
        } catch(Exception e) {
            Log.d("wlog", "getScreenHeightDp 에러!! >> " + e.getMessage());

            dpSizes[0] = 60.0f;
            dpSizes[1] = 25.0f;
            dpSizes[2] = 18.0f;

            return 0;
        }
    }

    /**
     * Builds the dong popup, then the pager, then passes the dong region names to CityWeatherTask.
     * It is called from initAddress, handleSearchResult and handleSearchedDong, and each call
     * builds a new popup and pager adapter over the current dongList.
     */
    void initDongUi() {
        setupDongPopup();
        setupPager(pager);
        refreshDongPopupItems();
    }

    /**
     * Collects each dong's regionName in dongList order and hands the names and this callback to
     * CityWeatherTask's static setters. It does not start the task, so the order matches the index
     * mapping in showTemperatures.
     */
    private void refreshDongPopupItems() {
        ArrayList<String> cityNames = new ArrayList<>();
        for(LocationInfo info : dongList) {
            cityNames.add(info.regionName);
        }
        CityWeatherTask.setSelectedNames(cityNames);
        CityWeatherTask.setCallback(this);
    }

    /**
     * The rain index defaults to 1 and the other background indexes to 0. Positions are read here
     * and checked against list sizes in showFirstDong and loadThemeSelection.
     */
    private void loadPreferences(SharedPreferences preferences) {
        dayBackgroundIndex = preferences.getInt("dayBackgroundIndex", 0);
        nightBackgroundIndex = preferences.getInt("nightBackgroundIndex", 0);
        rainBackgroundIndex = preferences.getInt("rainBackgroundIndex", 1);
        snowBackgroundIndex = preferences.getInt("snowBackgroundIndex", 0);

        dongPosition = preferences.getInt("mPosition", 0);
        themePosition = preferences.getInt("mThemePosition", 0);
    }

    /**
     * Sets a new adapter. The pager jumps to the middle today page, 1000, unless a first dong
     * selection is pending; in that case it stays at position 0, also a today page since 0 % 4 is
     * 0, and the flag is cleared.
     */
    private void setupPager(CustomViewPager viewPager) {
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        if(!pendingDongSelect) {
            viewPager.setCurrentItem(pageCount / 2, false);
        }
        else {
            pendingDongSelect = false;
        }
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    /**
     * ThemeWeatherFragment reports theme clicks through a static listener, and each click opens
     * the theme picker.
     */
    private void setupThemeListener() {
        ThemeWeatherFragment.setClickListener((key, isCustom) -> openThemeSelector(key, isCustom));
    }

    /**
     * The theme key is handed to ThemeSelectActivity through its static theme field before launch;
     * isCustom is kept for handleThemeResult.
     */
    private void openThemeSelector(String key, Boolean isCustom) {
        this.isCustomTheme = isCustom;
        ThemeSelectActivity.theme = key;

        Intent intent = new Intent(appContext, ThemeSelectActivity.class);
        themeSelectLauncher.launch(intent);
    }

    /**
     * Maps every position to one of four fragments by position % 4. FragmentPagerAdapter calls
     * getItem only for a position that has no fragment yet.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;

        private MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
        }

        @Override
        public Fragment getItem(int position) {
            // 네 화면이 반복된다
            int page = position % 4;

           if (page == 0) {
               // FragmentPagerAdapter keeps one fragment per position, so positions 1000 and 1004
               // get separate TodayWeatherFragment instances; setPrimaryItem points the field at the
               // shown one.
               mainWeatherFragment = new TodayWeatherFragment();
               return mainWeatherFragment;
           } else if (page == 1) {
               return new NationalWeatherFragment();
           } else if (page == 2) {
               return new WeatherPictureFragment();
           } else if (page == 3) {
               themeFragment = new ThemeWeatherFragment();
               return themeFragment;
           }

           mainWeatherFragment = new TodayWeatherFragment();
           return mainWeatherFragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * Runs when a page becomes the shown one. A page of neither kind leaves both fields on the
         * last shown instance.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (object instanceof TodayWeatherFragment) mainWeatherFragment = (TodayWeatherFragment) object;
            if (object instanceof ThemeWeatherFragment) themeFragment = (ThemeWeatherFragment) object;
        }
    }

    /**
     * Keeps the header and the drawer's checked item in step with the page. Only the page number
     * modulo 4 matters.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float offset, int pixel) {

        }

        @Override
        public void onPageSelected(int position) {
            // All three header parts are hidden first, so exactly one is shown again below.
            MainActivity.this.dongLayout.setVisibility(View.GONE);
            MainActivity.this.topText.setVisibility(View.GONE);
            MainActivity.this.themeLayout.setVisibility(View.GONE);

            currentPage = position;

            // For example, position 1002 gives 2, the picture page with its fixed title.
            int newPage = position % 4;

            if(newPage == 0) {
                MainActivity.this.dongLayout.setVisibility(View.VISIBLE);
                MainActivity.this.navView.getMenu().getItem(0).setChecked(true);
                return;
            }
            if(newPage == 1) {
                MainActivity.this.topText.setVisibility(View.VISIBLE);
                MainActivity.this.topText.setText("전국날씨");
                MainActivity.this.navView.getMenu().getItem(1).setChecked(true);
                return;
            }
            if(newPage == 2) {
                MainActivity.this.topText.setVisibility(View.VISIBLE);
                MainActivity.this.topText.setText("날씨영상");
                MainActivity.this.navView.getMenu().getItem(2).setChecked(true);
                return;
            }
            if(newPage == 3) {
                MainActivity.this.themeLayout.setVisibility(View.VISIBLE);
                MainActivity.this.navView.getMenu().getItem(3).setChecked(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Replaces dongList with a new list holding only currentDong, at position 0, and saves it.
     * initDongUi must run afterwards so the adapter is rebuilt over the new list object.
     */
    void resetDongList() {
        dongList = new ArrayList<>();
        dongPosition = 0;
        dongList.add(currentDong);
        ObjectFileStore.getInstance().saveList(appContext, dongList, "dongFileName.obj");
    }

    /**
     * Creates the built-in theme list with one regular theme, selects it and saves it. It is
     * called when no usable theme list is stored, and it needs appContext to be set.
     */
    static void createDefaultThemes() {
        themeList = new ArrayList<>();
        LocationInfo item = new LocationInfo();
        item.themeName = "123골프클럽";
        item.dongCode = "4128158000";
        item.isCustom = false;
        item.dongName = "창릉동";
        item.regionName = "서울";
        item.sidoShortName = "서울";
        item.sidoName = "경기도";
        item.sigunguName = "고양시 덕양구";
        themeList.add(item);
        themePosition = 0;

        ObjectFileStore locationStore = ObjectFileStore.getInstance();
        locationStore.saveList(appContext, themeList, "themeFileName.obj");
    }

    /**
     * Explicit broadcast to ReceiverPourSearchPosi with a fixed action. Every call builds an equal
     * intent, so the three PendingIntent methods below all address the same PendingIntent.
     */
    Intent createSearchPositionIntent() {
        Intent intent = new Intent(appContext, ReceiverPourSearchPosi.class);
        intent.setAction("com.ralvinex.cskim.weatherlife23.SEARCH_POSITION");

        return intent;
    }

    /**
     * Repeats roughly hourly from now with RTC, which does not wake a sleeping device. The same
     * request code, 5050, is used in cancelAutoSearchAlarm and ensureAlarmScheduled.
     */
    void scheduleAutoSearchAlarm(Intent intent) {
        Calendar calendar = Calendar.getInstance();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 5050,
                intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_HOUR,
                    pendingIntent);
        }
    }

    /**
     * Cancels the alarm and then the PendingIntent itself. Without the second step, the
     * FLAG_NO_CREATE lookup in ensureAlarmScheduled would still find it and never schedule again.
     */
    void cancelAutoSearchAlarm(Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 5050,
                intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        pendingIntent.cancel();
    }

    private void ensureAlarmScheduled(Intent intent) {
        // 등록된 알람이 없을 때만 새로 등록한다
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 5050,
                intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) {
            scheduleAutoSearchAlarm(intent);
        }
    }

    /**
     * Clears pendingDongSelect before launching, so the initDongUi run by handleSearchResult lets
     * setupPager move to the middle page.
     */
    void openDongSelect() {
        pendingDongSelect = false;
        Intent intent = new Intent(appContext, DongSelectActivity.class);
        dongSearchLauncher.launch(intent);
    }

    /**
     * The map screen's result goes through mapLauncher to the handler that calls
     * handleSearchedDong.
     */
    public void openNaverMap() {
        Intent intent = new Intent(appContext, NaverMapActivity.class);
        mapLauncher.launch(intent);
    }

    /**
     * With neither location permission granted, it shows an explanation dialog whose positive
     * button requests fine location with code 700. With either one granted, it opens the map
     * screen at once. Cancelling the dialog does nothing further.
     */
    private void requestLocationPermission() {
        int fineLocState = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocState = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (fineLocState != PackageManager.PERMISSION_GRANTED && coarseLocState != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);

            alt_bld.setCancelable(true); //취소 가능
            alt_bld.setTitle("'동네' 자동 검색을 위해서는 다음 화면에서 '허용'이 필요합니다.");
            alt_bld.setMessage(" - 폰의 '위치'가 켜져 있어야 검색 가능\n\n - 다음 화면에서 '거부'를 선택하고 '동네 이름'을 직접 입력할 수 있습니다");

            alt_bld.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION}, fineLocationPermissionCode);
                        }
                    }
            );

            alt_bld.create().show();
        } else {
            openNaverMap();
        }
    }

    /**
     * Picks one image from external media. Any launch failure is printed and nothing else happens.
     */
    public void openGalleryPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");

            galleryLauncher.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes permission results. Fine and coarse location open the map screen on grant; on denial
     * they show a toast and, during first-run setup, fall back to the manual picker. Code 300 only
     * shows a toast on denial, and storage opens the gallery.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers empty results, and nothing is done for it.
        if(grantResults.length > 0) {
            if (requestCode == fineLocationPermissionCode) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openNaverMap();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(appContext != null && !this.isFinishing()) {
                        Toast.makeText(appContext,
                                "위치정보 사용 요청을 거부하셨습니다(현재위치 검색불가)", Toast.LENGTH_LONG)
                                .show();
                    }

                    if(pendingDongSelect) {
                        openDongSelect();
                    }
                }
            }
            else if (requestCode == coarseLocationPermissionCode) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openNaverMap();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(appContext != null && !this.isFinishing()) {
                        Toast.makeText(appContext,
                                "위치정보 사용 요청을 거부하셨습니다(현재위치 검색불가)", Toast.LENGTH_LONG)
                                .show();
                    }

                    if(pendingDongSelect) {
                        openDongSelect();
                    }
                }
            } else if(requestCode == locationPermissionCode){

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openNaverMap();

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(appContext != null && !this.isFinishing()) {
                        Toast.makeText(appContext,
                                "위치정보 사용 요청을 거부하셨습니다(현재위치 검색불가)", Toast.LENGTH_LONG)
                                .show();
                    }

                }
            } else if(requestCode == storagePermissionCode){

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGalleryPicker();

                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(appContext != null && !this.isFinishing()) {
                        Toast.makeText(appContext,
                                "사진파일 사용 요청을 거부하셨습니다", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }

    }

    /**
     * Returns the activity until onRestart, and the application context after it.
     */
    static Context getAppContext() {
        return appContext;
    }

    /**
     * Loads themeList and discards it when any custom theme has a dongCode shorter than 30
     * characters. An empty or missing list is replaced by the defaults. Then the clamped
     * themePosition's name is shown in the header.
     */
    public void loadThemeSelection(Context context) {
        // 여기저기 쓰이는 관심지역 데이터 초기화
        MainActivity.themeList = locationStore.loadList(context, "themeFileName.obj");

        if(MainActivity.themeList != null) {
            boolean deleteTheme = false;
            for(LocationInfo theme : MainActivity.themeList) {
                if(theme != null) {
                    // Custom themes store the full address in dongCode (see handleThemeResult), so
                    // this is a length check on that address.
                    if(theme.isCustom && theme.dongCode.length() < 30) {
                        deleteTheme = true;
                        break;
                    }
                }
            }

            if (deleteTheme == true) {
                // 코드가 짧은 사용자 관심지역이 있으면 목록을 새로 만든다
                MainActivity.themeList = null;
            }
        }

        //관심지역 최초 생성일때
        if(MainActivity.themeList == null || MainActivity.themeList.isEmpty()) {
            createDefaultThemes();
        }

        // For example, a saved position 4 with three themes becomes 0.
        if(themePosition >= themeList.size())
            themePosition = 0;
        themeText.setText(themeList.get(themePosition).themeName);
    }

    /**
     * Looks up the file path column for a content URI. Any failure, including a null cursor,
     * returns null, and the cursor is closed in every case.
     */
    public String getRealPathFromUri(Uri uri){
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch(Exception e) {
            Log.d("wlog", "getRealPathFromUri 에러!");
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Scales the longer side to maxResolution when it is larger, then halves both sides; a smaller
     * image keeps its size. For example, 1080x720 with maxResolution 540: height 720 * 0.5 = 360 /
     * 2 = 180 and width 540 / 2 = 270, giving 270x180.
     */
    public Bitmap resizeBitmapForUpload(Bitmap source, int maxResolution){
        int width = source.getWidth();
        int height = source.getHeight();

        if(width > height) {
            // landscape
            if(maxResolution < width) {
                height = (int) (height * ((float) maxResolution / width));
                height /= 2;
                width = maxResolution;
                width /= 2;
            }
        }
        else {
            // portrait
            if(maxResolution < height) {
                width = (int) (width * ((float) maxResolution / height));
                width /= 2;
                height = maxResolution;
                height /= 2;
            }
        }

        Log.d("wlog", "main activity의 resizeBitmapForUpload 실행");
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * After a gallery pick, redraws the preview of each background set to the user image, index 2,
     * and rechecks the radios. backgroundPopupView must already exist, which holds because the
     * gallery is opened from that popup.
     */
    public void applyUserBackgrounds() {
        // 사용자 이미지로 설정된 항목만 미리보기를 갱신한다
        if(dayBackgroundIndex == 2) {
            this.setSavedBitmapView("BackgroundImage.png", R.id.day_back_userset);
        }
        if(nightBackgroundIndex == 2) {
            this.setSavedBitmapView("BackgroundNightImage.png", R.id.night_back_userset);
        }
        if(rainBackgroundIndex == 2) {
            this.setSavedBitmapView("BackgroundRainImage.png", R.id.rain_back_userset);
        }
        if(snowBackgroundIndex == 2) {
            this.setSavedBitmapView("BackgroundSnowImage.png", R.id.snow_back_userset);
        }

        // Checking a button other than the checked one fires onCheckedChanged, which saves the new
        // index 2 to preferences.
        restoreBackgroundRadios();
    }

    /**
     * Fills all four user image previews, whatever the indexes are. A missing file yields null and
     * leaves that preview's text in place.
     */
    private void setupBackgroundDrawables() {
        setBackgroundDrawableView("BackgroundImage.png", R.id.day_back_userset);
        setBackgroundDrawableView("BackgroundNightImage.png", R.id.night_back_userset);
        setBackgroundDrawableView("BackgroundRainImage.png", R.id.rain_back_userset);
        setBackgroundDrawableView("BackgroundSnowImage.png", R.id.snow_back_userset);

        restoreBackgroundRadios();
    }

    /**
     * Relies on radio ids named after the index, for example index 3 gives day_back3, so only
     * indexes 0 to 3 have a button to check.
     */
    private void restoreBackgroundRadios() {
        // 저장된 인덱스에 해당하는 라디오 버튼을 id 이름으로 찾아 체크한다
        int dayId = getResources().getIdentifier("day_back" + dayBackgroundIndex, "id", getPackageName());
        ((RadioButton) backgroundPopupView.findViewById(dayId)).setChecked(true);
        int nightId = getResources().getIdentifier("night_back" + nightBackgroundIndex, "id", getPackageName());
        ((RadioButton) backgroundPopupView.findViewById(nightId)).setChecked(true);
        int rainId = getResources().getIdentifier("rain_back" + rainBackgroundIndex, "id", getPackageName());
        ((RadioButton) backgroundPopupView.findViewById(rainId)).setChecked(true);
        int snowId = getResources().getIdentifier("snow_back" + snowBackgroundIndex, "id", getPackageName());
        ((RadioButton) backgroundPopupView.findViewById(snowId)).setChecked(true);
    }

    /**
     * Builds a new background settings popup each time the menu item is chosen, sized to at least
     * 300 by 470 dp.
     */
    public void showBackgroundSettingPopup() {
        backgroundPopupView = this.getLayoutInflater().inflate(R.layout.popup_background_image_setting, null);
        this.backgroundPopup = new PopupWindow(this.backgroundPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        backgroundPopupView.setMinimumWidth(dpToPx(300));
        backgroundPopupView.setMinimumHeight(dpToPx(470));

        this.backgroundPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffffff")));

        // Radios are restored before the group listeners are set, so showing the saved choices
        // does not fire onCheckedChanged.
        this.setupBackgroundDrawables();

        RadioGroup dayRadios = backgroundPopupView.findViewById(R.id.day_back);
        dayRadios.setOnCheckedChangeListener(this);

        RadioGroup nightRadios = backgroundPopupView.findViewById(R.id.night_back);
        nightRadios.setOnCheckedChangeListener(this);

        RadioGroup rainRadios = backgroundPopupView.findViewById(R.id.rain_back);
        rainRadios.setOnCheckedChangeListener(this);

        RadioGroup snowRadios = backgroundPopupView.findViewById(R.id.snow_back);
        snowRadios.setOnCheckedChangeListener(this);

        // Each user image box gets its own listener instance; the view id decides which background
        // it sets.
        TextView dayUserSet = backgroundPopupView.findViewById(R.id.day_back_userset);
        dayUserSet.setOnClickListener(new BackgroundUserSetClickListener());

        TextView nightUserSet = backgroundPopupView.findViewById(R.id.night_back_userset);
        nightUserSet.setOnClickListener(new BackgroundUserSetClickListener());

        TextView rainUserSet = backgroundPopupView.findViewById(R.id.rain_back_userset);
        rainUserSet.setOnClickListener(new BackgroundUserSetClickListener());

        TextView snowUserSet = backgroundPopupView.findViewById(R.id.snow_back_userset);
        snowUserSet.setOnClickListener(new BackgroundUserSetClickListener());

        TextView completeButton = backgroundPopupView.findViewById(R.id.setBackCompleteBtn);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundPopup.dismiss();
            }
        });
    }

    /**
     * Marks the tapped category as using a user image and records its file name, then asks for
     * storage permission or opens the gallery. The preference is saved later, through
     * onCheckedChanged.
     */
    private class BackgroundUserSetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.day_back_userset: {
                    dayBackgroundIndex = 2;
                    pendingBackgroundFile = "BackgroundImage.png";
                    break;
                }
                case R.id.night_back_userset: {
                    nightBackgroundIndex = 2;
                    pendingBackgroundFile = "BackgroundNightImage.png";
                    break;
                }
                case R.id.rain_back_userset: {
                    rainBackgroundIndex = 2;
                    pendingBackgroundFile = "BackgroundRainImage.png";
                    break;
                }
                case R.id.snow_back_userset: {
                    snowBackgroundIndex = 2;
                    pendingBackgroundFile = "BackgroundSnowImage.png";
                    break;
                }
            }

            checkStoragePermissionAndPick();
        }
    }

    /**
     * With read permission granted it opens the gallery; otherwise it requests permission with
     * code 400, and a grant opens the gallery from onRequestPermissionsResult.
     */
    public void checkStoragePermissionAndPick() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGalleryPicker();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionCode);
        }
    }

    /**
     * Sets currentDong from the picked address, then requests its temperature, which adds it to
     * the list unless its name is already there.
     */
    private void handleDongSelectResult(Intent data) {
        handleSelectedAddress(data);

        fetchWeatherForCurrentDong();
    }

    /**
     * The drawer is closed first for every item. Pager items jump to positions 1000 to 1003, whose
     * % 4 is the page index. The other items open screens, the store page or the background popup.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if(drawerLayout == null) {
            drawerLayout = findViewById(R.id.drawer_layout);
        }

        drawerLayout.closeDrawer(GravityCompat.START);

        // A null item maps to 0, which matches no menu id, so only the drawer closes.
        int id = item != null ? item.getItemId() : 0;
        if (id == R.id.nav_map) {
            // 1001 % 4 = 1, the national weather page.
            pager.setCurrentItem(1001, true); //전국날씨
        } else if (id == R.id.nav_rest_setting) {

            Intent intent = new Intent(appContext, SettingExplainActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_estimate) {

            // A market scheme view intent opens this app's store listing.
            Uri uri = Uri.parse("market://details?id=com.ralvinex.cskim.weatherlife23");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } else if (id == R.id.nav_background) {
            showBackgroundSettingPopup();
            // The animation style is set before showAtLocation, since it takes effect when the
            // popup is next shown.
            backgroundPopup.setAnimationStyle(R.style.AnimationPopup);
            this.backgroundPopup.showAtLocation(dongLayout, Gravity.CENTER_HORIZONTAL, 0, 0);

        } else if(id == R.id.nav_theme){

            pager.setCurrentItem(1003, true);

        } else if(id == R.id.nav_image){

            pager.setCurrentItem(1002, true);

        } else if(id == R.id.nav_dong){

            pager.setCurrentItem(1000, true);

        } else if(id == R.id.nav_alarm){
            startActivity(new Intent(appContext, AlarmSettingActivity.class));
        }

        return true;
    }

    /**
     * Sends the same FromMain action as an explicit broadcast to each widget provider class
     * listed, one intent per class.
     */
    private void sendWidgetRefreshBroadcasts(Context context) {
        // 모든 위젯에 새로고침을 알린다
        Intent i = new Intent(context, WeatherLifeWidget11.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget21.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget22.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget33.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget41.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget41Hour.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget41Time.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget41Time2.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget41Week.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget42Hour.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget42Week.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget42Week2.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);

        i = new Intent(context, WeatherLifeWidget43.class);
        i.setAction("com.ralvinex.cskim.weatherlife23.FromMain");
        context.sendBroadcast(i);
    }

    /**
     * RESULT_OK with data goes to handleSearchedDong, and RESULT_OK without data does nothing. A
     * failed search during auto search only shows a short toast. Otherwise a long toast is shown,
     * and during first-run setup the manual picker opens.
     */
    private void onNaverMapResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                handleSearchedDong(data);
            }
            return;
        }

        //알람에서 실행
        if (autoSearch) {
            if (appContext != null && !this.isFinishing()) {
                Toast.makeText(appContext, "현재 위치 검색 안됨", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (appContext != null && !this.isFinishing()) {
            Toast.makeText(appContext, "검색 안됨. 관심지역으로 찾아 주세요~", Toast.LENGTH_LONG).show();
        }

        if (pendingDongSelect) {
            openDongSelect();
        }
    }

    /**
     * Result of the manual picker launched by openDongSelect; handleSearchResult builds the dong
     * list for either outcome.
     */
    private void onDongSearchResult(ActivityResult result) {
        // A search left without a pick still builds the list, on the default location.
        Intent data = result.getData();
        handleSearchResult(data, result.getResultCode());
    }

    /**
     * The theme, gallery and dong pickers are handled only on RESULT_OK; a cancel changes nothing.
     */
    private void onThemeSelectResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            handleThemeResult(data);
        }
    }

    private void onGalleryResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            handleGalleryImage(data);
        }
    }

    private void onDongSelectResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            handleDongSelectResult(data);
        }
    }

    /**
     * The index is read from the group's checked id rather than checkedId; each id belongs to one
     * group, so only that group's index changes. The background is then redrawn and all four
     * indexes are saved.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getCheckedRadioButtonId()) {
            case R.id.day_back0:
                dayBackgroundIndex = 0;
                break;
            case R.id.day_back1:
                dayBackgroundIndex = 1;
                break;
            case R.id.day_back2:
                dayBackgroundIndex = 2;
                break;
            case R.id.day_back3:
                dayBackgroundIndex = 3;
                break;

            //night_back
            case R.id.night_back0:
                nightBackgroundIndex = 0;
                break;
            case R.id.night_back1:
                nightBackgroundIndex = 1;
                break;
            case R.id.night_back2:
                nightBackgroundIndex = 2;
                break;
            case R.id.night_back3:
                nightBackgroundIndex = 3;
                break;

            //rain_back
            case R.id.rain_back0:
                rainBackgroundIndex = 0;
                break;
            case R.id.rain_back1:
                rainBackgroundIndex = 1;
                break;
            case R.id.rain_back2:
                rainBackgroundIndex = 2;
                break;
            case R.id.rain_back3:
                rainBackgroundIndex = 3;
                break;

            //snow_back
            case R.id.snow_back0:
                snowBackgroundIndex = 0;
                break;
            case R.id.snow_back1:
                snowBackgroundIndex = 1;
                break;
            case R.id.snow_back2:
                snowBackgroundIndex = 2;
                break;
            case R.id.snow_back3:
                snowBackgroundIndex = 3;
                break;
        }

        applyWeatherBackground(appContext, false);

        //background save
        prefs.edit()
                .putInt("dayBackgroundIndex", dayBackgroundIndex)
                .putInt("nightBackgroundIndex", nightBackgroundIndex)
                .putInt("rainBackgroundIndex", rainBackgroundIndex)
                .putInt("snowBackgroundIndex", snowBackgroundIndex)
                .apply();
    }

    /**
     * Loads the picked image at a quarter of its size and turns a landscape image upright. It then
     * limits the image to half the screen width, saves it under pendingBackgroundFile and redraws
     * the previews and the background. A failure, including an image that cannot be decoded, is
     * logged and nothing is saved.
     */
    private void handleGalleryImage(Intent data) {
        try {
            Uri imageUri = data.getData();
            // The path only gates the work; the pixels are read from the URI itself.
            String imagePath = getRealPathFromUri(imageUri);

            if(imageUri != null && imagePath != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes a 4000x3000 photo as 1000x750.
                options.inSampleSize = 4;

                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }

                // 가로 이미지는 세로로 돌린다
                int degrees = 0;
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    degrees = 90;
                }

                Matrix matrix = new Matrix();
                matrix.preRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // For example, a 1080 px wide screen gives 540. A rotated 750x1000 image becomes
                // 750 * 0.54 = 405 / 2 = 202 wide and 540 / 2 = 270 high.
                int maxResolution = size.x / 2;

                bitmap = resizeBitmapForUpload(bitmap, maxResolution);

                Log.d("wlog", "이미지 resize 크기 >> " + bitmap.getByteCount());

                // Stored under the name chosen by BackgroundUserSetClickListener, which
                // applyWeatherBackground and the previews read back.
                saveBitmap(bitmap, pendingBackgroundFile);

                applyUserBackgrounds();
                applyWeatherBackground(appContext, false);
            }
        } catch(Exception e) {
            Log.d("wlog", "폴더에서 이미지 가져오기 에러!!");

            e.printStackTrace();
        }
    }

    /**
     * Builds a LocationInfo from the picked theme, adds it to the adapter and to themeList when no
     * theme of the same name exists in each, saves the list and reopens a rebuilt theme popup.
     */
    private void handleThemeResult(Intent data) {
        this.selectedAddress = (AddressItem) data.getSerializableExtra("selectedThemeAddress");
        Log.d("wlog","선택된 지역은 >> " + this.selectedAddress.themeName + " : " + this.selectedAddress.dongCode);

        boolean inAdapter = false;
        LocationInfo selectedInfo = new LocationInfo();

        selectedInfo.sidoName = selectedAddress.sidoName;
        // A custom theme keeps only its full address in dongCode, with its sido name and theme
        // name; the other location fields are copied only for regular themes.
        selectedInfo.dongCode = isCustomTheme ? selectedAddress.fullAddress : selectedAddress.dongCode;
        selectedInfo.themeName = selectedAddress.themeName;
        selectedInfo.isCustom = isCustomTheme;

        if(!isCustomTheme) {
            selectedInfo.sigunguName = selectedAddress.sigunguName;
            selectedInfo.dongName = selectedAddress.dongName;
            selectedInfo.regionName = selectedAddress.regionName;
            selectedInfo.sidoShortName = selectedAddress.sidoShortName;
            selectedInfo.column7 = selectedAddress.column7;
            selectedInfo.latitude = selectedAddress.latitude;
            selectedInfo.longitude = selectedAddress.longitude;
        }

        int size = themeAdapter.getCount();

        if(size > 0) {
            for (int i = 0; i < size; i++) {
                LocationInfo item = themeAdapter.getItem(i);

                if(item != null && selectedInfo.themeName.equals(item.themeName)) {
                    inAdapter = true;
                }
            }
        }

        if(!inAdapter) {
            themeAdapter.add(selectedInfo);
            themeAdapter.notifyDataSetChanged();
        }

        boolean checkDuplicate = false;

        for (LocationInfo item : themeList) {
            if (selectedInfo.themeName.equals(item.themeName)) {
                checkDuplicate = true;
            }
        }

        if(!checkDuplicate) {
            themeList.add(selectedInfo);
        }

        ObjectFileStore.getInstance().saveList(appContext, themeList, "themeFileName.obj");

        // Rebuilds the popup with a new adapter over themeList; this also replaces the shared
        // popupContentView.
        setupThemePopup(getAppContext());
        themePopup.showAsDropDown(themeLayout);
    }

    /**
     * This asks CityWeatherTask for the temperature of currentDong alone, and showTemperatures then
     * takes its one-result path and appends currentDong to the list. A dong already in the list
     * starts no request, so nothing is added.
     */
    private void fetchWeatherForCurrentDong() {
        int size = dongList.size();
        String dongName = currentDong.dongName;
        boolean checkDuplicate = false;

        // 이미 목록에 있는 동이면 다시 조회하지 않는다
        if (dongName != null) {
            for (int i = 0; i < size; i++) {
                if(dongName.equals(dongList.get(i).dongName)) {
                    checkDuplicate = true;
                    break;
                }
            }
        }

        if(checkDuplicate == false) {
            ArrayList<String> cityNames = new ArrayList<>();
            cityNames.add(currentDong.regionName);
            Log.d("wlog", "city name 사이즈 입니다 >> " + cityNames.size());
            // The static names replace those set by refreshDongPopupItems, and onDongLayoutClick
            // sets them again before its next run.
            CityWeatherTask.setSelectedNames(cityNames);
            CityWeatherTask.setCallback(MainActivity.this);
            // Set before the task starts, so the reply can be told apart in showTemperatures.
            currentDongRequested = true;
            new CityWeatherTask(appContext).execute();
        }
    }

    /**
     * Uses the picked address on RESULT_OK, or the default location from WidgetHelper otherwise.
     * Either way, the dong list restarts with that one dong and the dong UI is built.
     */
    private void handleSearchResult(Intent data, int resultCode) {
        if (resultCode == RESULT_OK) {
            handleSelectedAddress(data);
        } else {
            currentDong = WidgetHelper.createDefaultLocation();
        }

        resetDongList();
        showFirstDong();
        initDongUi();
    }

    /**
     * Reads the sido, gu and dong names returned by the map screen and looks them up in the
     * address table. A match is used for first-run setup, saved as the auto-search dong, or added
     * to the list, in that order of precedence. With no match, a toast is shown and first-run
     * setup falls back to the manual picker.
     */
    private void handleSearchedDong(Intent data) {
        String[] searchedInfo = new String[3];
        searchedInfo[0] = data.getStringExtra("sido");

        Log.d("wlog", "시도 입니다 >> " + searchedInfo[0]);
        searchedInfo[1] = data.getStringExtra("gu");
        searchedInfo[2] = data.getStringExtra("dongName");
        LocationInfo row = findDongInDatabase(appContext, searchedInfo);
        // When nothing matches, currentDong is left as an empty LocationInfo.
        currentDong = row != null ? row : new LocationInfo();
        boolean dongOK = row != null;

        if(dongOK) {
            if(appContext != null && !this.isFinishing() && !autoSearch) {
                // A result equal to that one dong name gets a toast asking the user to check that
                // location is on, instead of the found message.
                if("명동".equals(searchedInfo[2])) {
                    Toast.makeText(appContext, "'위치'가 켜져 있는지 폰을 확인 하세요~", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(appContext, "'" + searchedInfo[2] + "'이 검색 되었습니다", Toast.LENGTH_LONG).show();
                }
            }

            // First-run setup wins over auto search, so a first dong always starts the list.
            if (pendingDongSelect) {
                resetDongList();
                showFirstDong();
                initDongUi();
                pendingDongSelect = false;
            } else if (autoSearch) {
                saveCurrentDong();
            } else {
                fetchWeatherForCurrentDong();
            }
        }
        else {
            if(appContext != null && !this.isFinishing() && !autoSearch) {
                Toast.makeText(appContext, "검색된 '" + searchedInfo[2] + "'이 db에 없음. 관심지역에서 찾아 주세요~", Toast.LENGTH_LONG).show();
            }

            if (pendingDongSelect) {
                openDongSelect();
            }
        }
    }

    /**
     * Shows the searched dong, saves it as dongData when its dong or sido name differs from the
     * stored one, and reloads the today page for it.
     */
    private void saveCurrentDong() {
        if (dongText != null) {
            dongText.setText(currentDong.dongName);
        }

        LocationInfo savedDong = (LocationInfo) locationStore.loadObject(appContext, "dongData");
        // 저장된 동과 다르면 현재 동으로 바꿔 저장한다
        if (savedDong == null || !currentDong.dongName.equals(savedDong.dongName) || !currentDong.sidoName.equals(savedDong.sidoName)) {
            savedDong = currentDong;
            locationStore.saveObject(appContext, savedDong, "dongData");
        }

        // The reload uses savedDong, which is the new dong when it differed and the stored one
        // otherwise.
        if (mainWeatherFragment != null) {
            mainWeatherFragment.reloadForLocation(appContext, savedDong, true);
        }
    }

    /**
     * Writes the selected dong's name into the header, resetting dongPosition to 0 when it is past
     * the end; dongList must hold at least one entry.
     */
    void showFirstDong() {
        if(dongPosition >= dongList.size())
            dongPosition = 0;

        Log.d("wlog", "첫화면 상단 동데이터 >> " + dongList.get(dongPosition).dongName);
        dongText.setText(dongList.get(dongPosition).dongName);
    }

    /**
     * Copies the picked address's fields into a new currentDong, replacing any earlier one.
     */
    private void handleSelectedAddress(Intent data) {
        this.selectedAddress = (AddressItem) data.getSerializableExtra("selectedAddress");
        Log.d("wlog", "succes >> " + this.selectedAddress.dongCode);

        currentDong = new LocationInfo();

        currentDong.id = selectedAddress.id;
        currentDong.sidoName = selectedAddress.sidoName;
        currentDong.sigunguName = selectedAddress.sigunguName;
        currentDong.dongName = selectedAddress.dongName;
        currentDong.dongCode = selectedAddress.dongCode;
        currentDong.regionName = selectedAddress.regionName;
        currentDong.sidoShortName = selectedAddress.sidoShortName;
        currentDong.column7 = selectedAddress.column7;
        currentDong.latitude = selectedAddress.latitude;
        currentDong.longitude = selectedAddress.longitude;
    }

    /**
     * This looks up the searched sido and dong in the "address" table and returns the matching
     * row (or null); MainActivity and LocationResolver both use it. Column 0 is the id, 1 is sido, 2 is gu, 3 is dong, 4 is code, 5 is city name, 6 is
     * region, and 7, 10 and 11 go to column7, latitude and longitude.
     */
    public static LocationInfo findDongInDatabase(Context context, String[] searchedInfo) {
        boolean found = false;
        String cSido = searchedInfo[0];
        String cGunGu = searchedInfo[1];
        Cursor cursor = null;
        String cTopGunGu = null;
        if(cGunGu != null) {
            // Only the first space-separated word of the gu is matched, so "X Y" is compared as
            // "X".
            cTopGunGu = searchedInfo[1].split(" ")[0].trim();
        }
        String cDong = searchedInfo[2];

        if (cSido != null && cDong != null) {
            // Removes all whitespace, Unicode separators and no-break spaces, so " A B " is
            // compared as "AB". Gu names are not stripped, and nothing is stripped when sido or
            // dong is null.
            cSido = cSido.replaceAll("\\s", "").replaceAll("\\p{Z}", "").replaceAll("\\u00a0","");
            cDong = cDong.replaceAll("\\s", "").replaceAll("\\p{Z}", "").replaceAll("\\u00a0","");
        }

        CodeDatabaseHelper db = CodeDatabaseHelper.getInstance(context);

        try {
            // When the query fails, cursor stays null and the method returns null.
            cursor = db.queryTable("address");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One row object is filled by each match; when nothing matches, null is returned.
        LocationInfo row = new LocationInfo();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String parentSido = cursor.getString(1);
                // Exact string matches of dong against column 3 and sido against column 1 over the
                // whole table, scanned row by row.
                if (cursor.getString(3).equals(cDong) && parentSido.equals(cSido)) {
                    row.id = cursor.getInt(0);
                    row.sidoName = cursor.getString(1);
                    row.sigunguName = cursor.getString(2);
                    row.dongName = cursor.getString(3);
                    row.dongCode = cursor.getString(4);
                    row.regionName = cursor.getString(5);
                    row.sidoShortName = cursor.getString(6);
                    row.column7 = cursor.getString(7);
                    row.latitude = cursor.getString(10);
                    row.longitude = cursor.getString(11);

                    // 구 이름까지 맞으면 바로 확정, 아니면 다음 후보를 계속 찾는다
                    if (cTopGunGu == null || cursor.getString(2).contains(cTopGunGu)) {
                        cursor.close();
                        return row;
                    }
                    // A row that matches sido and dong but not the gu is kept as a fallback while
                    // the scan goes on. If no row matches the gu, the last such row remains and
                    // that row is returned.
                    found = true;
                }
            }
            cursor.close();
        }

        return found ? row : null;
    }

    /**
     * Writes the bitmap as a PNG into app-private storage under the given name, replacing any
     * earlier file; errors are only logged.
     */
    private void saveBitmap(Bitmap bitmap, String fileName) {
        try{
            FileOutputStream fOut = openFileOutput(fileName, MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.close();
        }catch(Exception e){
            Log.d("wlog", "이미지 파일 저장 에러!");
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded; the stream is closed either way.
     */
    private Bitmap loadSavedBitmap(String fileName) {
        try (FileInputStream in = openFileInput(fileName)) {
            return BitmapFactory.decodeStream(in);
        }catch(Exception e){
            Log.d("wlog", "저장된 이미지 파일 불러오기 에러!!");
            return null;
        }
    }

    /**
     * Shows a half-size copy of the saved image as the preview box's background and clears its
     * text. It is skipped when no image can be loaded.
     */
    private void setBackgroundDrawableView(String fileName, int viewId) {
        Bitmap bitmap = loadSavedBitmap(fileName);
        bitmap = scaleBitmapHalf(bitmap);

        if(bitmap != null) {
            BitmapDrawable userSetDrawable = new BitmapDrawable(getResources(), bitmap);
            TextView userSetView = backgroundPopupView.findViewById(viewId);
            userSetView.setText("");
            userSetView.setBackground(userSetDrawable);
        }
    }

    /**
     * Same steps as setBackgroundDrawableView; used after a gallery pick for the categories set to
     * a user image.
     */
    private void setSavedBitmapView(String fileName, int viewId) {
        Bitmap bitmap = loadSavedBitmap(fileName);

        bitmap = scaleBitmapHalf(bitmap);

        if(bitmap != null) {
            BitmapDrawable userSetDrawable = new BitmapDrawable(getResources(), bitmap);
            TextView userSetView = backgroundPopupView.findViewById(viewId);
            userSetView.setText("");
            userSetView.setBackground(userSetDrawable);
        }
    }

    /**
     * Halves both sides, for example 540x720 to 270x360. A null bitmap or a side that would become
     * 0 throws, and the input is returned unchanged, null included.
     */
    private Bitmap scaleBitmapHalf(Bitmap bitmap) {
        try {
            return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()/2, bitmap.getHeight()/2, true);
        }catch (Exception e) {
            Log.d("wlog", "이미지 파일 크기 변환 에러!!");
            return bitmap;
        }
    }

    /**
     * Sets an animated GIF resource as the drawer layout's background; if the GIF cannot be read,
     * it uses the static sky drawable.
     */
    private void setGifBackground(Context context, int resourceId){
        try{
            GifDrawable gif = new GifDrawable(context.getResources(), resourceId);
            drawerLayout.setBackground(gif);

        } catch(IOException e){

            drawerLayout.setBackgroundResource(R.drawable.back_bluesky);
            e.printStackTrace();
        }
    }

    /**
     * The priority is rain, then snow, then night, then day. forceDefaultDay affects only the day
     * case, where it forces the first option. Each index is expected in 0 to 3; any other value leaves
     * the current background.
     */
    public void applyWeatherBackground(Context context, Boolean forceDefaultDay) {
        if(isRaining) {
            // A translucent black overlay, hex 60 of FF alpha, darkens the content over the rain
            // backgrounds, and the user image case clears it.
            contentLayout.setBackgroundColor(Color.parseColor("#60000000"));

            switch (rainBackgroundIndex) {
                case 0: {
                    setGifBackground(context, R.drawable.live_rainmush);
                    break;
                }
                case 1: {
                    setGifBackground(context, R.drawable.live_rainriver);
                    break;
                }
                case 2: {
                    contentLayout.setBackgroundColor(0);
                    setBackgroundFromFile("BackgroundRainImage.png");
                    break;
                }
                case 3: {
                    drawerLayout.setBackgroundResource(R.drawable.back_rain);
                    break;
                }
            }
        }
        else if(isSnowing) {

            // For snow, each case sets its own overlay: cases 1 and 3 darken the content, while 0
            // and 2 clear it.
            switch (snowBackgroundIndex) {
                case 0: {
                    contentLayout.setBackgroundColor(0);
                    setGifBackground(context, R.drawable.live_snowfall);
                    break;
                }
                case 1: {
                    contentLayout.setBackgroundColor(Color.parseColor("#60000000"));
                    setGifBackground(context, R.drawable.live_snow_stove);
                    break;
                }
                case 2: {
                    contentLayout.setBackgroundColor(0);
                    setBackgroundFromFile("BackgroundSnowImage.png");
                    break;
                }
                case 3: {
                    contentLayout.setBackgroundColor(Color.parseColor("#60000000"));
                    drawerLayout.setBackgroundResource(R.drawable.back_snowfall);
                    break;
                }
            }
        }
        else if(WeatherHelper.getInstance().isNight()){

            // Night and day backgrounds never use the overlay.
            contentLayout.setBackgroundColor(0);

            switch (nightBackgroundIndex) {
                case 0: {
                    setGifBackground(context, R.drawable.live_nightsky4);
                    break;
                }
                case 1: {
                    setGifBackground(context, R.drawable.lighthouses1);
                    break;
                }
                case 2: {
                    setBackgroundFromFile("BackgroundNightImage.png");
                    break;
                }
                case 3: {
                    drawerLayout.setBackgroundResource(R.drawable.back_night);
                    break;
                }
            }
        } else {
            contentLayout.setBackgroundColor(0);

            // For example, forceDefaultDay true with dayBackgroundIndex 2 still shows the first
            // day option rather than the user image.
            switch (forceDefaultDay? 0 : dayBackgroundIndex) {
                case 0: {
                    setGifBackground(context, R.drawable.live_sea);
                    break;
                }
                case 1: {
                    setGifBackground(context, R.drawable.live_dandelion1);
                    break;
                }
                case 2: {
                    setBackgroundFromFile("BackgroundImage.png");
                    break;
                }
                case 3: {
                    drawerLayout.setBackgroundResource(R.drawable.back_bluesky);
                    break;
                }
            }
        }
    }

    /**
     * Uses the saved user image at full size, or the static sky drawable when the file is missing
     * or cannot be decoded.
     */
    private void setBackgroundFromFile(String fileName) {
        Bitmap bitmap = loadSavedBitmap(fileName);

        if(bitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            drawerLayout.setBackground(bitmapDrawable);
        }
        else {
            drawerLayout.setBackgroundResource(R.drawable.back_bluesky);
        }
    }

    /**
     * Opens the manual picker; its result goes through dongSelectLauncher to
     * handleDongSelectResult.
     */
    private void onDongPlusClick(View v) {
        Intent intent = new Intent(appContext, DongSelectActivity.class);
        dongSelectLauncher.launch(intent);
    }

    /**
     * Names are refreshed in dongList order before the task runs, so the temperatures arrive
     * matching showTemperatures's index mapping.
     */
    private void onDongLayoutClick(View v) {
        dongArrow.setImageResource(R.mipmap.arrow_drop_up);
        dongPopup.showAsDropDown(v);
        refreshDongPopupItems();

        // A new task object is made for each opening, since an AsyncTask instance can execute only
        // once.
        new CityWeatherTask(appContext).execute();
    }

    /**
     * Puts back the down arrow that onDongLayoutClick changed when the popup opened.
     */
    private void onDongPopupDismiss() {
        dongArrow.setImageResource(R.mipmap.arrow_drop_down);
    }

    private void onCancelFinishClick(View v) {
        finishPopup.dismiss();
    }

    /**
     * Dismisses the popup before finishing, so it is not left attached to a closing window.
     */
    private void onFinishAppClick(View v) {
        finishPopup.dismiss();
        MainActivity.this.finish();
    }

    // 광고 초기화 완료 시 별도 처리는 없다
    private static void onAdInitialized(InitializationStatus status) {
    }
}
