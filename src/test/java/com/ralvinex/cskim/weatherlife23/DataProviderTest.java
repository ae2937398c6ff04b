/*
 * Exercises DataProvider's sun and moon calculation and its location-backed fetch under
 * Robolectric. Every test runs with the default zone set to Asia/Seoul, and restore puts the old
 * zone back. The times DataProvider formats and the parsing in minutesOfDay both follow the
 * default zone. The location test finds threads whose stacks hold DataProvider frames, to show
 * that finished fetches leave no threads of their own behind.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    /**
     * The default zone before each test, put back afterwards so other test classes keep theirs.
     */
    private TimeZone saved;

    @Before
    public void seoulTime() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    /**
     * Turns a long-form time from getMoonInfo's lists back into minutes since midnight in the
     * default zone; 07:45 gives 7 * 60 + 45 = 465. The pattern has no year, so only hour and
     * minute matter. A dash makes parse throw, which is how a caller asserts that a time is
     * present.
     */
    private static int minutesOfDay(String longForm) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("M월 d일 a h시 m분", Locale.getDefault()).parse(longForm));
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Seoul, 27 December 2023 (a full moon, 09:33 KST): sunrise about 07:45, sunset about 17:22. */
    @Test
    public void sunAndMoonForSeoulOnAFullMoonDay() throws Exception {
        Calendar day = Calendar.getInstance();
        // clear drops every field, including the time of day, so the day begins at midnight in the
        // Seoul default zone.
        day.clear();
        day.set(2023, Calendar.DECEMBER, 27);

        DataProvider.SunMoonInfo info = new DataProvider(RuntimeEnvironment.getApplication())
                .getMoonInfo(day, 37.5665, 126.9780);

        // Entries 2 and 3 of sunTimes are read as sunrise and sunset. The bounds allow a few
        // minutes either way, e.g. sunrise must fall between 460 and 470 minutes.
        int rise = minutesOfDay(info.sunTimes.get(2));
        int set = minutesOfDay(info.sunTimes.get(3));
        assertTrue("sunrise " + info.sunTimes.get(2), rise >= 7 * 60 + 40 && rise <= 7 * 60 + 50);
        assertTrue("sunset " + info.sunTimes.get(3), set >= 17 * 60 + 15 && set <= 17 * 60 + 30);
        assertTrue("moon lit " + info.moonPercent + "%", info.moonPercent >= 97);
    }

    /** Svalbard, 11 July 2023: midnight sun, and the moon, once risen, does not set within the day's lookups. */
    @Test
    public void aDayWithoutSunriseOrMoonsetShowsDashes() throws Exception {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2023, Calendar.JULY, 11);

        DataProvider.SunMoonInfo info = new DataProvider(RuntimeEnvironment.getApplication()).getMoonInfo(day, 78.22, 20.0);

        assertEquals("-", info.sunTimes.get(2));
        assertEquals("-", info.sunTimes.get(3));
        // Used only for its throw: it fails unless the moon's rise is a formatted time rather than
        // a dash.
        minutesOfDay(info.moonTimes.get(2));
        assertEquals("-", info.moonTimes.get(3));
    }

    /** A second build on the same provider shows the second place's times, as a new provider does. */
    @Test
    public void aSecondBuildShowsItsOwnPlace() {
        Application app = RuntimeEnvironment.getApplication();
        DataProvider provider = new DataProvider(app);
        // The first build, for Seoul, must leave nothing behind that changes the second build,
        // whose sun times are compared with a fresh provider's for the same Busan coordinates.
        provider.fetchByCoordinates(null, "37.5665", "126.9780", false);
        DataProvider.SunMoonInfo busan = provider.fetchByCoordinates(null, "35.1796", "129.0756", false);
        assertEquals(new DataProvider(app).fetchByCoordinates(null, "35.1796", "129.0756", false).sunTimes, busan.sunTimes);
    }

    /**
     * Collects threads whose current stack holds a frame from any class whose name starts with
     * DataProvider's, which includes its nested and anonymous classes.
     */
    private static Set<Thread> locationThreads() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) if (frame.getClassName().startsWith(DataProvider.class.getName())) found.add(thread);
        });
        return found;
    }

    /** Two builds with the permission granted: one fix ends both location requests and their threads. */
    @Test
    public void oneFixEndsEveryLocationFetch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // Taken before any fetch, so threads left by earlier tests are not blamed on these
        // fetches.
        Set<Thread> before = locationThreads();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DataProvider provider = new DataProvider(app);
        provider.fetchByCoordinates(activity, "37.5665", "126.9780", true);
        provider.fetchByCoordinates(activity, "37.5665", "126.9780", true);
        // Two GPS requests show that each fetch registered its own request.
        assertTrue(Phone.idleUntil(() -> locations.getLocationRequests(LocationManager.GPS_PROVIDER).size() == 2, 10));

        // A single fix must remove both requests, and every DataProvider thread still alive must
        // have existed before the fetches.
        Phone.moveTo(37.5045, 127.0141);
        assertTrue(Phone.idleUntil(() -> locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()
                && before.containsAll(locationThreads()), 10));
    }
}
