/*
 * Supplies hourly forecast data for one location, either from the object cache or by scraping a
 * forecast page rendered in a WebView. load reads the cached CurrentWeather under a key built from
 * the location's dongName and reuses it when it is less than four hours old; otherwise
 * loadWindyPage opens the page. When loading progress reaches 100, a javascript: call hands the
 * page HTML to WindyBridge.getHtml. getHtml parses the detail table column by column into the
 * shared data object, saves it to the cache and reports through notifyCallback. Once a parse sees
 * more than ten icon cells, loaded stays true and later HTML deliveries are ignored.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * callback is transient, so it is left out when the loader is serialized.
 */
public class ForecastLoader implements Serializable {
    private transient ResponseListener callback;
    Context context;
    LocationInfo location;
    /**
     * Set once a parse finds more than ten icon cells; after that getHtml skips parsing, so
     * repeated HTML deliveries do not append the rows a second time.
     */
    boolean loaded = false;
    WeatherFetchTask.CurrentWeather data;
    WeatherFetchTask.ForecastData source;
    /**
     * Cache key: "td2File4" plus the location's dongName. It is set in load and reused by getHtml
     * when saving.
     */
    String dataKey;
    String fileKey;
    ObjectFileStore cache;
    /**
     * Time of the last load call. It is stamped onto freshly parsed data as observedAt.
     */
    long timestamp;
    int hour;
    String day;

    public ForecastLoader(ResponseListener callback, LocationInfo location) {
        this.callback = callback;
        this.location = location;
    }


    //------------------------------------------------------
    public void load(Context context, CustomWebview webView) {
        // A failure while reading the cache leaves data as it was (null on a fresh loader), so the
        // freshness check below falls through to a reload.
        try {
            this.context = context;
            String regionCode = location.dongName;
            dataKey = "td2File4"+regionCode;
            fileKey = "wkfile4"+regionCode;
            cache = ObjectFileStore.getInstance();
            data = (WeatherFetchTask.CurrentWeather) cache.loadObject(context, dataKey); // 저장된 데이터
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 시간 정보 확인
        Calendar cal = Calendar.getInstance();
        // The check below compares this with data.observedAt. 4*60*60*1000 is 14,400,000 ms, so
        // data observed at 09:00 is reused until just after 13:00.
        timestamp = cal.getTimeInMillis(); 	// long
        hour = cal.get(Calendar.HOUR_OF_DAY); 	//int

        // 최신 데이터 비교
        //--------------------------------------------------------------
        // 저장된 데이터가 없거나 4시간이 지났거나
        if (data == null || data.hourTempValues.isEmpty() || (timestamp - data.observedAt) > (4*60*60*1000)) {
            // 인터넷에서 데이터 로딩
            loadWindyPage(webView); 	// WindyPage 로딩
        } else { 	// 날씨 정보를 적용
            // Fresh cached data is delivered synchronously from load, without touching the
            // WebView.
            notifyCallback(true);
        }
    }

    // Windy 페이지를 웹뷰로 열고, 로딩이 끝나면 HTML을 자바스크립트 인터페이스로 넘겨받는다
    public void loadWindyPage(CustomWebview webView) {
        // Cached data is discarded before the page loads, so a failed parse leaves empty lists and
        // reports the failure.
        data = new WeatherFetchTask.CurrentWeather();

        // Latitude and longitude appear in the path, then again in the query followed by ",5".
        String url = "https://www.windy.com/" +
                location.latitude + "/" + location.longitude + "/" + "waves?";
        url += location.latitude +","+ location.longitude + ",5";
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered under the name Android, which the javascript: URL below calls
        // as window.Android.getHtml.
        webView.addJavascriptInterface(new WindyBridge(), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress can reach 100 more than once for a page, so getHtml may run several
                // times; the loaded flag guards against parsing again.
                if (progress == 100) {
                    view.loadUrl("javascript:window.Android.getHtml(document.getElementsByTagName('html')[0].innerHTML);");
                }
            }
        });
        // Returns at once. The result arrives later through getHtml and notifyCallback, not from
        // this method.
        webView.loadUrl(url);
    }
    public class WindyBridge {
        @JavascriptInterface
        public void getHtml(String html) {
            try {
                // parse the html source with Jsoup
                Document doc = Jsoup.parse(html);

                Element detailDataElement = doc.getElementById("detail-data-table");
                // HTML without the detail table is ignored, and no callback is made.
                if (detailDataElement != null) {
                    // 시간별 예보 정보
                    ArrayList<Element> icons = detailDataElement.getElementsByClass("td-icon height-icon d-display-table");
                    Log.d("ForecastLog", "클라우드사이즈입니다 >> " + icons.size());
                    // Only the first row with the icon class is used; its td cells give one icon
                    // per hour column.
                    if (!loaded && icons.size() > 0) {
                        icons = icons.get(0).select("td");
                        // More than ten cells marks the table as complete. With ten or fewer the
                        // data is still parsed, but loaded stays false.
                        if (icons.size() > 10)
                            loaded = true;

                        // 날짜 정보
                        ArrayList<Element> days = detailDataElement.getElementsByClass("td-days height-days");
                        days = days.get(0).select("td");
                        String span1 = days.get(0).attr("colspan");
                        String span2 = days.get(days.size() - 1).attr("colspan");
                        day = days.get(0).attr("data-day");

                        //----------------------------------------------
                        // 시간별 날씨 정보
                        ArrayList<Element> times = detailDataElement.getElementsByClass("td-hour height-hour d-display-table");
                        times = times.get(0).select("td");

                        // 온도 정보
                        ArrayList<Element> temps = detailDataElement.getElementsByClass("td-temp height-temp d-display-table");
                        temps = temps.get(0).select("td");
                        // 강수 정보
                        ArrayList<Element> rains = detailDataElement.getElementsByClass("td-rain height-rain d-display-table");
                        rains = rains.get(0).select("td");
                        // 풍속 정보
                        ArrayList<Element> speeds = detailDataElement.getElementsByClass("td-wind height-wind d-display-table");
                        speeds = speeds.get(0).select("td");
                        // 풍향 정보
                        ArrayList<Element> degrees = detailDataElement.getElementsByClass("td-windDir height-windDir d-display-table");
                        degrees = degrees.get(0).select("td");

                        // The hour row sets the length; a shorter row throws, which is logged and
                        // reported as a failure.
                        for (int j = 0; j < times.size(); j++) {
                            // 시간 정보
                            String time = times.get(j).text();
                            // An hour cell of 0 is stored as "24", both as text and as the number
                            // 24.
                            if ("0".equals(time))
                                time = "24";

                            data.hours.add(time);
                            data.hourNumbers.add(parseIntSafe(time));
                            // 날씨 정보
                            String sky = icons.get(j).select("img").attr("src");
                            // Keeps only the file name of the icon src and its part before the
                            // first underscore. For example, a src ending in /7_n.png gives
                            // 7_n.png and code 7, which describeWeather maps to 비.
                            sky = sky.substring(sky.lastIndexOf('/') + 1);
                            String code = sky.split("_")[0];
                            sky = describeWeather(sky, code);
                            data.skyTexts.add(sky);
                            // 온도 정보
                            String temp = temps.get(j).text();
                            // parseIntSafe gives 0 for text it cannot parse once the degree sign
                            // is stripped.
                            temp = temp.replace("°", "");
                            data.hourTemps.add(temp);
                            data.hourTempValues.add(parseIntSafe(temp));
                            // 강수 정보
                            String rain = rains.get(j).text();
                            rain = rain.replace("cm", "\u339d");
                            if (rain.length() == 0) {
                                rain = "0.0"+ "\u339c";
                            } else {
                                if (!rain.contains("\u339d"))
                                    rain += "\u339c";
                            }
                            data.rainAmounts.add(rain);
                            // 풍속 정보
                            String speed = speeds.get(j).text();
                            // The cell is read as whole knots and converted to m/s, e.g. 10 knots
                            // gives 5.14, stored as "5".
                            speed = knotsToMs(speed);
                            data.windSpeeds.add(speed);
                            // 풍향 정보
                            String degree = degrees.get(j).toString();
                            // The number between the first "(" and "deg" in the cell's HTML is
                            // taken. For example, HTML containing "(225deg" gives 225, which maps
                            // to 남서.
                            degree = degree.split("\\(")[1].split("deg")[0];
                            String windDirection = toWindDirection(degree);
                            data.windDirections.add(windDirection);
                            // 풍향/풍속 요약
                            data.windSummaries.add(windDirection+" "+speed);
                        }
                        // 날씨 데이터를 저장한다.
                        data.observedAt = timestamp;
                        // Saved with observedAt set to the time load was called, so a load within
                        // four hours of that time reuses this copy.
                        cache.saveObject(context, data, dataKey);
                        notifyCallback(true);
                    }
                }
            } catch (Exception e) {
                // Any exception in parsing ends here and reports failure. That includes a missing
                // row or a row shorter than the hour row. Entries already appended stay in data.
                Log.d("ForecastLog", "시간별 예보 2 웹뷰 파스 에러 >> " + e.getMessage());
                notifyCallback(false);
            }
        }
        private String knotsToMs(String textData) {
            // 0.514444 m/s per knot; Math.round gives the nearest whole number.
            float res = 0.514444f * parseIntSafe(textData);
            return String.valueOf(Math.round(res));
        }
        private int parseIntSafe(String textData) {
            // Returns 0 for null, empty or non-integer text such as "12.5" or "-", so callers
            // cannot tell a real 0 from unparsable text.
            int num = 0;
            try {
                num = Integer.parseInt(textData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return num;
        }
        private String toWindDirection(String degree) {
            // Unparsable text counts as 0. Negative values give "-", and the rest fall into eight
            // 45° sectors centred on north, so 350 and 10 both give 북.
            float value = parseIntSafe(degree);
            if (value < 0) {
                return "-";
            } else if (value < 22.5){
                return "북";
            } else if (value < 67.5){
                return "북동";
            } else if (value < 112.5){
                return "동";
            } else if (value < 157.5){
                return "남동";
            } else if (value < 202.5){
                return "남";
            } else if (value < 247.5){
                return "남서";
            } else if (value < 292.5){
                return "서";
            } else if (value < 337.5){
                return "북서";
            } else {
                return "북";
            }
        }
        /**
         * Either the exact file name or the leading code picks the text. Anything unmatched,
         * including codes above 22, falls back to 구름많음.
         */
        public String describeWeather(String imgName, String code) {
            String skyExp = "구름많음";
            if(imgName.equals("1.png") || code.equals("1")) {
                skyExp = "맑음";
            } else if(imgName.equals("2.png") || code.equals("2")) {
                skyExp = "구름조금";
            } else if(imgName.equals("3.png") || code.equals("3")) {
                skyExp = "구름많음";
            } else if(imgName.equals("4.png") || code.equals("4")) {
                skyExp = "흐림";
            } else if(imgName.equals("5.png") || code.equals("5")) {
                skyExp = "빗방울";
            } else if(imgName.equals("6.png") || code.equals("6")) {
                skyExp = "약한비";
            } else if(imgName.equals("7.png") || code.equals("7")) {
                skyExp = "비";
            } else if(imgName.equals("8.png") || code.equals("8")) {
                skyExp = "눈날림";
            } else if(imgName.equals("9.png") || code.equals("9")) {
                skyExp = "약한눈";
            } else if(imgName.equals("10.png") || code.equals("10")) {
                skyExp = "눈";
            } else if(imgName.equals("11.png") || code.equals("11")
                    || imgName.equals("12.png") || code.equals("12")) {
                skyExp = "약한눈/비";
            } else if(imgName.equals("13.png") || code.equals("13")) {
                skyExp = "눈/비";
            } else if(imgName.equals("14.png") || code.equals("14")) {
                skyExp = "비";
            } else if(imgName.equals("15.png") || code.equals("15")
                    || imgName.equals("16.png") || code.equals("16")) {
                skyExp = "구름많음";
            } else if(imgName.equals("17.png") || code.equals("17")) {
                skyExp = "안개";
            } else if(imgName.equals("18.png") || code.equals("18")) {
                skyExp = "빗방울";
            } else if(imgName.equals("19.png") || code.equals("19")) {
                skyExp = "약한비";
            } else if(imgName.equals("20.png") || code.equals("20")) {
                skyExp = "비";
            } else if(imgName.equals("21.png") || code.equals("21")) {
                skyExp = "비/번개";
            } else if(imgName.equals("22.png") || code.equals("22")) {
                skyExp = "옅은안개";
            }
            return skyExp;
        }
    }

    public void notifyCallback(boolean success) {
        // On failure listeners get two nulls rather than a partly filled data object.
        if (callback != null) {
            if (success)
                callback.onResponse(data, source);
            else
                callback.onResponse(null, null);	// 실패했을 경우를 구분하기 위한 처리
        }
    }

}
