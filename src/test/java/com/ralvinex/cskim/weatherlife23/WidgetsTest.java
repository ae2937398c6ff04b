/*
 * Parameterized Robolectric test that places each widget size and polls until its rendered view
 * shows the bound dong, a temperature and the parts only that size has. Each row of sizes()
 * supplies a provider, a layout, an icon id, a temperature id and a flat array of view-id/pattern
 * pairs. The class also holds the static helpers used by WidgetSettingActivityTest: the inline
 * WorkManager setup, the polling wait and text reading.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubserver.StubServer;

/**
 * Each widget size, placed on the home screen: its provider binds it to the current dong and
 * schedules its worker, which renders from the server stand-in what the layout shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Matches a number, optionally with a decimal part, followed by one of four grade words, e.g.
     * "35 보통" or "12.5 좋음".
     */
    static final String GRADE = "\\d+(\\.\\d+)? (좋음|보통|나쁨|매우나쁨)";
    /**
     * Matches an hour label of one or two digits, e.g. "9시" or "14시".
     */
    static final String HOUR = "\\d{1,2}시";
    /**
     * Matches a low/high pair with optional minus signs, e.g. "-3°/7°".
     */
    static final String MIN_MAX = "-?\\d+°/-?\\d+°";

    /** name, provider, layout, current icon, temperature view (0: none), then view id / pattern
     *  pairs of the size's own parts (a null pattern: an image the worker drew). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sizes() {
        // Each own array must have an even length, because the check reads own[i + 1]. A
        // temperature id of 0 (42Week2) skips the temperature check.
        return Arrays.asList(new Object[][]{
            {"11", WeatherLifeWidget11.class, R.layout.weather_life_widget11, R.id.weather_image, R.id.temp, new Object[]{R.id.updateTime, "\\(.+\\)"}},
            {"21", WeatherLifeWidget21.class, R.layout.weather_life_widget21, R.id.weather_image, R.id.temp, new Object[]{R.id.updateTime, "\\(.+\\)"}},
            {"22", WeatherLifeWidget22.class, R.layout.weather_life_widget22, R.id.weather_image, R.id.temp, new Object[]{R.id.sunrise_time, "\\d{1,2}:\\d{2}", R.id.mise, GRADE, R.id.circle33, null}},
            {"33", WeatherLifeWidget33.class, R.layout.weather_life_widget33, R.id.weather_image, R.id.temp, new Object[]{R.id.sunset_time, "\\d{1,2}:\\d{2}", R.id.chomise, GRADE, R.id.circle33, null}},
            {"41", WeatherLifeWidget41.class, R.layout.weather_life_widget41, R.id.weather_image, R.id.temp, new Object[]{R.id.humidity, "바람: .+", R.id.fine_dust, GRADE}},
            {"41Hour", WeatherLifeWidget41Hour.class, R.layout.weather_life_widget41hour, R.id.weather_image_now, R.id.temp_now, new Object[]{R.id.hour4, HOUR, R.id.temp4, "-?\\d+°"}},
            {"41Time", WeatherLifeWidget41Time.class, R.layout.weather_life_widget_time, R.id.weather_image, R.id.temp, new Object[]{R.id.day_of_week, "\\(.\\)"}},
            {"41Time2", WeatherLifeWidget41Time2.class, R.layout.weather_life_widget41_time2, R.id.weather_image, R.id.temp, new Object[]{R.id.day_of_week, "\\d+월 \\d+일 .요일", R.id.fine_dust, "미세  " + GRADE, R.id.mise_color, null}},
            {"41Week", WeatherLifeWidget41Week.class, R.layout.weather_life_widget41week, R.id.weather_image_present, R.id.temp_present, new Object[]{R.id.temp5, MIN_MAX}},
            {"42Hour", WeatherLifeWidget42Hour.class, R.layout.weather_life_widget42_hour, R.id.weather_image_now, R.id.temp_now, new Object[]{R.id.hour4, HOUR, R.id.temp_widget, null}},
            {"42Week", WeatherLifeWidget42Week.class, R.layout.weather_life_widget42_week, R.id.weather_image_present, R.id.temp_present, new Object[]{R.id.temp9, MIN_MAX}},
            {"42Week2", WeatherLifeWidget42Week2.class, R.layout.weather_life_widget42_week2, R.id.weather_image_present, 0, new Object[]{R.id.hour5, "\\d+\\(.\\)", R.id.weather_temp5, null}},
            {"43", WeatherLifeWidget43.class, R.layout.weather_life_widget43, R.id.weather_image, R.id.temp, new Object[]{R.id.hour6, HOUR, R.id.week_temp5, MIN_MAX, R.id.ultrafine_dust, GRADE}},
        });
    }

    private final Class<? extends AppWidgetProvider> provider;
    private final int layout, icon, temp;
    /**
     * Flat view-id/pattern pairs for the current size; a null pattern means the view is an
     * ImageView that must have a drawable.
     */
    private final Object[] own;

    public WidgetsTest(String name, Class<? extends AppWidgetProvider> provider, int layout, int icon, int temp, Object[] own) {
        this.provider = provider;
        this.layout = layout;
        this.icon = icon;
        this.temp = temp;
        this.own = own;
    }

    /** WorkManager on the test thread, with its in-memory database (what work-testing sets up). */
    static void workManagerInline(Context ctx) {
        // With both executors running tasks in place, enqueueing work also runs it before the call
        // returns.
        Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Replaces the instance WorkManager.getInstance hands out, so providers and tests share
        // this inline manager.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
    }

    /** Runs the main looper until the condition holds; the fetch tasks answer from other threads. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 30-second deadline. The looper is run before each check, so a condition that is already
        // true returns without sleeping; otherwise it polls every 50 ms so the fetch threads can
        // make progress.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static String text(View root, int id) {
        // Assumes the id names a TextView in this view tree; a missing view throws instead of
        // returning empty text.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() {
        StubServer.ensureRunning();
        workManagerInline(RuntimeEnvironment.getApplication());
    }

    /** No load that the test started reaches the next test. */
    @After
    public void settle() throws ReflectiveOperationException {
        Phone.settle();
    }

    @Test
    public void placedWidgetShowsItsDongsWeather() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(provider, layout);
        // Read right after createWidget, so the provider must bind a location during creation
        // rather than in the later worker run.
        String dong = WidgetHelper.getWidgetLocation(ctx, id).dongName;
        assertNotNull(dong);

        waitFor("the rendered widget", () -> {
            View v = widgets.getViewFor(id);
            for (int i = 0; i < own.length; i += 2) {
                // String.matches needs the whole text to match. Any part that is not rendered yet
                // returns false, so waitFor keeps polling instead of failing.
                if (own[i + 1] == null ? ((ImageView) v.findViewById((int) own[i])).getDrawable() == null
                        : !text(v, (int) own[i]).matches((String) own[i + 1])) return false;
            }
            // The temperature may have decimals, e.g. "-2.5°" or "18°".
            return dong.equals(text(v, R.id.dong_name)) && (temp == 0 || text(v, temp).matches("-?\\d+(\\.\\d+)?°"));
        });
        View v = widgets.getViewFor(id);
        // Checked only after the render condition holds, so a missing icon or hidden refresh view
        // is a real failure, not a timing gap.
        assertNotNull("weather icon", ((ImageView) v.findViewById(icon)).getDrawable());
        assertEquals(View.VISIBLE, v.findViewById(R.id.refresh).getVisibility());
    }
}
