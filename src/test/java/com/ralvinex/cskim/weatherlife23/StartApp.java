package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: App, then MainActivity on its first run, located at -Dlat/-Dlon (Seoul by default),
 * with the server stand-in running. It prints what the main screen shows and saves
 * target/start.png. It is also the test that MainActivity opens on the located dong's weather.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // First run: the location permission is granted, so MainActivity opens NaverMapActivity.
        MainActivity main = Phone.firstRun(Double.parseDouble(System.getProperty("lat", "37.5665")),
                Double.parseDouble(System.getProperty("lon", "126.9780")));
        // Takes the launch that Phone.open only peeked at, so the next call sees only a later
        // launch.
        shadowOf(main).getNextStartedActivityForResult(); // the NaverMapActivity that firstRun ran
        assertNull("no dong of stubs/server/stubdata.txt within 10 km of lat/lon, so MainActivity asks again",
                shadowOf(main).getNextStartedActivityForResult());

        // The wait's result is not asserted; the checks below fail instead if the page never
        // fills.
        Phone.idleUntil(() -> main.mainWeatherFragment != null && main.mainWeatherFragment.getView() != null
                && text(main.mainWeatherFragment.getView(), R.id.tempBtn).length() > 0, 60);
        View today = main.mainWeatherFragment.getView();
        String dong = text(main.getWindow().getDecorView(), R.id.dongBtn);
        String temp = text(today, R.id.tempBtn);
        String sky = text(today, R.id.cloudBtn);
        System.out.println("동네: " + dong + " | 현재 기온: " + temp + " | 하늘: " + sky
                + " | 발표: " + text(today, R.id.castTimeBtn));

        View root = main.getWindow().getDecorView();
        // At 360 dp wide and xhdpi's 2x density, the bitmap is 720 px wide.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The header shows the dong NaverMapActivity got from the stand-in, found in dongcode.db.
        assertEquals(main.getSharedPreferences("prefFileName", 0).getString("dong", null), dong);
        assertEquals(MainActivity.dongList.get(0).dongName, dong);
        // For example, a ".tmp" text of "3.2℃ ..." becomes "3.2°", the form tempBtn shows.
        String served = Jsoup.connect("https://www.weather.go.kr/w/wnuri-fct2021/main/current-weather.do?code="
                + MainActivity.dongList.get(0).dongCode).get().select(".tmp").text().split("℃")[0].trim() + "°";
        assertEquals(served, temp);
        assertTrue(sky, sky.length() > 0);
    }

    private static String text(View root, int id) {
        TextView v = root.findViewById(id);
        // A missing view yields "" instead of throwing, so idleUntil's condition can run before
        // the page is built.
        return v == null ? "" : v.getText().toString();
    }
}
