/*
 * Scrapes weather.go.kr pages with Jsoup on a background thread and leaves the results in two
 * static fields that NationalWeatherFragment reads. doInBackground first fills currentInfo from
 * the current-weather page: regions, warnings and wave data. If that parse did not fail, it
 * publishes progress so the listener can draw it at once. It then builds results: currentInfo
 * first, then one WeatherInfo per daily-forecast tab, each fetched by its tab link. onPostExecute
 * calls the listener again on success and shows an error toast otherwise; both callbacks run on
 * the UI thread.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** 갱신시간, 날씨정보, 특보, 파고 가져오기 */

public class NationalWeatherTask extends AsyncTask<Void, Boolean, Boolean> {

    /**
     * One parsed page: parallel lists indexed by region row, plus the current page's announce
     * time, warnings and wave lines.
     */
    public class WeatherInfo{
        String announceTime;
        List<String> dayLabels = new ArrayList<>();
        List<String> temperatures = new ArrayList<>();
        List<String> skyStates = new ArrayList<>(); // 날씨 이미지의 alt 문자열
        /**
         * Filled only on the first forecast entry, results[1], where it lists every tab's name
         * after a blank entry at index 0.
         */
        ArrayList<String> regionNames = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> waveInfo = new ArrayList<>();
        List<String> waveHeights = new ArrayList<>();
    }

    private WeatherCallback listener;
    private WeakReference<Context> contextRef;
    /**
     * Static so the fragment can read them after the task ends and across fragment instances; both
     * are replaced at the start of each run.
     */
    static ArrayList<WeatherInfo> results;
    static WeatherInfo currentInfo;
    /**
     * Counts failures of the current-page parse; any non-zero value suppresses the early progress
     * callback.
     */
    private int errorCount;

    NationalWeatherTask(WeatherCallback listener, Context context) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    /** 지역별 일일 예보 파싱 */
    private boolean fetchForecastPages() {
        try {
            // Index 0 of results is always the current-weather info, matching the fragment's tab
            // 0.
            results.add(currentInfo);

            // 스카이, 지역명, 날씨정보 -- region별로 업데이트
            WeatherInfo weatherInfo = new WeatherInfo();
            // Placeholder at index 0, so regionNames[i] lines up with results[i] once currentInfo
            // holds index 0.
            weatherInfo.regionNames.add("");
            ArrayList<String> urls = new ArrayList<>();
            Document doc = Jsoup.connect("https://www.weather.go.kr/home/index.tab.daily-forecast.jsp").get();
            ArrayList<Element> tabItems = doc.getElementsByClass("now_weather_navi2").select("li");
            for (int i=0; i<tabItems.size(); i++){
                weatherInfo.regionNames.add(tabItems.get(i).text());
                // Each tab link is kept as a suffix that is appended to the daily-forecast URL
                // below.
                urls.add(tabItems.get(i).select("a").attr("href"));
            }

            // 첫번째 도시에서
            String checker = doc.getElementById("weather").select("dl").get(0).select("dd").get(0).text();
            // The checker is the first temperature cell of the landing page. When it is empty, the
            // first tab's name is dropped, and its URL is skipped too because the loop below
            // starts at index 1, so names and results stay aligned.
            if(("").equals(checker)){
                weatherInfo.regionNames.remove(1);
            }else{
                // The landing page already shows the first tab, so it is parsed directly instead
                // of being fetched again.
                if(!parseDaily(doc, weatherInfo)) return false;
                results.add(weatherInfo);
                // A fresh WeatherInfo per page keeps each tab's lists separate.
                weatherInfo = new WeatherInfo();
            }

            for(int i=1; i<urls.size(); i++){
                // Only the tab pages get a 3000 ms timeout; the other connections use Jsoup's
                // default.
                Document tabDoc = Jsoup.connect("https://www.weather.go.kr/home/index.tab.daily-forecast.jsp"+urls.get(i)).timeout(3000).get();
                parseDaily(tabDoc, weatherInfo);
                results.add(weatherInfo);
                weatherInfo = new WeatherInfo();
            }
        } catch (Exception e){
            // Any failure, including a missing element, ends the forecast part and makes the run
            // count as failed; tabs already added stay in results.
            Log.d("WeatherLog", "전국날씨 에보 주소 파싱 에러 >> "+ e.getMessage());
            return false;
        }
        return true;
    }

    private boolean parseDaily(Document doc, WeatherInfo weatherInfo){
        try {
            Elements dl = doc.getElementById("weather").select("dl");
            for(Element e : dl){
                weatherInfo.dayLabels.add(e.select("dt").get(0).text());
                // Jsoup's attr on an empty selection returns an empty string, so a region without
                // an image gets an empty sky text rather than an exception.
                String skyState = e.select("img").attr("alt");
                weatherInfo.skyStates.add(skyState);
                // Example: "23℃" becomes "23°".
                String temperature = e.select("dd").get(0).text().replace("℃","")+"°";
                weatherInfo.temperatures.add(temperature);
            }
        }catch (Exception e) { return false; }
        return true;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Both statics are replaced before any network access, so results stays empty until
        // fetchForecastPages starts filling it.
        results = new ArrayList<>();
        currentInfo = new WeatherInfo();
        try {
            //1. 날씨
            Element origin = Jsoup.connect("https://www.weather.go.kr/weather/main-now-weather.jsp").get();
            currentInfo = new WeatherInfo();

            Elements dl = origin.getElementById("weather").select("dl");

            Elements announceTime = origin.getElementsByClass("clock");
            // The clock text, with 현재 replaced by 발표, becomes the announce line.
            currentInfo.announceTime = announceTime.get(0).text().replace("현재","발표");

            for (Element dlElement : dl) {
                currentInfo.dayLabels.add(dlElement.select("dt").get(0).text());
                currentInfo.skyStates.add(dlElement.select("img").attr("alt"));
                // Here the temperature comes from the element with class temp, unlike parseDaily,
                // which takes the first dd and strips ℃.
                String temperature = dlElement.getElementsByClass("temp").text() +"°";
                currentInfo.temperatures.add(temperature);
            }

            //2. 특보
            for(Element  h4Element: origin.select("h4.h4_image")){
                currentInfo.warnings.add(h4Element.select("img").attr("alt"));
            }

            //3. 파고
            for(Element  ulElement: origin.select("ul.buoy")){
                String waveHeight = ulElement.select("strong").text();
                String waveName = ulElement.select("img").attr("alt");
                // Each buoy line is the image's alt name, the strong value and a ㎧ unit.
                currentInfo.waveInfo.add(waveName + " " + waveHeight +"㎧");
            }
            for(Element  strongElement: origin.select("p > strong")){
                // Each p > strong text gets an m unit; the fragment shows these after the waveInfo
                // lines.
                currentInfo.waveHeights.add(strongElement.text()+"m");
            }
        }catch (Exception e){
            Log.d("WeatherDebug", "Map Weather parsing error!!");
            // A failure skips the rest of the current page but keeps what was already added, and
            // the forecast pages are still fetched.
            errorCount++;
        }


        // The early callback lets the fragment draw the current weather before the slower tab
        // pages load.
        if(errorCount ==0) publishProgress(true);

        // The task's result depends only on the forecast pages, so a failed current page with good
        // tabs still counts as success.
        return fetchForecastPages();
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
        // A successful run with a listener returns before reaching the toast.
        if(b){
            if(listener!=null) {
                listener.onDataReady();
                return;
            }
        }
        Toast.makeText(contextRef.get(), "전국날씨 수신 에러", Toast.LENGTH_LONG).show();
    }
    @Override
    protected void onProgressUpdate(Boolean... values) {
        super.onProgressUpdate(values);
        if(values[0]){
            if(listener!=null) listener.onDataReady();
        }
    }
}
