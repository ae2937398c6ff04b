package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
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

    private static int minutesOfDay(String longForm) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("M월 d일 a h시 m분", Locale.getDefault()).parse(longForm));
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Seoul, 27 December 2023 (a full moon, 09:33 KST): sunrise about 07:45, sunset about 17:22. */
    @Test
    public void sunAndMoonForSeoulOnAFullMoonDay() throws Exception {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2023, Calendar.DECEMBER, 27);

        DataProvider.SunMoonInfo info = new DataProvider(RuntimeEnvironment.getApplication())
                .getMoonInfo(day, 37.5665, 126.9780);

        int rise = minutesOfDay(info.sunTimes.get(2));
        int set = minutesOfDay(info.sunTimes.get(3));
        assertTrue("sunrise " + info.sunTimes.get(2), rise >= 7 * 60 + 40 && rise <= 7 * 60 + 50);
        assertTrue("sunset " + info.sunTimes.get(3), set >= 17 * 60 + 15 && set <= 17 * 60 + 30);
        assertTrue("moon lit " + info.moonPercent + "%", info.moonPercent >= 97);
    }
}
