/*
 * Tests the today page against the stub server by comparing what its views show with what the test
 * itself fetches from the same addresses with Jsoup. openToday plays a first run, either located
 * or by search, destroys it and calls start. start builds a second MainActivity into the shared
 * controller field and waits until the page shows weather. pick and openFromToday then work
 * through that controller. Other tests drive tasks and views directly, reaching private members
 * through call, and settle runs after every test.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.ralvinex.cskim.weatherlife23.open16.Day16Activity;
import com.ralvinex.cskim.weatherlife23.openmise.DrawMiseLineView;
import com.ralvinex.cskim.weatherlife23.openmise.OpenMiseActivity;

import app.airquality.AirQualityForecast;
import app.airquality.AqiFetchTask;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

/** The today page's jobs (TodayWeatherFragment in MainActivity) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class TodayWeatherTest {
    /**
     * Base address of the weather pages the tests fetch themselves; CODE is the code they fetch
     * for, the one the located 반포1동 is expected to show.
     */
    private static final String KMA = "https://www.weather.go.kr/w/wnuri-fct2021/main/";
    private static final String CODE = "1165056000";

    /**
     * Set by start(), and read by pick, openFromToday and the tests that pause, resume or destroy
     * the page.
     */
    private ActivityController<MainActivity> controller;

    /** The first run, which locates 반포1동 or, with location refused, finds the dong searched for;
     *  then the app's next start, whose today page this returns. */
    private View openToday(String search) throws ClassNotFoundException {
        // The location grant is given only when no search is asked for, so a search always goes
        // through the refusal path.
        Phone.boot(search == null, 37.5045, 127.0141);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        if (search == null) {
            // Located path: MainActivity's launch for a result is started and answered.
            Phone.back(main, Phone.open(main));
        } else {
            // Refusal path: the positive button of the app's latest dialog is pressed, and the
            // request is answered as denied; Phone.choose then expects a DongSelectActivity
            // launch.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            main.onRequestPermissionsResult(main.fineLocationPermissionCode,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
            Phone.choose(main, search);
        }
        // The first activity is torn down so that start() builds a fresh one, which reads the
        // saved dong.
        first.pause().stop().destroy();
        return start();
    }

    /** A second dong, added by search in the saved-dongs popup and picked there. */
    private void pick(String search) throws ClassNotFoundException {
        MainActivity main = controller.get();
        // The popup's plus button launches the DongSelectActivity that choose answers.
        main.dongPopup.getContentView().findViewById(R.id.dongPlusBtn).performClick();
        Phone.choose(main, search);
        // Waits until the new dong has joined the list as its second entry.
        assertTrue(Phone.idleUntil(() -> MainActivity.dongList.size() == 2, 20));
        // Position 1 picks that new entry, assuming it was appended after the first dong.
        main.dongListView.performItemClick(null, 1, 1);
    }

    /** The screen that a today-page button starts. */
    private Activity openFromToday(int button, Class<? extends Activity> screen) {
        in(controller.get().mainWeatherFragment.getView(), button).performClick();
        // getNextStartedActivity takes the intent off the queue, so a second call sees only a
        // later launch; the screen is built with the intent so its extras arrive.
        return Robolectric.buildActivity(screen, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
    }

    /** MainActivity started with the dong saved; returns the today page once it shows the weather. */
    private View start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Ready means the temperature ends in "°" and the first weekly row is visible; otherwise
        // the assertion fails after 60 seconds.
        assertTrue(Phone.idleUntil(() -> main.mainWeatherFragment.getView() != null
                && text(main.mainWeatherFragment.getView(), R.id.tempBtn).endsWith("°")
                && in(main.mainWeatherFragment.getView(), R.id.wwbLayout0).getVisibility() == View.VISIBLE, 60));
        return main.mainWeatherFragment.getView();
    }

    private static View in(View parent, int id) {
        return parent.findViewById(id);
    }

    private static String text(View parent, int id) {
        // Unlike StartApp's helper, this throws when the view is missing.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Cell k of a grid row (twbLayoutN). */
    private static View cell(View page, int row, int k) {
        android.content.res.Resources r = page.getResources();
        // Ids are found by name: row 1, cell 0 means twbLayout1, then twb0 inside that row, which
        // keeps the same-named cells of different rows apart.
        View rowView = page.findViewById(r.getIdentifier("twbLayout" + row, "id", Phone.PKG));
        return rowView.findViewById(r.getIdentifier("twb" + k, "id", Phone.PKG));
    }

    private static String icon(ImageView v) {
        // Gives the name of the resource the drawable was made from, so icons can be checked by a
        // prefix such as "weatherb_".
        return v.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    private static SharedPreferences prefs(String file) {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, 0);
    }

    /** No load that the test started reaches the next test. */
    @After
    public void settle() throws ReflectiveOperationException {
        Phone.settle();
    }

    @Test
    public void todayWeatherFromTheStandInRefreshesAndReusesAFreshAnswer() throws Exception {
        View page = openToday(null);
        // The same current-weather and hourly pages the app reads, for the dong code it located.
        Document now = Jsoup.connect(KMA + "current-weather.do?code=" + CODE).get();
        Document hours = Jsoup.connect(KMA + "digital-forecast.do?code=" + CODE).get();
        // For example, "12.3℃ ..." gives "12.3°".
        String temp = now.select(".tmp").text().split("℃")[0].trim() + "°";
        assertEquals(temp, text(page, R.id.tempBtn));
        assertEquals(now.select(".wic").text(), text(page, R.id.cloudBtn));
        // The page's value has its spaces removed before the containment check; "55 %" is looked
        // for as "55%".
        assertTrue(text(page, R.id.humidityBtn).contains(now.select(".val").first().text().replace(" ", "")));
        assertTrue(text(page, R.id.temp_yester_compare).startsWith("어제보다"));
        // Hourly grid (first hour of the stand-in's forecast) with its chart, weekly rows with bars.
        // (a day's last hour, midnight, reads 24)
        assertEquals(hours.select(".item-wrap ul li span").get(1).text().replaceAll("^0시$", "24시"), ((TextView) cell(page, 1, 0)).getText().toString());
        // More than six hourly temperatures must reach the chart.
        assertTrue(((DrawLineView) in(page, R.id.draw_line_view)).temps.size() > 6);
        // Digits with an optional minus and a "º" sign, such as "-3º".
        assertTrue(text(page, R.id.up_temp0).matches("-?\\d+º"));
        // The large screen's hourly and weekly dust rows.
        assertTrue(Phone.idleUntil(() -> in(page, R.id.mise_week_value).getVisibility() == View.VISIBLE
                && ((TextView) page.findViewById(R.id.miseValue).findViewById(R.id.twb0)).length() > 0, 60));

        // Pull to refresh fetches again.
        TextView shown = page.findViewById(R.id.tempBtn);
        // Emptied so that only a new fetch can put the temperature back.
        shown.setText("");
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeRefreshBtn);
        // The refresh listener is a private field, read by reflection to trigger the pull without
        // a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first, so the wait below can see the page clear it when the refresh ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(Phone.idleUntil(() -> !swipe.isRefreshing() && temp.equals(shown.getText().toString()), 60));

        // Back on the page within 10 minutes the last answer stays; an older one is fetched again.
        shown.setText("");
        controller.pause().resume();
        // A plain three-second wait, since the condition is never true.
        Phone.idleUntil(() -> false, 3);
        // Still empty, so the resume within ten minutes reused the kept answer without fetching.
        assertEquals("", shown.getText().toString());
        // Ages the kept answer by 660000 ms, which is 11 minutes, past the ten-minute window, so
        // the next resume fetches again.
        TodayWeatherFragment.cachedWeather.observedAt -= 11 * 60 * 1000;
        controller.pause().resume();
        assertTrue(Phone.idleUntil(() -> temp.equals(shown.getText().toString()), 60));
    }

    /** Every hour at the same temperature: the curve's points still lie on the chart. */
    @Test
    public void aFlatDayKeepsTheHourlyCurveInsideTheChart() {
        // Set directly, as no activity runs in this test.
        MainActivity.dpSizes = new float[]{120, 50, 36};
        WeatherFetchTask.CurrentWeather flat = new WeatherFetchTask.CurrentWeather();
        // Eight hours, all at 5, so the day's highest and lowest temperatures are equal.
        for (int i = 0; i < 8; i++) flat.hourTempValues.add(5);
        DrawLineView chart = new DrawLineView(RuntimeEnvironment.getApplication(), null);
        chart.setData(flat, 8, 0);
        // Laid out at 960 by 200 pixels, so drawing has a size to place points in.
        chart.layout(0, 0, 960, 200);
        chart.draw(new Canvas(Bitmap.createBitmap(960, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(8, chart.cyCoords.size());
        // A NaN fails both bounds, so an undefined point is caught as well.
        for (float y : chart.cyCoords) assertTrue(String.valueOf(y), y >= 0 && y <= 200);
    }

    /** A sky with no condition reported is no rain (the hourly and weekly picks ask this of every hour). */
    @Test
    public void anEmptySkyIsNotRain() {
        assertFalse(WeatherHelper.getInstance().isRainy(""));
    }

    @Test
    @Config(qualifiers = "w360dp-h600dp-xhdpi")
    public void airQualityGaugesPopupAndToggles() throws Exception {
        View page = openToday(null);
        MainActivity main = controller.get();
        TodayWeatherFragment today = main.mainWeatherFragment;
        // The UV value is value0 of the first data_json entry in the life-index JSON for CODE.
        String uv = new org.json.JSONObject(Jsoup.connect("https://www.weather.go.kr/w/resources/jsp/life/area_life_new.json.jsp?area=" + CODE)
                .ignoreContentType(true).execute().body()).getJSONArray("data_json").getJSONObject(0).getString("value0");
        // The popup exists before it is shown; the wait covers its sixth gauge, its first hour and
        // the shared dust records.
        assertTrue(Phone.idleUntil(() -> today.dustPopup != null && text(in(today.dustPopup.getContentView(), R.id.dustLayout6), R.id.dustBtn).length() > 0
                && ((TextView) in(today.dustPopup.getContentView(), R.id.hour_0)).length() > 0 && WeatherFragment.dustRecords != null, 60));
        // For example, "미세먼지 : 35 (보통)".
        assertTrue(text(in(page, R.id.dustLayout0), R.id.dustBtn).matches("미세먼지 : [\\d.]+ \\((좋음|보통|나쁨|매우나쁨)\\)"));

        // The popup: gauges 1..7 (UV from the stand-in), hourly and daily forecast.
        in(page, R.id.dustlayoutBtn).performClick();
        View popup = today.dustPopup.getContentView();
        assertTrue(today.dustPopup.isShowing());
        assertTrue(text(in(popup, R.id.dustLayout1), R.id.dustBtn).startsWith("초미세먼지 : "));
        // The sixth gauge shows the served UV value, followed by its grade in brackets.
        assertTrue(text(in(popup, R.id.dustLayout6), R.id.dustBtn).contains(" : " + uv + " ("));
        assertEquals("오늘", text(popup, R.id.hourday_0));
        assertTrue(text(popup, R.id.day_0).length() > 0 && text(popup, R.id.dayimage_0).length() > 0);

        // Korean/WHO, font and legend toggles are saved and applied; the font reaches the theme page.
        popup.findViewById(R.id.ref_setting_btn).performClick();
        // The default of true makes a missing key fail, so the toggle must have written false.
        assertFalse(prefs("prefFileName").getBoolean("korDustRef", true));
        assertEquals("WHO기준", text(today.dustPopup.getContentView(), R.id.ref_setting_btn));
        float before = ((TextView) in(in(page, R.id.dustLayout0), R.id.dustBtn)).getTextSize();
        today.dustPopup.getContentView().findViewById(R.id.font_setting_btn).performClick();
        assertFalse(prefs("prefFileName").getBoolean("isLargeFont", true));
        TextView mine = (TextView) in(in(page, R.id.dustLayout0), R.id.dustBtn);
        TextView theirs = (TextView) in(in(main.themeFragment.getView(), R.id.dustLayout0), R.id.dustBtn);
        assertTrue(mine.getTextSize() < before);
        // The theme page's matching row gets the same size, within 0.01.
        assertEquals(mine.getTextSize(), theirs.getTextSize(), 0.01f);
        today.dustPopup.getContentView().findViewById(R.id.legend_value_btn).performClick();
        assertEquals(1, prefs("prefFileName").getInt("setLegend", 0));
        assertEquals(View.INVISIBLE, in(today.dustPopup.getContentView(), R.id.dustLegendBtn0).getVisibility());
    }

    /** A private member of the app's code, read (a field) or called on plain input (a method). */
    private static Object call(Object on, String name, Object... args) throws ReflectiveOperationException {
        // Only the class's own declared members are searched, methods first, so a method hides a
        // field of the same name; the first method with that name is invoked whatever its
        // parameters.
        for (Method m : on.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(on, args);
            }
        }
        // With no method of that name, the field is read and args are ignored; if neither exists,
        // NoSuchFieldException is thrown.
        Field f = on.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(on);
    }

    private static AirQualityForecast airForecast(LocationInfo at) {
        // A one-element array lets the lambda callback store the result.
        AirQualityForecast[] got = {null};
        new AqiFetchTask(RuntimeEnvironment.getApplication(), f -> got[0] = f, at).execute(null);
        // Waits up to 30 seconds for the callback; a forecast that never arrives fails here.
        assertTrue(Phone.idleUntil(() -> got[0] != null, 30));
        return got[0];
    }

    /** The air forecast's days run to its last hour; a later fetch that fails keeps the last forecast. */
    @Test
    public void airForecastClosesItsLastDayAndOutlivesAFailedFetch() throws Exception {
        // Boots without the location grant; the task takes its coordinates from the LocationInfo
        // below.
        Phone.boot(false, 37.4954, 127.0333);
        LocationInfo at = new LocationInfo();
        at.latitude = "37.4954";
        at.longitude = "127.0333";
        AirQualityForecast served = airForecast(at);
        Date last = served.records.get(served.records.size() - 1).time;
        // The last day summary must carry the last hourly record's date in M/dd form, so the days
        // cover every hour.
        assertEquals(new SimpleDateFormat("M/dd", Locale.getDefault()).format(last), served.summaries.get(served.summaries.size() - 1).dateText);
        served.lastUpdatedMillis -= 11 * 60 * 1000;     // over ten minutes on, at a point the stand-in does not serve
        // Saved under "aqio" plus the location id, the same name showsServedAir loads the cache
        // by.
        ObjectFileStore.getInstance().saveObject(RuntimeEnvironment.getApplication(), served, "aqio" + at.id);
        at.latitude = at.longitude = "0";
        assertEquals(served.records.size(), airForecast(at).records.size());
    }

    /** AirKorea's grades alone, or more grade days than AQICN days: each day has its own grade and label. */
    @Test
    public void dustForecastGivesEveryGradeDayItsValuesAndLabel() throws Exception {
        // Built with no callback and an empty LocationInfo; only its parse methods and result are
        // used.
        DustForecastTask task = new DustForecastTask(null, RuntimeEnvironment.getApplication(), new LocationInfo(), false);
        ArrayList<String> grades = new ArrayList<>(Arrays.asList("좋음", "보통", "나쁨"));
        // A lone 나쁨 comes first, to learn the value that grade maps to.
        call(task, "parseAirKoreaOnly", new ArrayList<>(grades.subList(2, 3)));
        int lastGrade = ((DustForecastTask.DustResult) call(task, "result")).values.get(0);
        // Then three grades are parsed; the last eight values must all equal 나쁨's, so the last
        // grade day keeps its own value.
        call(task, "parseAirKoreaOnly", grades);
        List<Integer> values = ((DustForecastTask.DustResult) call(task, "result")).values;
        assertEquals(Collections.nCopies(8, lastGrade), values.subList(values.size() - 8, values.size()));

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).format(new Date());
        // A minimal AQICN body, parsed into a Jsoup document, with pm25 at 40 now and one forecast
        // day, today: three grades against a single day.
        call(task, "parseAirVisualDust", grades, Jsoup.parse("{\"data\":{\"iaqi\":{\"pm25\":{\"v\":40}},\"forecast\":{\"daily\":{\"pm25\":[{\"day\":\""
                + today + "\",\"avg\":40,\"max\":60,\"min\":20}]}}}}"));
        // Each of the three grade days still gets a date label.
        assertEquals(grades.size(), ((DustForecastTask.DustResult) call(task, "result")).dateLabels.size());
    }

    /** A dong that is not in the saved list keeps its own station, not the last saved dong's. */
    @Test
    public void dustOfADongMissingFromTheSavedListComesFromItsOwnStation() throws Exception {
        Phone.boot(false, 37.5045, 127.0141);
        MainActivity.autoSearch = false;                // the dong is looked up in the saved list
        LocationInfo saved = new LocationInfo(), here = new LocationInfo();
        saved.dongName = "반포1동";
        saved.dustCode = "111121";                      // 중구's station
        // The saved list holds only 반포1동, so 잠실본동 is absent from it.
        ObjectFileStore.getInstance().saveList(RuntimeEnvironment.getApplication(), new ArrayList<>(Collections.singletonList(saved)), "dongFileName.obj");
        here.dongName = "잠실본동";
        here.sidoName = "서울특별시";
        here.stationName = "송파구";
        here.latitude = here.longitude = "0";           // no station near: the fetch by coordinates fails
        DustFetchTask task = new DustFetchTask(RuntimeEnvironment.getApplication(), (ForecastCallback) null, true, false, here);
        // Run on the test thread, so the result is ready when the call returns.
        task.doInBackground();
        Document served = Jsoup.connect("http://openapi.airkorea.or.kr/openapi/services/rest/ArpltnInforInqireSvc/getMsrstnAcctoRltmMesureDnsty?stationName=송파구").get();
        String[] tags = {"pm10Value", "pm25Value", "o3Value", "no2Value", "coValue", "so2Value"};
        // Result entry i must match the served value of tag i.
        for (int i = 0; i < tags.length; i++) assertEquals(served.select(tags[i]).text(), task.result.get(i));
    }

    /** The hourly air chart keeps the caller's list when given it again, and places equal values. */
    @Test
    public void miseLineKeepsTheCallersValuesAndPlacesEqualOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DrawMiseLineView line = new DrawMiseLineView(app, null);
        ArrayList<Float> flat = new ArrayList<>(Collections.nCopies(3, 30f));
        line.setData(app, flat, 20, 70, 0, true);
        // The same list is given again; the size check shows the view neither added to it nor
        // cleared it.
        line.setData(app, flat, 20, 70, 0, true);
        assertEquals(3, flat.size());
        line.layout(0, 0, 210, 200);
        // onDraw is called directly, after layout at 210 by 200.
        line.onDraw(new Canvas(Bitmap.createBitmap(210, 200, Bitmap.Config.ARGB_8888)));
        List<?> y = (List<?>) call(line, "ydata");
        assertEquals(flat.size(), y.size());
        // Equal values must still get numeric positions.
        for (Object at : y) assertFalse(Float.isNaN((Float) at));
    }

    /** Minutes after midnight of a popup time such as "12월 15일 AM 7시 40분". */
    private static int minutes(String shown) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(AM|PM) (\\d+)시 (\\d+)분").matcher(shown);
        assertTrue(shown, m.find());
        // The hour modulo 12 turns 12 into 0 before PM adds 12: "PM 7시 40분" is (7 + 12) * 60 + 40
        // = 1180, "AM 12시 5분" is 5, and "PM 12시 30분" is 750.
        return (Integer.parseInt(m.group(2)) % 12 + ("PM".equals(m.group(1)) ? 12 : 0)) * 60 + Integer.parseInt(m.group(3));
    }

    @Test
    public void sunAndMoonPopupWalksThroughDays() throws Exception {
        View page = openToday(null);
        // Pressing the temperature opens the static sunrise popup.
        in(page, R.id.tempBtn).performClick();
        View pop = TodayWeatherFragment.sunrisePopup.getContentView();
        assertTrue(TodayWeatherFragment.sunrisePopup.isShowing());
        SimpleDateFormat day = new SimpleDateFormat("M월 d일 ", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        assertEquals("(현재)", text(pop, R.id.today_now));
        assertTrue(text(pop, R.id.sunriseBtn).startsWith(day.format(c.getTime())));
        // Sunrise comes before sunset, and the day lasts as long as a day in Seoul at this date:
        // from about 9 h 34 min at the winter solstice to 14 h 50 min at the summer one.
        java.util.regex.Matcher length = java.util.regex.Pattern.compile("낮의 길이 : (\\d+)시간 (\\d+)분").matcher(text(pop, R.id.dayLength));
        assertTrue(text(pop, R.id.dayLength), length.matches());
        int rise = minutes(text(pop, R.id.sunriseBtn)), set = minutes(text(pop, R.id.sunsetBtn));
        int lasts = Integer.parseInt(length.group(1)) * 60 + Integer.parseInt(length.group(2));
        // A cosine around 732 minutes, with an amplitude of 158 and its peak on day 172: day 172
        // gives 890 minutes, and half a year later gives 574.
        double expected = 732 + 158 * Math.cos(2 * Math.PI * (c.get(Calendar.DAY_OF_YEAR) - 172) / 365.0);
        // The stated length may differ from set minus rise by one minute of rounding, and from the
        // estimate by under 20 minutes.
        assertTrue(rise + " " + set + " " + lasts, rise < set && Math.abs(set - rise - lasts) <= 1 && Math.abs(lasts - expected) < 20);
        assertTrue(text(pop, R.id.moonPercent).matches("\\d+%"));
        assertTrue(icon((ImageView) in(pop, R.id.moonShape)).matches("weather1_m\\d+"));

        in(pop, R.id.next_day).performClick();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // A day other than today is labelled "(23시)" instead of "(현재)".
        assertEquals("(23시)", text(pop, R.id.today_now));
        assertTrue(text(pop, R.id.sunriseBtn).startsWith(day.format(c.getTime())));
        assertTrue(text(pop, R.id.moonsetBtn).contains("월 "));
        in(pop, R.id.prev_day).performClick();
        in(pop, R.id.prev_day).performClick();
        // Two steps back from tomorrow is yesterday.
        c.add(Calendar.DAY_OF_MONTH, -2);
        assertTrue(text(pop, R.id.sunsetBtn).startsWith(day.format(c.getTime())));

        in(pop, R.id.day_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A fixed date, so the expected "12월 27일 " prefix does not depend on today.
        picker.updateDate(2023, Calendar.DECEMBER, 27);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.idleUntil(() -> text(pop, R.id.sunriseBtn).startsWith("12월 27일 "), 5));
        // The today button returns the popup to the present.
        in(pop, R.id.today_sun_moon).performClick();
        assertEquals("(현재)", text(pop, R.id.today_now));
        assertTrue(text(pop, R.id.sunriseBtn).startsWith(day.format(Calendar.getInstance().getTime())));
    }

    @Test
    public void overseasToggleShowsTheWindyGrid() throws Exception {
        View page = openToday(null);
        // The toggle switches to the overseas source labelled "해외" and hides twbLayout5.
        in(page, R.id.change_windy).performClick();
        assertEquals("해외", text(page, R.id.change_windy));
        assertEquals(View.GONE, in(page, R.id.twbLayout5).getVisibility());

        // The phone's WebView would run the page's script and call the bridge with the page's HTML.
        ShadowWebView web = shadowOf((CustomWebview) in(page, R.id.weather_back_webview));
        Document windy = Jsoup.connect(web.getLastLoadedUrl()).get();
        // Reporting full progress makes the page load the javascript: url that would pass its HTML
        // to the Android bridge.
        web.getWebChromeClient().onProgressChanged((CustomWebview) in(page, R.id.weather_back_webview), 100);
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.Android.getHtml("));
        // Called on a thread of its own, as a WebView calls its JavaScript interfaces off the main
        // thread; join waits for the call to return.
        Thread bridge = new Thread(() -> ((ForecastLoader.WindyBridge) web.getJavascriptInterface("Android")).getHtml(windy.html()));
        bridge.start();
        bridge.join();

        // The page's first hour plus "시", with 0 read as 24, so "0" gives "24시".
        String first = (windy.select("tr.td-hour td").first().text() + "시").replaceAll("^0시$", "24시");
        assertTrue(Phone.idleUntil(() -> first.equals(((TextView) cell(page, 1, 0)).getText().toString()), 30));
        assertTrue(text(page, R.id.day_ref1).startsWith("오늘"));
        // The chart's first temperature, plus "°", must equal the page's first temperature cell.
        assertEquals(windy.select("tr.td-temp td").first().text(), ((DrawLineView) in(page, R.id.draw_line_view)).temps.get(0) + "°");

        // Back to the weather service's grid.
        in(page, R.id.change_windy).performClick();
        assertEquals("기상청", text(page, R.id.change_windy));
        // Switching back shows the first hour of the weather service's cached answer again.
        assertEquals(TodayWeatherFragment.cachedWeather.hourNumbers.get(0) + "시", ((TextView) cell(page, 1, 0)).getText().toString());
    }

    @Test
    public void iconDesignAndGridTogglesAreSavedAndRestored() throws Exception {
        View page = openToday(null);
        in(page, R.id.weatherStateTv_twb).performClick();
        assertTrue(WeatherFragment.weatherPopup.isShowing());
        // The second type button picks the "weatherb_" set and closes the popup.
        WeatherFragment.weatherPopup.getContentView().findViewById(R.id.weather_image_type_btn2).performClick();
        assertFalse(WeatherFragment.weatherPopup.isShowing());
        assertEquals("weatherb_", prefs("prefFileName").getString("mWeatherImageString", null));
        // The new set must reach the current icon, hourly row 2 and the first weekly row.
        assertTrue(icon((ImageView) in(page, R.id.cloudImageBtnF)).startsWith("weatherb_"));
        assertTrue(icon((ImageView) cell(page, 2, 0)).startsWith("weatherb_"));
        assertTrue(icon((ImageView) in(in(page, R.id.wwbLayout0), R.id.wwbBtn1)).startsWith("weatherb_"));

        in(page, R.id.dayTv_twb).performClick();            // hourly scroll lock
        in(page, R.id.tempTv_twb).performClick();           // chart, chart with feels-like,
        in(page, R.id.tempTv_twb).performClick();           // then text
        in(page, R.id.windTv_twb).performClick();           // m/s -> km/h
        in(page, R.id.rainfallProbTv_twb).performClick();   // rain detail off
        in(page, R.id.weekDAyBtn).performClick();           // weekly scroll lock
        SharedPreferences today = prefs("prefTodaySetting");
        assertFalse(today.getBoolean("scrollState", true));
        // Two presses on the temperature row leave the chart state at 2, the text mode.
        assertEquals(2, today.getInt("chartDrawStateInt", 0));
        assertTrue(today.getBoolean("isKmPerHour", false));
        assertFalse(today.getBoolean("humidityState", true));
        assertFalse(today.getBoolean("weekScrollState", true));

        // A new today page (the app started again) shows the same choices.
        controller.pause().stop().destroy();
        View again = start();
        assertEquals(View.GONE, cell(again, 1, 6).getVisibility());
        assertEquals(View.VISIBLE, in(again, R.id.twbLayout4).getVisibility());
        // Text mode hides the chart, and row 4 shows the temperatures as text instead.
        assertEquals(View.GONE, in(again, R.id.tempChartContainer).getVisibility());
        assertTrue(((TextView) cell(again, 4, 0)).getText().toString().endsWith("°"));
        assertTrue(((TextView) cell(again, 8, 0)).getText().toString().endsWith("㎞/h"));
        assertEquals(View.GONE, in(again, R.id.twbLayout7).getVisibility());
        assertEquals(View.GONE, in(again, R.id.wwbLayout5).getVisibility());
        assertTrue(icon((ImageView) in(again, R.id.cloudImageBtnF)).startsWith("weatherb_"));
    }

    /** What the stand-in serves at a dong's coordinates (stubdata.txt). */
    private static org.json.JSONArray owm(String path, String lat, String lon) throws Exception {
        return new org.json.JSONObject(Jsoup.connect("https://api.openweathermap.org/data/2.5/" + path + "?lat=" + lat + "&lon=" + lon + "&cnt=16")
                .ignoreContentType(true).execute().body()).getJSONArray("list");
    }

    @Test
    public void day16ShowsSixteenDaysInTheTodayPagesWindUnit() throws Exception {
        View page = openToday(null);
        // The km/h choice made here must carry over to Day16Activity.
        in(page, R.id.windTv_twb).performClick();           // km/h on the today page
        showsServedDays("반포1동", "37.5045", "127.0141");
        // 가평 resolves to 가평읍, with its own coordinates and days.
        pick("가평");                                        // another station, other days
        showsServedDays("가평읍", "37.8315", "127.5105");
    }

    private void showsServedDays(String dong, String lat, String lon) throws Exception {
        Activity d16 = openFromToday(R.id.day16, Day16Activity.class);
        LinearLayout days = d16.findViewById(R.id.day_container);
        // The rows arrive asynchronously; all 16 must be there within 30 seconds.
        assertTrue(Phone.idleUntil(() -> days.getChildCount() == 16, 30));
        org.json.JSONObject first = owm("forecast/daily", lat, lon).getJSONObject(0);
        View row = days.getChildAt(0);
        assertEquals(dong, text(d16.getWindow().getDecorView(), R.id.dong_name));
        // dt is in seconds, hence the multiplication by 1000.
        assertEquals(new SimpleDateFormat("M/dd", Locale.getDefault()).format(new Date(first.getLong("dt") * 1000)), text(row, R.id.day1));
        // pop is a fraction, so 0.37 shows as "37%".
        assertEquals(Math.round(first.getDouble("pop") * 100) + "%", text(row, R.id.rain_probable));
        assertEquals(first.getInt("humidity") + "%", text(row, R.id.humid));
        // speed is in m/s and is multiplied by 3.6, so 2.5 m/s shows as "9㎞/h".
        assertEquals(Math.round(first.getDouble("speed") * 3.6) + "㎞/h", text(row, R.id.wind_speed));
    }

    @Test
    public void airQualityForecastShowsHoursAndDaysAndKeepsItsCache() throws Exception {
        // With a search, the first run is refused location and 역삼 is chosen, giving 역삼1동.
        openToday("역삼");
        showsServedAir("역삼1동", "37.4954", "127.0333");
        pick("양지");
        showsServedAir("양지면", "37.2366", "127.2846");
    }

    /** The hours, and each day's range equal to that date's served hours, kept in the dong's cache. */
    private void showsServedAir(String dong, String lat, String lon) throws Exception {
        // Fetched before the screen opens, for the counts and values compared below.
        org.json.JSONArray list = owm("air_pollution/forecast", lat, lon);
        Activity mise = openFromToday(R.id.miseTv_twb, OpenMiseActivity.class);
        LinearLayout hours = mise.findViewById(R.id.open_hour_layout);
        LinearLayout days = mise.findViewById(R.id.mise_forecast_container_open);
        // Every served hour must have a row, and at least two day rows must exist.
        assertTrue(Phone.idleUntil(() -> hours.getChildCount() == list.length() && days.getChildCount() >= 2, 30));
        assertEquals(dong, text(mise.getWindow().getDecorView(), R.id.dong_name));
        SimpleDateFormat mdd = new SimpleDateFormat("M/dd", Locale.getDefault());
        Date firstHour = new Date(list.getJSONObject(0).getLong("dt") * 1000);
        // For example, an hour of 9 shows as "09시".
        assertEquals(new SimpleDateFormat("HH시", Locale.getDefault()).format(firstHour), text(hours.getChildAt(0), R.id.hour1));
        // The cache of the last dong in the list, which is the one just shown, since pick appends
        // its dong after the first.
        AirQualityForecast kept = (AirQualityForecast) ObjectFileStore.getInstance()
                .loadObject(mise, "aqio" + MainActivity.dongList.get(MainActivity.dongList.size() - 1).id);
        assertEquals(days.getChildCount(), kept.summaries.size());
        for (int k = 0; k < days.getChildCount(); k++) {
            app.airquality.DailySummary day = kept.summaries.get(k);
            assertEquals(day.dateText, text(days.getChildAt(k), R.id.forca_day1));
            // Starting bounds of 0 and 1000; a day with no served hours keeps them, and the
            // comparison fails.
            float pm10Max = 0, pm10Min = 1000, pm25Max = 0, pm25Min = 1000;
            for (int h = 0; h < list.length(); h++) {
                org.json.JSONObject hour = list.getJSONObject(h);
                // Only hours whose date, in the same M/dd form, names this day are counted.
                if (!day.dateText.equals(mdd.format(new Date(hour.getLong("dt") * 1000)))) continue;
                float pm10 = (float) hour.getJSONObject("components").getDouble("pm10");
                float pm25 = (float) hour.getJSONObject("components").getDouble("pm2_5");
                pm10Max = Math.max(pm10Max, pm10);
                pm10Min = Math.min(pm10Min, pm10);
                pm25Max = Math.max(pm25Max, pm25);
                pm25Min = Math.min(pm25Min, pm25);
            }
            assertEquals(pm10Max, day.pm10Max, 0.001);
            assertEquals(pm10Min, day.pm10Min, 0.001);
            assertEquals(pm25Max, day.pm25Max, 0.001);
            assertEquals(pm25Min, day.pm25Min, 0.001);
        }
    }
}
