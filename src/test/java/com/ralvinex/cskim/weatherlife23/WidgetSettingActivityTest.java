/*
 * Robolectric tests that drive the widget settings screen and the widget's own buttons from start
 * to finish. Each test places a widget through the shadow AppWidgetManager and uses
 * WidgetsTest.waitFor to run the main looper until the render shows up. It then clicks views in
 * the rendered widget or the screen and checks the saved preferences, the per-widget location,
 * WorkManager's unique work or the tint that was drawn. setUp has to install the inline
 * WorkManager before any widget is created, and settle runs after every test.
 */
package com.ralvinex.cskim.weatherlife23;

import static com.ralvinex.cskim.weatherlife23.WidgetsTest.text;
import static com.ralvinex.cskim.weatherlife23.WidgetsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.flask.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import app.weather.TemperatureGraphView;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingActivityTest {
    private Application app;
    /**
     * Shadow used both to create widgets and to read each widget's latest rendered view by id.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        StubServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Installed before any widget exists, so the work a provider schedules on creation runs on
        // the test thread.
        WidgetsTest.workManagerInline(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** No load that the test started reaches the next test. */
    @After
    public void settle() throws ReflectiveOperationException {
        Phone.settle();
    }

    /** The widget's settings button opens the screen; a dong from the saved list, a colour and an
     *  interval are saved, and the widget is redrawn for that dong in that colour. */
    @Test
    public void settingsRebindWidgetToPickedDongAndColour() throws Exception {
        // Saved order matters: position 0 is the default location a new widget starts on, and
        // position 1 is `other`, which the popup list click below picks.
        ArrayList<LocationInfo> saved = new ArrayList<>();
        saved.add(WidgetHelper.createDefaultLocation());
        LocationInfo other = MainActivity.findDongInDatabase(app, new String[]{"경기도", "수원시 팔달구", "행궁동"});
        saved.add(other);
        ObjectFileStore.getInstance().saveList(app, saved, "dongFileName.obj");

        int id = widgets.createWidget(WeatherLifeWidget11.class, R.layout.weather_life_widget11);
        // A newly placed widget renders the first saved dong, so this marks the starting state
        // before the settings change it.
        waitFor("first render", () -> saved.get(0).dongName.equals(text(widgets.getViewFor(id), R.id.dong_name)));

        widgets.getViewFor(id).findViewById(R.id.setting).performClick();
        // The settings button's pending intent is recorded by the shadow application rather than
        // run, and getNextStartedActivity takes it off the queue.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetSettingActivity.class.getName(), open.getComponent().getClassName());
        // Built from the recorded intent so the screen gets the same extras and action the widget
        // sent.
        WidgetSettingActivity screen = Robolectric.buildActivity(WidgetSettingActivity.class, open).setup().get();

        screen.findViewById(R.id.select_dong).performClick();
        ((ListView) screen.popupView.findViewById(R.id.list_view)).performItemClick(null, 1, 1);
        screen.findViewById(R.id.interval_2hour).performClick();
        ColorPickerView picker = screen.findViewById(R.id.color_picker_view);
        // Under Robolectric the picker has no size until it is laid out; a 300x200 box puts the
        // touch point inside its wheel.
        picker.layout(0, 0, 300, 200);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0));
        // The expected colour is read back from the screen after the touch, so the test does not
        // depend on which colour the wheel maps the point (100, 50) to.
        int picked = Color.parseColor(screen.bgColor);
        screen.findViewById(R.id.setting_complete).performClick();
        assertTrue(screen.isFinishing());

        waitFor("render for the picked dong", () -> other.dongName.equals(text(widgets.getViewFor(id), R.id.dong_name)));
        SharedPreferences prefs = app.getSharedPreferences("prefFile", 0);
        // The default of -1 tells a missing key apart from a saved value; the 2-hour button must
        // store 2.
        assertEquals(2, prefs.getInt("refreshIntervalInt", -1));
        // The tint is read as a PorterDuffColorFilter on the background image, so the cast fails
        // if the widget applies its colour any other way.
        PorterDuffColorFilter tint = (PorterDuffColorFilter) ((ImageView) widgets.getViewFor(id).findViewById(R.id.background)).getColorFilter();
        assertEquals(picked, tint.getColor());
    }

    /** A settings launch whose action names the widget ("dong/id/type") but has no id extra saves
     *  the picked dong for that widget. */
    @Test
    public void settingsWithoutIdExtraSaveForTheActionsWidget() {
        // An empty id map ensures no earlier mapping for widget 7 can satisfy the final check.
        WidgetHelper.saveWidgetIdMap(app, new HashMap<>());
        // There is no EXTRA_APPWIDGET_ID here, so the only source for widget id 7 is the middle
        // field of the action.
        Intent open = new Intent(app, WidgetSettingActivity.class).setAction("반포1동/7/11");
        WidgetSettingActivity screen = Robolectric.buildActivity(WidgetSettingActivity.class, open).setup().get();
        screen.findViewById(R.id.select_dong).performClick();
        ListView list = screen.popupView.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        screen.findViewById(R.id.setting_complete).performClick();
        // Compares against whatever the adapter holds at position 0, so the test does not rely on
        // a particular saved list.
        assertEquals(((LocationInfo) list.getAdapter().getItem(0)).dongName, WidgetHelper.getWidgetLocation(app, 7).dongName);
    }

    /** A user refresh's spinner ends even when the fetch answers at once; the refresh button asks
     *  the provider (ALARM_5) for a redraw; the weather icon opens the app. */
    @Test
    public void widgetButtonsRefreshAndOpenTheApp() throws Exception {
        int id = widgets.createWidget(WeatherLifeWidget21.class, R.layout.weather_life_widget21);
        WeatherWidgetBase provider = (WeatherWidgetBase) widgets.getAppWidgetProviderFor(id);
        String dong = WidgetHelper.getWidgetLocation(app, id).dongName;
        waitFor("first render", () -> dong.equals(text(widgets.getViewFor(id), R.id.dong_name)));
        WorkManager work = WorkManager.getInstance(app);
        // No one-time work exists yet under this widget's key, so the non-empty check after the
        // refresh click can only come from that click.
        assertTrue(work.getWorkInfosForUniqueWork(provider.getOnetimeKey(id)).get().isEmpty());

        // Runs AsyncTasks inline, so the fetch completes inside updateWidget; this is the "answers
        // at once" case.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        provider.updateWidget(app, id, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh view being VISIBLE again is taken to mean the spinner was replaced.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.refresh).getVisibility());

        widgets.getViewFor(id).findViewById(R.id.refresh_1).performClick();
        // The click's broadcast reaches the provider only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(work.getWorkInfosForUniqueWork(provider.getOnetimeKey(id)).get().isEmpty());

        widgets.getViewFor(id).findViewById(R.id.weather_image_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** With "autoForWidget" on, the worker locates the phone and shows the dong it is in. */
    @Test
    public void autoLocatedWidgetShowsTheDongItIsIn() throws Exception {
        // Set before the widget is created so the first worker run already reads the flag.
        app.getSharedPreferences("prefFile", 0).edit().putBoolean(WidgetHelper.autoForWidgetKey, true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both location permissions are granted above, so the worker can read this position.
        Phone.moveTo(37.2822, 127.0150);

        int id = widgets.createWidget(WeatherLifeWidget11.class, R.layout.weather_life_widget11);
        waitFor("render for where the phone is", () -> "행궁동".equals(text(widgets.getViewFor(id), R.id.dong_name)));
    }

    /** Removing a widget cancels its periodic refresh and forgets its dong. */
    @Test
    public void deletedWidgetsWorkIsCancelled() throws Exception {
        int id = widgets.createWidget(WeatherLifeWidget43.class, R.layout.weather_life_widget43);
        WeatherWidgetBase provider = (WeatherWidgetBase) widgets.getAppWidgetProviderFor(id);
        WorkManager work = WorkManager.getInstance(app);

        // The delete broadcast goes straight to onReceive instead of through the shadow manager.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        // This loop passes trivially when no work exists, so the non-empty assertion below is what
        // proves work was scheduled and then cancelled.
        for (WorkInfo info : work.getWorkInfosForUniqueWork(provider.getAlarmKey(id)).get()) {
            assertEquals(WorkInfo.State.CANCELLED, info.getState());
        }
        assertTrue(!work.getWorkInfosForUniqueWork(provider.getAlarmKey(id)).get().isEmpty());
        assertNull(WidgetHelper.getWidgetLocation(app, id));
    }

    /** The 4x2 hourly widget's graph with equal temperatures (no range) still places its dots:
     *  on one line at the top, below the label space of twice the base size. */
    @Test
    public void flatTemperatureGraphIsDrawn() {
        int base = 10;
        // Three equal temperatures give a zero range, which is the case under test.
        TemperatureGraphView graph = new TemperatureGraphView(app, new ArrayList<>(Arrays.asList(5, 5, 5)), base);
        graph.layout(0, 0, 600, 160);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 160, Bitmap.Config.ARGB_8888));
        graph.draw(canvas);
        // The third dot's centre must be exactly 2 * 10 = 20 pixels down, with no tolerance.
        assertEquals(2 * base, shadowOf(canvas).getDrawnCircle(2).centerY, 0);
    }
}
