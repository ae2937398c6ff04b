/*
 * Checks MainActivity's national weather and imagery pages against the served weather pages, which
 * the test also fetches with Jsoup for expected values. openMain saves one dong before the
 * activity starts. The pager then goes to fixed positions: 1001 for the national page and 1002 for
 * imagery, with 1004 two pages on, far enough for the imagery page to be taken down. Much of the
 * checked state is static, such as NationalWeatherTask.results and WeatherImageTask.latestImages,
 * so settle runs after each test. The screen is fixed at 360 by 720 dp, xhdpi, so layouts measure
 * the same each run.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

/** National weather, imagery and interest-place pages of MainActivity, and the 16-day and air-quality forecasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class PagesTest {

    /**
     * Builds a LocationInfo using station as both regionName and sidoShortName with a fixed
     * province; coordinates are kept as strings, the form LocationInfo stores.
     */
    private static LocationInfo place(String dong, String code, String station, String lat, String lon) {
        LocationInfo p = new LocationInfo();
        p.dongName = dong;
        p.dongCode = code;
        p.regionName = station;
        p.sidoShortName = station;
        p.sidoName = "서울특별시";
        p.latitude = lat;
        p.longitude = lon;
        return p;
    }

    /**
     * Its coordinates match those openMain boots the device at.
     */
    private static final LocationInfo BANPO = place("반포1동", "1165056000", "서울", "37.5045", "127.0141");

    /** MainActivity with a saved dong, as after the first run. */
    private static MainActivity openMain() {
        Phone.boot(true, 37.5045, 127.0141);
        ArrayList<LocationInfo> dongs = new ArrayList<>();
        dongs.add(BANPO);
        // Saved before the activity is built, so MainActivity starts as it would after a first
        // run.
        ObjectFileStore.getInstance().saveList(RuntimeEnvironment.getApplication(), dongs, "dongFileName.obj");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Phone.idleUntil with the phone's clock running too: Picasso hands its images over in 200 ms batches. */
    private static boolean runUntil(BooleanSupplier done, int seconds) {
        // Each poll also advances the main clock by 200 ms, so delayed posts such as Picasso's
        // batches get to run.
        return Phone.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return done.getAsBoolean();
        }, seconds);
    }

    /** Waits until the imagery page's loading circle (the last one it added) is gone. */
    private static boolean loaded(MainActivity main) {
        // Each load adds a new circle, so only the last child tells whether the current load has
        // ended; an empty container means no load has started yet.
        ViewGroup progress = main.findViewById(R.id.progress);
        return runUntil(() -> progress.getChildCount() > 0
                && progress.getChildAt(progress.getChildCount() - 1).getVisibility() == View.GONE, 60);
    }

    private static MainActivity openImagery() {
        MainActivity main = openMain();
        ((ViewPager) main.findViewById(R.id.fragment_container)).setCurrentItem(1002, false);
        assertTrue(loaded(main));
        return main;
    }

    /** No load that the test started reaches the next test. */
    @After
    public void settle() throws ReflectiveOperationException {
        Phone.settle();
    }

    @Test
    public void nationalPageShowsRegionsOfEachTab() throws Exception {
        MainActivity main = openMain();
        ((ViewPager) main.findViewById(R.id.fragment_container)).setCurrentItem(1001, false);
        LinearLayout rows = main.findViewById(R.id.national_rows);
        LinearLayout tabs = main.findViewById(R.id.national_tabs);
        // One tab more than the items in the served navigation list; rows must also be present
        // before the checks.
        int tabCount = 1 + Jsoup.connect("https://www.weather.go.kr/home/index.tab.daily-forecast.jsp").get()
                .select(".now_weather_navi2 li").size();
        assertTrue(Phone.idleUntil(() -> tabs.getChildCount() == tabCount && rows.getChildCount() > 0, 60));

        Document now = Jsoup.connect("https://www.weather.go.kr/weather/main-now-weather.jsp").get();
        Elements served = now.select("#weather dl");
        // One row per dl under #weather; the first row's region and sky come from its dt text and
        // img alt.
        assertEquals(served.size(), rows.getChildCount());
        assertEquals(served.get(0).select("dt").text(), text(rows.getChildAt(0).findViewById(R.id.national_region)));
        assertEquals(served.get(0).select("img").attr("alt"), text(rows.getChildAt(0).findViewById(R.id.national_sky)));
        assertTrue(text(main.findViewById(R.id.national_announce)).contains("발표"));
        // Warnings are the alt texts of the h4 images joined by newlines, and empty when there are
        // none.
        assertEquals(String.join("\n", now.select("h4.h4_image img").eachAttr("alt")), text(main.findViewById(R.id.national_warning)));
        assertTrue(text(main.findViewById(R.id.national_wave)).startsWith(now.select("ul.buoy img").first().attr("alt") + " "));

        // A tab shows that day's temperatures; a fresh instance (WeatherFragment's call) redraws the page.
        tabs.getChildAt(2).performClick();
        // Clicking tab 2 shows the temperatures from results.get(2).
        assertEquals(NationalWeatherTask.results.get(2).temperatures.get(0), text(rows.getChildAt(0).findViewById(R.id.national_temp)));
        NationalWeatherFragment.currentTab = 1;
        // A new fragment instance redraws the page already on screen from the static currentTab,
        // so tab 1 becomes selected and shows its temperatures.
        new NationalWeatherFragment().onNationalDataUpdated();
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals(NationalWeatherTask.results.get(1).temperatures.get(0), text(rows.getChildAt(0).findViewById(R.id.national_temp)));
    }

    @Test
    public void imageryTabLoadsDustImagesAndPlaysThem() {
        MainActivity main = openImagery();
        SeekBar seek = main.findViewById(R.id.seekbar_image);
        TextView day = main.findViewById(R.id.picDayBtn);
        ImageView picture = main.findViewById(R.id.weatherPictureBtn);
        View play = main.findViewById(R.id.play_image_btn);
        // Kept to prove that the click produced a new image set rather than reusing the old one.
        WeatherImageTask.ImageSet before = WeatherImageTask.latestImages;
        main.findViewById(R.id.yellowDustBtn).performClick();
        assertTrue(loaded(main));
        // The seek bar spans the new list, the label shows its first frame and Picasso shows that frame.
        ArrayList<String> labels = WeatherImageTask.latestImages.dayLabels;
        assertTrue(WeatherImageTask.latestImages != before && WeatherImageTask.loadSucceeded && labels.size() >= 8);
        // The seek bar's max is the last index: with 10 URLs, max is 9.
        assertEquals(WeatherImageTask.latestImages.imageUrls.size() - 1, seek.getMax());
        assertEquals(labels.get(0), text(day));
        assertTrue("Picasso shows the first image", runUntil(() -> picture.getDrawable() != null, 30));

        // Next, previous and the seek bar move through the frames and their time labels.
        main.findViewById(R.id.next_image).performClick();
        assertEquals(labels.get(seek.getProgress()), text(day));
        assertEquals(1, seek.getProgress());
        main.findViewById(R.id.avant_image).performClick();
        assertEquals(labels.get(0), text(day));
        seek.setProgress(5);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly, as
        // lifting a finger would.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(labels.get(5), text(day));

        // Play runs through the later frames, then rewinds to the first and stops.
        play.performClick();
        assertTrue(play.isSelected());
        assertTrue(runUntil(() -> seek.getProgress() > 6, 20));
        assertTrue(runUntil(() -> !play.isSelected(), 30));
        assertEquals(0, seek.getProgress());
        assertEquals(labels.get(0), text(day));
    }

    @Test
    public void failedRadarLoadIsReportedAndLoadedAgain() {
        MainActivity main = openImagery();
        ProxySelector normal = ProxySelector.getDefault();
        // The radar page's request fails (its proxy refuses it); every other request goes out as usual.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return uri.getPath().endsWith("/rader_integrate.jsp")
                        ? List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : normal.select(uri);
            }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        // The default selector is restored in finally, even if the wait fails, so later requests
        // reach the network.
        try {
            main.findViewById(R.id.refreshBtn).performClick();
            assertTrue(loaded(main));
        } finally {
            ProxySelector.setDefault(normal);
        }
        assertEquals(Boolean.FALSE, WeatherImageTask.loadSucceeded);
        // With the page back, the tab fetches it instead of reusing the failed load.
        main.findViewById(R.id.radarBtn).performClick();
        assertTrue(loaded(main));
        assertTrue(WeatherImageTask.loadSucceeded && !WeatherImageTask.latestImages.imageUrls.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.no_inform).getVisibility());
    }

    @Test
    public void rebuiltImageryPageSeeksOnlyOverItsImages() {
        MainActivity main = openImagery();
        main.findViewById(R.id.radarBtn).performClick();
        assertTrue(loaded(main));
        // Two pages on and back: the page is built again and shows the kept images at once.
        ViewPager pager = main.findViewById(R.id.fragment_container);
        // Two pages away the imagery page is taken down; coming back rebuilds it from the kept
        // latestImages.
        pager.setCurrentItem(1004, false);
        pager.setCurrentItem(1002, false);
        assertTrue(loaded(main));
        // The rebuilt seek bar's max follows the kept list's size.
        assertEquals(WeatherImageTask.latestImages.imageUrls.size() - 1, ((SeekBar) main.findViewById(R.id.seekbar_image)).getMax());
    }

    @Test
    public void earthquakeListAndTyphoonReport() throws Exception {
        MainActivity main = openImagery();
        TextView details = main.findViewById(R.id.pubDateBtn);
        Spinner spinner = main.findViewById(R.id.spinner);
        main.findViewById(R.id.earthquakeBtn).performClick();
        assertTrue(loaded(main));
        // One spinner entry per earthquake; picking one shows its details.
        WeatherImageTask.ImageSet quakes = WeatherImageTask.latestImages;
        assertTrue(quakes.itemLabels.size() > 1);
        assertEquals(quakes.itemLabels.size(), spinner.getCount());
        // The details text starts on the first earthquake.
        assertEquals(quakes.itemDetails.get(0), text(details));
        // Each entry shows the served time, on the 24-hour clock.
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.KOREA);
        // The expected time is tmEqk of the second item, from a query covering three days back (3
        // * 86400000 ms) through today. Characters 8 to 11 of tmEqk are hour and minute, shown as
        // HH:mm.
        String tm = new org.json.JSONObject(Jsoup.connect("http://apis.data.go.kr/1360000/EqkInfoService/getEqkMsg?dataType=JSON&fromTmFc="
                + day.format(new java.util.Date(System.currentTimeMillis() - 3 * 86400000L)) + "&toTmFc=" + day.format(new java.util.Date()))
                .ignoreContentType(true).execute().body()).getJSONObject("response").getJSONObject("body").getJSONObject("items")
                .getJSONArray("item").getJSONObject(1).getString("tmEqk");
        assertTrue(spinner.getItemAtPosition(1).toString().endsWith(" " + tm.substring(8, 10) + ":" + tm.substring(10, 12)));
        // Lets any pending layout finish first, so the selection made next is the one the spinner
        // reports.
        assertTrue(runUntil(() -> !spinner.isLayoutRequested(), 10));
        spinner.setSelection(1);
        assertTrue(runUntil(() -> quakes.itemDetails.get(1).equals(text(details)), 10));

        // The typhoon tab shows the report's text, its track image and the other-typhoon spinner.
        ImageView picture = main.findViewById(R.id.weatherPictureBtn);
        main.findViewById(R.id.typhoonBtn).performClick();
        assertTrue(loaded(main));
        Document report = Jsoup.connect("https://www.weather.go.kr/plus/typ/report.jsp").get();
        // The details end with " * " followed by the second li of the report's list.
        assertTrue(text(details).endsWith(" * " + report.select("ul.ul_arrow_T10 li").get(1).text()));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The spinner holds one entry more than the report's #tIdx options.
        assertEquals(report.select("#tIdx option").size() + 1, spinner.getCount());
        assertTrue(runUntil(() -> picture.getDrawable() != null, 30));
    }

    @Test
    public void lastTabAndWifiOnlyToggleAreSavedOnLeaving() {
        MainActivity main = openImagery();
        ViewPager pager = main.findViewById(R.id.fragment_container);
        // Each tab loads its own set and shows its first label; satellite is clicked last.
        for (int tab : new int[] {R.id.radarBtn, R.id.satelliteBtn}) {
            main.findViewById(tab).performClick();
            assertTrue(loaded(main));
            assertEquals(WeatherImageTask.latestImages.dayLabels.get(0), text(main.findViewById(R.id.picDayBtn)));
        }
        // Two pages on, the imagery page is taken down; coming back builds it again.
        pager.setCurrentItem(1004, false);
        pager.setCurrentItem(1002, false);
        assertTrue(loaded(main));
        // The rebuilt page selects the tab that was open when the page was taken down.
        assertTrue(main.findViewById(R.id.satelliteBtn).isSelected());

        // Wi-Fi only, with no Wi-Fi here: after coming back the page asks for Wi-Fi and keeps its button.
        main.findViewById(R.id.wifiMobile).performClick();
        pager.setCurrentItem(1004, false);
        pager.setCurrentItem(1002, false);
        assertTrue(loaded(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_inform).getVisibility());
        assertTrue(text(main.findViewById(R.id.no_inform)).contains("와이파이"));
        assertTrue(main.findViewById(R.id.wifiMobile).isShown());
    }
}
