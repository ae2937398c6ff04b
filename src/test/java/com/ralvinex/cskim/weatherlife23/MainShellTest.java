/*
 * Drives MainActivity and the screens it opens through whole user flows: a first run with location
 * refused, the saved-dongs popup, the exit popup and drawer, the hourly auto search, interest
 * places and rain backgrounds. Results are checked both on screen and in what ObjectFileStore
 * saved under dongFileName.obj, themeFileName.obj and dongData. Some expected values are fetched
 * with Jsoup from the same weather pages, so the app and the check read one response. Static state
 * such as MainActivity.dongList outlives activities, which is why settle runs after every test.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

/** The main shell's jobs from MainActivity, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Text of the dongBtn header, which names the dong the shell shows.
     */
    private static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.dongBtn)).getText().toString();
    }

    /**
     * Reads the dong list back from its file rather than from MainActivity.dongList, so a check
     * proves the save happened.
     */
    private static ArrayList<LocationInfo> saved(MainActivity main) {
        return ObjectFileStore.getInstance().loadList(main, "dongFileName.obj");
    }

    /** No load that the test started reaches the next test. */
    @After
    public void settle() throws ReflectiveOperationException {
        Phone.settle();
    }

    /** The first run with location refused: MainActivity opens DongSelectActivity. */
    private static MainActivity refusedFirstRun() {
        Phone.boot(false, 37.5665, 126.9780);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The positive button of the first dialog leads on to the permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal is handed in directly, as the system would after the user denies.
        main.onRequestPermissionsResult(main.fineLocationPermissionCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        return main;
    }

    /** Location refused on the first run: the dong picked in DongSelectActivity becomes the list. */
    @Test
    public void firstRunWithoutLocationFallsBackToDongSearch() throws Exception {
        MainActivity main = refusedFirstRun();
        // Background tasks are queued here instead of run, so the popup can open before any answer
        // arrives.
        ArrayList<Runnable> answers = new ArrayList<>();   // slow answers: given when the test says
        ShadowPausedAsyncTask.overrideExecutor(answers::add);
        // The pick comes after the override, so the loads it starts also wait in answers.
        AddressItem picked = Phone.choose(main, "서초구 반포");

        assertEquals(picked.dongName, header(main));
        assertEquals(1, saved(main).size());
        assertEquals(picked.dongCode, saved(main).get(0).dongCode);

        // The saved-dongs popup, opened before the first answer, shows the dong's temperature with it.
        main.findViewById(R.id.dongLayoutBtn).performClick();
        // 20 ms of main-looper time draws the popup while no queued answer has run, so its rows
        // exist before any temperature.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);   // drawn before the first answer
        // Runs queued answers one at a time in arrival order, idling the main looper after each so
        // its result is posted. It stops once the first dong has a temperature, leaving later
        // answers unrun.
        for (int i = 0; i < answers.size() && MainActivity.dongList.get(0).temperature == null; i++) {
            answers.get(i).run();
            ShadowLooper.idleMainLooper();
        }
        // A number, possibly negative or with a decimal point, followed by the degree sign, e.g.
        // -3.5°.
        assertTrue(MainActivity.dongList.get(0).temperature.matches("-?[0-9.]+°"));
        TextView only = main.dongListView.getChildAt(0).findViewById(R.id.tempTv);
        // The row was drawn before the answer, so it shows the late temperature only if the popup
        // refreshes its rows when the answer arrives.
        assertEquals(MainActivity.dongList.get(0).temperature, only.getText().toString());
    }

    /** Location refused and the search left without a pick: the list is the default dong. */
    @Test
    public void firstRunWithoutLocationOrPickShowsTheDefaultDong() throws Exception {
        MainActivity main = refusedFirstRun();
        Activity select = Phone.open(main);
        // Back from DongSelectActivity with nothing picked; Phone.back then returns to main.
        select.onBackPressed();
        Phone.back(main, select);
        LocationInfo fallback = WidgetHelper.createDefaultLocation();
        assertEquals(fallback.dongName, header(main));
        assertEquals(fallback.dongCode, saved(main).get(0).dongCode);
        // A pager adapter shows that the pages were built even without a pick.
        assertTrue(main.pager.getAdapter() != null);
    }

    /** NaverMapActivity lets go of the device's location updates when it goes, fix or no fix. */
    @Test
    public void mapLookupReleasesLocationUpdates() {
        Phone.boot(true, 37.5665, 126.9780);
        ActivityController<NaverMapActivity> map = Robolectric.buildActivity(NaverMapActivity.class).setup();
        // Waits for the map screen to finish itself, then drives it through pause, stop and
        // destroy.
        assertTrue(Phone.idleUntil(map.get()::isFinishing, 30));
        map.pause().stop().destroy();
        // After destroy its listener must no longer be registered with the shadow LocationManager.
        assertFalse(shadowOf(map.get().locationManager).getLocationUpdateListeners().contains(map.get().locationListener));
    }

    /** The saved-dongs popup: add the current place and a searched one, temperatures, select, long-press delete. */
    @Test
    public void savedDongsPopup() throws Exception {
        MainActivity main = Phone.firstRun(37.5045, 127.0141);
        // The device moves after the first run, so adding the current place yields a second,
        // different dong.
        Phone.moveTo(37.5025, 126.8595);
        main.dongPopup.getContentView().findViewById(R.id.currentDongPlusBtn).performClick();
        // The plus button opens a screen that is closed at once; adding the current place needs no
        // pick there.
        Phone.back(main, Phone.open(main));
        // The list grows asynchronously, so the count is awaited rather than read at once.
        assertTrue(Phone.idleUntil(() -> MainActivity.dongList.size() == 2, 20));
        main.dongPopup.getContentView().findViewById(R.id.dongPlusBtn).performClick();
        Phone.choose(main, "가평");
        assertTrue(Phone.idleUntil(() -> MainActivity.dongList.size() == 3, 20));
        // Searching 가평 adds 가평읍 after the two earlier entries, at index 2.
        assertEquals("가평읍", MainActivity.dongList.get(2).dongName);

        main.findViewById(R.id.dongLayoutBtn).performClick();
        // Every saved dong must get a degree-form temperature before the rows are compared.
        assertTrue(Phone.idleUntil(() -> MainActivity.dongList.stream()
                .allMatch(d -> d.temperature != null && d.temperature.matches("-?[0-9.]+°")), 20));
        // The popup's rows show them on its first opening.
        assertTrue(Phone.idleUntil(() -> main.dongListView.getChildCount() == 3, 5));
        for (int i = 0; i < 3; i++) {
            TextView shown = main.dongListView.getChildAt(i).findViewById(R.id.tempTv);
            assertEquals(MainActivity.dongList.get(i).temperature, shown.getText().toString());
        }

        // 가평읍 has its own station, so the today page's temperature tells it from the others.
        LocationInfo gapyeong = MainActivity.dongList.get(2);
        // Position 2 selects 가평읍; the header changes at once, while the today page loads later.
        main.dongListView.performItemClick(null, 2, 2);
        assertEquals(gapyeong.dongName, header(main));
        // Expected text is the .tmp text up to ℃, trimmed, with ° added, e.g. 12.3 ℃ gives 12.3°.
        String served = Jsoup.connect("https://www.weather.go.kr/w/wnuri-fct2021/main/current-weather.do?code="
                + gapyeong.dongCode).get().select(".tmp").text().split("℃")[0].trim() + "°";
        TextView temp = main.mainWeatherFragment.getView().findViewById(R.id.tempBtn);
        assertTrue(Phone.idleUntil(() -> served.equals(temp.getText().toString()), 20));
        String second = MainActivity.dongList.get(1).dongName;

        // Long press on row 0 deletes the first dong, so two remain and the former second entry
        // moves to the front.
        main.dongListView.getOnItemLongClickListener().onItemLongClick(main.dongListView, null, 0, 0);
        assertEquals(2, saved(main).size());
        assertEquals(second, saved(main).get(0).dongName);
    }

    /** Back shows the exit popup; the drawer opens the pages and the other screens. */
    @Test
    public void exitPopupAndDrawer() throws Exception {
        MainActivity main = Phone.firstRun(37.5665, 126.9780);
        // One refresh broadcast for each widget provider in the manifest.
        int widgets = main.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(main.getPackageName()), 0).size();
        assertTrue(widgets > 0);
        assertEquals(widgets, shadowOf(main.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.ralvinex.cskim.weatherlife23.FromMain".equals(i.getAction())).count());
        // Jumps make new pages beside their targets; back on earlier pages the shell acts on the shown ones.
        int p = main.pager.getCurrentItem();
        // The pager repeats four pages, so p + 3 and p + 7 are the same kind of page as separate
        // instances. Returning to p + 3 checks that the shell acts on the instance now shown.
        for (int to : new int[]{p + 3, p + 7, p + 3}) {
            main.pager.setCurrentItem(to, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(main.themeFragment.isVisible());
        // p + 4 is the start page's kind again, reached without idling.
        main.pager.setCurrentItem(p + 4, false);
        assertTrue(main.mainWeatherFragment.isVisible());

        main.onBackPressed();
        assertTrue(main.finishPopup.isShowing());
        main.finishPopup.getContentView().findViewById(R.id.cancel_fin).performClick();
        // Cancel closes the popup and leaves the activity running.
        assertTrue(!main.finishPopup.isShowing() && !main.isFinishing());

        main.onNavigationItemSelected(main.navView.getMenu().findItem(R.id.nav_map));
        // nav_map moves the pager to a position whose page index, the position modulo 4, is 1.
        assertEquals(1, main.pager.getCurrentItem() % 4);
        main.onNavigationItemSelected(main.navView.getMenu().findItem(R.id.nav_rest_setting));
        Intent explain = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingExplainActivity.class.getName(), explain.getComponent().getClassName());
        // Robolectric records started activities instead of launching them, so the explain screen
        // is built from the captured intent.
        SettingExplainActivity setting = Robolectric.buildActivity(SettingExplainActivity.class, explain).setup().get();
        setting.findViewById(R.id.replace_setting).performClick();
        // The click stores replaceSetting as false in prefFileName, which main reads from the same
        // preferences.
        assertTrue(!main.getSharedPreferences("prefFileName", 0).getBoolean("replaceSetting", true));
        main.onNavigationItemSelected(main.navView.getMenu().findItem(R.id.nav_estimate));
        // The rating entry opens a market: URI.
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
        main.findViewById(R.id.personal_inform).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.onNavigationItemSelected(main.navView.getMenu().findItem(R.id.nav_alarm));
        assertEquals(AlarmSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onBackPressed();
        main.finishPopup.getContentView().findViewById(R.id.finish_app).performClick();
        assertTrue(main.isFinishing());
    }
    /** Auto search: the popup's radio sets the hourly alarm, whose broadcast runs the search service. */
    @Test
    public void autoSearchFromTheHourlyAlarm() throws Exception {
        MainActivity main = Phone.firstRun(37.5045, 127.0141);
        // Choosing yes stores autoSearch as true and schedules the alarm checked below.
        main.dongPopup.getContentView().findViewById(R.id.auto_search_yes).performClick();
        assertTrue(main.getSharedPreferences("prefFileName", 0).getBoolean("autoSearch", false));

        // The device moves before the alarm fires, so the search finds a new dong, 사직동.
        Phone.moveTo(37.5757, 126.9689);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        // Sending the alarm's PendingIntent delivers its broadcast; idling the main looper lets
        // the receiver enqueue job 2030.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSystemService(JobScheduler.class).getPendingJob(2030) != null);

        // The system runs the enqueued work on a worker thread.
        ServicePourSearchPosi service = Robolectric.setupService(ServicePourSearchPosi.class);
        // onHandleWork runs on a separate thread that is then joined, so it finishes off the main
        // thread before the checks.
        Thread work = new Thread(() -> service.onHandleWork(new Intent()));
        work.start();
        work.join();
        // The search result is saved under dongData; the MainActivity built next shows it in its
        // header.
        assertTrue(Phone.idleUntil(() -> dongData(main) != null && "사직동".equals(dongData(main).dongName), 30));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("사직동", header(again));
        // The popup's temperatures go to the one saved dong, not to the searched one.
        again.findViewById(R.id.dongLayoutBtn).performClick();
        // settle runs the popup's loads to their end before the temperature is read.
        Phone.settle();
        assertTrue(MainActivity.dongList.get(0).temperature.matches("-?[0-9.]+°"));
        // The search replaced the dong shown but did not add one to the saved list.
        assertEquals(1, saved(again).size());
    }

    /**
     * The object the search saves, or null until it is written.
     */
    private static LocationInfo dongData(MainActivity main) {
        return (LocationInfo) ObjectFileStore.getInstance().loadObject(main, "dongData");
    }

    /** Interest places: a category button, ThemeSelectActivity, the theme popup, a mountain's hourly page. */
    @Test
    public void interestPlaces() throws Exception {
        MainActivity main = Phone.firstRun(37.5665, 126.9780);
        main.onNavigationItemSelected(main.navView.getMenu().findItem(R.id.nav_theme));
        // The theme fragment and its view exist only after the navigation has been handled.
        assertTrue(Phone.idleUntil(() -> main.themeFragment != null && main.themeFragment.getView() != null, 20));
        main.themeFragment.getView().findViewById(R.id.mountainBtn).performClick();

        ThemeSelectActivity select = (ThemeSelectActivity) Phone.open(main);
        // The list's first mountain is the one picked and later expected in the saved themes.
        AddressItem mountain = select.adapter.getItem(0);
        select.listView.performItemClick(null, 0, 0);
        Phone.back(main, select);
        ArrayList<LocationInfo> themes = ObjectFileStore.getInstance().loadList(main, "themeFileName.obj");
        LocationInfo added = themes.get(themes.size() - 1);
        // The new place is the last entry of themeFileName.obj, marked custom and named after the
        // mountain.
        assertTrue(added.isCustom && mountain.themeName.equals(added.themeName));

        main.themeListView.performItemClick(null, themes.size() - 1, 0);
        assertEquals(mountain.themeName, main.themeText.getText().toString());
        // ForecastTask's static regionCode and result show that the hourly load for this place
        // finished with at least one hour.
        assertTrue(Phone.idleUntil(() -> added.dongCode.equals(ForecastTask.regionCode)
                && ForecastTask.result != null && ForecastTask.result.hours.size() > 0, 20));
        // The mountain's hourly grid is drawn without the dust row.
        View grid = main.themeFragment.getView().findViewById(R.id.twbLayout9);
        assertTrue(Phone.idleUntil(() -> grid.getVisibility() == View.GONE, 20));
        // Its hour labels (five columns, the grid not scrolling) are the stand-in's hours.
        java.util.List<String> hours = Jsoup.connect("https://www.weather.go.kr/weather/forecast/" + added.dongCode).get()
                .select("div.timeseries_mar tr").get(1).select("td img").eachAttr("alt");
        View labels = main.themeFragment.getView().findViewById(R.id.twbLayout1);
        for (int k = 0; k < 5; k++)
            assertEquals(hours.get(k), ((TextView) labels.findViewById(main.getResources().getIdentifier("twb" + k, "id", Phone.PKG))).getText().toString());

        // Long press on the last theme removes it from the saved file, leaving one fewer.
        main.themeListView.getOnItemLongClickListener().onItemLongClick(main.themeListView, null, themes.size() - 1, 0);
        assertEquals(themes.size() - 1, ObjectFileStore.getInstance().loadList(main, "themeFileName.obj").size());
    }

    /** Backgrounds: a static one for rain when the today page finds rain, then a gallery image. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundPerWeather() throws Exception {
        MainActivity main = Phone.firstRun(37.5665, 126.9780);
        main.onNavigationItemSelected(main.navView.getMenu().findItem(R.id.nav_background));
        ((RadioButton) main.backgroundPopupView.findViewById(R.id.rain_back3)).setChecked(true);
        assertEquals(3, main.getSharedPreferences("prefFileName", 0).getInt("rainBackgroundIndex", 0));
        // Reporting rain applies that static background. Constant states are compared because each
        // getDrawable call returns a new drawable that shares one constant state.
        main.mainWeatherFragment.updateRainState(true, false);
        assertSame(main.getDrawable(R.drawable.back_rain).getConstantState(), main.drawerLayout.getBackground().getConstantState());

        // The picture Gallery serves: a solid 800 by 600 PNG in the cache directory, wider than
        // tall.
        Gallery.image = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.image)) {
            Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
            photo.eraseColor(PHOTO);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers Gallery under the media authority, so the media URI below resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.backgroundPopupView.findViewById(R.id.rain_back_userset).performClick();
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's answer is delivered with an image URI; main stores the picture as
        // BackgroundRainImage.png.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        Bitmap saved = BitmapFactory.decodeStream(main.openFileInput("BackgroundRainImage.png"));
        // The stored image is taller than wide, although the source is landscape.
        assertTrue(saved.getHeight() > saved.getWidth());
        // The drawer's background is the stored bitmap, matched by its width.
        assertEquals(saved.getWidth(), ((BitmapDrawable) main.drawerLayout.getBackground()).getBitmap().getWidth());
        // It shows behind the today page.
        View window = main.getWindow().getDecorView();
        // Draws the whole window into a bitmap the size of the decor view, so pixels can be read
        // where the user would see them.
        Bitmap shown = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(shown));
        int[] card = new int[2];
        main.mainWeatherFragment.getView().findViewById(R.id.dustlayoutBtn).getLocationInWindow(card);
        // 5 px from the left and 4 px above the dust card must be the photo's colour, so nothing
        // opaque covers the background there.
        assertEquals(PHOTO, shown.getPixel(5, card[1] - 4));  // left of the line above the dust card
    }

    /** The colour of the gallery's picture. */
    private static final int PHOTO = android.graphics.Color.rgb(200, 40, 120);

    /** The phone's gallery: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Set before the provider is registered; query and openFile both serve this one file.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row whose DATA column holds the image path, whatever the URI,
         * projection or selection.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{image.getPath()});
            return c;
        }
        /**
         * Opens the image read-only for any URI; a missing file throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return "image/png"; }
        /**
         * Writes are not supported: insert returns null, while delete and update report zero rows.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
