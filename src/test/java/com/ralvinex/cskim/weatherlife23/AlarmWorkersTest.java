/*
 * Runs each alarm worker through a synchronous WorkManager and checks the notification it posts.
 * runAtItsTime enqueues a one-time request with the input data and tag the settings screen uses,
 * for a time one minute ago. It then polls for notification 10 while idling the main looper and
 * checks that the notification opens MainActivity. Finally it checks there is exactly one queued
 * follow-up, due between 23 and 24 hours later. Each test first saves or locates a dong; where the
 * worker reads a page, the test fetches that same page to know the expected text. The WorkManager
 * helper is shared with AlarmSettingActivityTest.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

import org.jsoup.Jsoup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmWorkersTest {
    private Context ctx;
    private WorkManager wm;

    /** WorkManager as the app gets it, with its work run at once on the calling thread and an in-memory database. */
    static WorkManager syncWorkManager(Context ctx) {
        // Runnable::run for both executors makes work run on the calling thread instead of
        // background threads.
        Configuration c = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // The last argument asks for an in-memory database, so no work survives between tests;
        // setDelegate makes WorkManager.getInstance return this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(ctx, c, new WorkManagerTaskExecutor(c.getTaskExecutor()), true));
        return WorkManager.getInstance(ctx);
    }

    @Before
    public void setUp() {
        // Called before each test, ahead of any connection the test or the workers make.
        stubserver.StubServer.ensureRunning();
        ctx = RuntimeEnvironment.getApplication();
        wm = syncWorkManager(ctx);
    }

    /** No load that the test started reaches the next test. */
    @After
    public void settle() throws ReflectiveOperationException {
        Phone.settle();
    }

    /** Lets WorkManager start the worker at the alarm time it was queued for (a minute ago), waits
     *  for notification 10 and checks the worker queued itself for the same time tomorrow. */
    private Notification runAtItsTime(Class<? extends ListenableWorker> worker, String key, int alarmNo) throws Exception {
        Calendar time = Calendar.getInstance();
        // The alarm time is already past when the request runs; example: at 10:30 the request is
        // queued as 10:29.
        time.add(Calendar.MINUTE, -1);
        int h = time.get(Calendar.HOUR_OF_DAY), m = time.get(Calendar.MINUTE);
        String tag = AlarmSettingActivity.buildAlarmTag(key, alarmNo, h, m);
        // hourS, minuteS and alarmNoS are the input keys, and they must match the names the worker
        // reads.
        Data data = new Data.Builder().putInt("hourS", h).putInt("minuteS", m).putInt("alarmNoS", alarmNo).build();
        wm.enqueue(new OneTimeWorkRequest.Builder(worker).setInputData(data).addTag(tag).build());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 300 polls of 50 ms, about 15 s, idling the main looper each time so work posted
        // there can run.
        for (int i = 0; i < 300 && shadowOf(nm).getNotification(10) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification n = shadowOf(nm).getNotification(10);
        assertNotNull("notification posted", n);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        int next = 0;
        for (WorkInfo w : wm.getWorkInfosByTag(tag).get()) {
            // Only enqueued requests count, so the finished run with the same tag is skipped.
            if (w.getState() != WorkInfo.State.ENQUEUED) continue;
            next++;
            long delay = WorkManagerImpl.getInstance(ctx).getWorkDatabase().workSpecDao()
                    .getWorkSpec(w.getId().toString()).initialDelay;
            // Example: a 10:29 alarm run at 10:30 schedules the next run about 23 h 59 min ahead,
            // inside this window.
            assertTrue("next run tomorrow: " + delay, delay > TimeUnit.HOURS.toMillis(23) && delay <= TimeUnit.DAYS.toMillis(1));
        }
        // Exactly one follow-up request must exist for the tag.
        assertEquals(1, next);
        return n;
    }

    private static String text(Context ctx, Notification n, int id) {
        // Inflates the notification's RemoteViews into a throwaway parent so one text field can be
        // read.
        View v = n.contentView.apply(ctx, new FrameLayout(ctx));
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** 양서면's station (양평) has showers within every three-day hourly window of the stand-in. */
    @Test
    public void rainWorkerTellsOfComingRain() throws Exception {
        LocationInfo dong = new LocationInfo();
        dong.sidoName = "경기도";
        dong.dongName = "양서면";
        dong.dongCode = "4183034000";
        dong.regionName = "양평";
        // Saved as the only dong, under the file name the app's dong list uses.
        ObjectFileStore.getInstance().saveList(ctx, new ArrayList<>(Collections.singletonList(dong)), "dongFileName.obj");

        Notification n = runAtItsTime(WorkerRain.class, WidgetHelper.rainKey, 0);
        assertEquals(R.layout.service_pour_rain_alarm, n.contentView.getLayoutId());
        assertEquals(dong.dongName, text(ctx, n, R.id.rainalarm_dong_name));
        // (?s) lets .* cross line breaks, so 비 or 눈 may appear anywhere in the text.
        assertTrue(text(ctx, n, R.id.rainalarm_text).matches("(?s).*(비|눈).*"));
    }

    /** Level 1 alerts unless both grades are 좋음; the grades follow the Korean bands saved by the today page.
     *  The dong is 마장면, located on the first run; its value is the one served at its coordinates. */
    @Test
    public void dustWorkerPostsBothGradesAtLevelOne() throws Exception {
        Phone.firstRun(37.2101, 127.3481);
        org.jsoup.nodes.Document air = Jsoup.connect("http://m.airkorea.or.kr:9000/main?lat=37.2101&lng=127.3481").get();
        // Finds where the 미세먼지 label sits among the .sta2 texts, then takes the .sta3 value at the
        // same index and keeps the part before ㎍.
        String pm10 = air.select(".sta3").get(air.select(".sta2").eachText().indexOf("미세먼지")).text().split("㎍")[0];
        // commit writes the settings synchronously, so they are in place before the worker runs.
        ctx.getSharedPreferences("prefFileName", Context.MODE_PRIVATE).edit().putInt("dustIndex", 1).putBoolean("korDustRef", true).commit();
        Notification n = runAtItsTime(WorkerDust.class, WidgetHelper.dustKey, 1);
        assertEquals("foreground_dust_alarm", n.getChannelId());
        assertEquals(R.layout.service_pour_forground_alarm, n.contentView.getLayoutId());
        assertEquals("마장면", text(ctx, n, R.id.foreground_dong_name));
        // The PM10 value must be followed by two spaces and a grade.
        assertTrue(text(ctx, n, R.id.misedust0).matches(pm10 + "  (좋음|보통|나쁨|매우나쁨)"));
        // The PM2.5 value may be any number, since this test does not fetch it.
        assertTrue(text(ctx, n, R.id.chomisedust0).matches("[0-9.]+  (좋음|보통|나쁨|매우나쁨)"));
    }

    /** The saved dong lies in the province of the last warning on today's page, so the line the worker picks is that one. */
    @Test
    public void specialReportWorkerPostsTheWarningForTheDongsProvince() throws Exception {
        String page = Jsoup.connect("https://www.weather.go.kr/w/wnuri-fct2021/weather/warning.do").get().select(".paragraph").text();
        // Each match captures the label before the colon and the region text before the first
        // comma or parenthesis; the loop keeps only the last match's region.
        Matcher w = Pattern.compile("o ([^:]+) : ([^(,]+)\\(").matcher(page);
        LocationInfo dong = new LocationInfo();
        while (w.find()) dong.sidoName = w.group(2).trim();
        // Fails with the page text as the message when no warning line matched.
        assertNotNull(page, dong.sidoName);
        ObjectFileStore.getInstance().saveList(ctx, new ArrayList<>(Collections.singletonList(dong)), "dongFileName.obj");

        Notification n = runAtItsTime(WorkerSpecialReport.class, WidgetHelper.reportKey, 3);
        assertEquals("foreground_specialreport_alarm", n.getChannelId());
        assertEquals(R.layout.service_pour_specialreport_alarm, n.contentView.getLayoutId());
        String line = text(ctx, n, R.id.dust_forecast_alarm_text);
        // The line must name the province and appear, trimmed, word for word in the page text.
        assertTrue(line, line.contains(dong.sidoName) && page.contains(line.trim()));
    }

    /** A province name the short-name table lacks (a renamed one) is matched as itself, not as Seoul's. */
    @Test
    public void specialReportMatchesAnUnlistedProvinceByItsOwnName() {
        String sido = "강원특별자치도";
        // Built directly with empty parameters, since only shortenSidoName is called.
        WorkerSpecialReport worker = new WorkerSpecialReport(ctx, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), null, 0, null, null, null, null, null));
        assertEquals(sido, worker.shortenSidoName(sido));
    }

    @Test
    public void dustForecastWorkerPostsTheOverallForecast() throws Exception {
        // Alarm number 2, under the dust forecast key.
        Notification n = runAtItsTime(WorkerDustForecast.class, WidgetHelper.dustFKey, 2);
        assertEquals("foreground_dustforecast_alarm", n.getChannelId());
        assertEquals(R.layout.service_pour_dustforecast_alarm, n.contentView.getLayoutId());
        String forecast = text(ctx, n, R.id.dust_forecast_alarm_text);
        // Both of the worker's own fallback texts say "알람실행"; the stand-in's overall text does not.
        assertTrue(forecast, !forecast.isEmpty() && !forecast.contains("알람실행"));
    }
}
