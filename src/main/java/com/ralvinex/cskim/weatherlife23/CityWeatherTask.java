/*
 * Looks up the current temperature for each name in selectedNames on a background thread and
 * passes the list to the static callback. doInBackground first takes a station-to-record map from
 * WeatherFetchTask.observationCache, or from the file currWeatherN2.obj when that cache is null.
 * It uses the map only if its dayHM entry is under 30 minutes old. Otherwise fetchCityWeather
 * scrapes the city observation table, rebuilds the map, stamps it and saves it to that file. The
 * static selectedNames, callback and displayItems are shared by every instance, so
 * setSelectedNames and setCallback have to run before execute.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.weather.AddressPickerListener;
import app.weather.ObjectFileStore;

public class CityWeatherTask extends AsyncTask<Void, Void, Boolean>{

    //input
    private static ArrayList<String> selectedNames = new ArrayList<>();
    private static AddressPickerListener callback;
    HashMap<String, WeatherFetchTask.ObservationRecord> observations;
    /**
     * Static and shared with onPostExecute. doInBackground clears it at the start of each run.
     */
    static ArrayList<String> displayItems = new ArrayList<>();
    private WeakReference<Context> contextRef;

    CityWeatherTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public static void setSelectedNames(ArrayList<String> list) {
        selectedNames = list;
    }

    public static void setCallback(AddressPickerListener popup) { callback = popup; }

    /**
     * Returns true only when the page is parsed and the map is saved. Any exception yields false
     * and can leave observations partly filled, for example a get past the end on a last row with
     * fewer cells than the offsets read.
     */
    private boolean fetchCityWeather() {
        try {
            observations = new HashMap<>(); //생성

            Document document = Jsoup.connect("https://www.weather.go.kr/w/obs-climate/land/city-obs.do")
                    .ignoreContentType(true)
                    .timeout(3000)
                    .get();

            Elements tdElements = document.select("td");
            // Keeps the header text after the first 표. It becomes the observed label of the dayHM
            // entry.
            String observedTime = document.getElementsByClass("cmp-table-topinfo").get(0).text().split("표")[1];

            int columnsPerRow = 13; //행당 칸 수 : 적설 칸이 있으면 14
            if (tdElements.size() > 1270) { columnsPerRow = 14; }

            // Walks the flat cell list one row at a time. The station name is at offset 0, sky at
            // 1 and temperature at 5, and the last columns are counted back from the next row's
            // start. With 13 columns, humidity, wind direction and wind speed sit at offsets 9, 10
            // and 11; with 14 columns they shift to 10, 11 and 12.
            int index = 0;
            while (index < tdElements.size()) {
                WeatherFetchTask.ObservationRecord record = new WeatherFetchTask.ObservationRecord();

                String station = tdElements.get(index).text();
                record.sky = tdElements.get(index + 1).text();
                record.temp = tdElements.get(index + 5).text();
                record.rainDayText = tdElements.get(index + 7).text().trim();
                record.dailyRain = "일강수량 " +  tdElements.get(index + 8).text() + "㎜";
                if (columnsPerRow == 14) {
                    record.snowText = "적설량 " + tdElements.get(index + 9).text() + "㎝"; //적설
                }
                index += columnsPerRow;     //다음 행
                record.humidity = tdElements.get(index - 4).text() + "%";
                record.windDirection = tdElements.get(index - 3).text();
                try {
                    // Takes the first single-quoted value in the cell's HTML. If there is none,
                    // the error is printed, windSpeed stays unset and the row is still stored.
                    String[] tokens = tdElements.get(index - 2).toString().split("'");
                    record.windSpeed = tokens[1];
                } catch (Exception e) { e.printStackTrace(); }

                //저장
                observations.put(station, record);
            }

            Calendar calendar = Calendar.getInstance();

            WeatherFetchTask.ObservationRecord datumRecord = new WeatherFetchTask.ObservationRecord();
            datumRecord.cachedAt = calendar.getTimeInMillis(); //현재 시각
            datumRecord.observedLabel = observedTime; //측정기준 시각

            // The dayHM entry shares the map with the station names. Its cachedAt drives the
            // 30-minute freshness check in doInBackground.
            observations.put("dayHM", datumRecord); //기준 시각을 적재

            ObjectFileStore fileStore = ObjectFileStore.getInstance();
            fileStore.saveObject(contextRef.get(), observations, "currWeatherN2.obj");
            return true;

        } catch (Exception e) {
            Log.d("weatherlog", "CityWeatherTask의 현재날씨 파싱 에러");
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        displayItems.clear();
        // A non-null observationCache is used as it is. The null check below covers a file load
        // that yields nothing.
        if (WeatherFetchTask.observationCache != null) {
            observations = WeatherFetchTask.observationCache;
        } else {
            observations = (HashMap<String, WeatherFetchTask.ObservationRecord>)
                    ObjectFileStore.getInstance().loadObject(contextRef.get(), "currWeatherN2.obj");
        }

        if (observations != null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            WeatherFetchTask.ObservationRecord baseLog = observations.get("dayHM");
            if (baseLog != null) {

                long timeDiff = currentTime - baseLog.cachedAt;
                long timeLimit = 30 * 60 * 1000L; //30분

                if (timeDiff < timeLimit) {
                    for (String name: selectedNames) {
                        WeatherFetchTask.ObservationRecord res = observations.get(name);
                        if (res != null) {
                            displayItems.add(res.temp);
                        }
                    }
                }
            }
        }

        // A list can be empty because the map was stale, missing or had no dayHM entry. It is also
        // empty when none of the selected names matched a station, so fresh data is refetched in
        // that case too.
        if (displayItems.isEmpty()) { //fetch needed
            if (fetchCityWeather()) {
                for (String name: selectedNames) {
                    WeatherFetchTask.ObservationRecord res = observations.get(name);
                    if (res != null) {
                        displayItems.add(res.temp);
                    }
                }
            } else {
                // displayItems stays empty, so onPostExecute shows blanks.
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Pads with one blank per selected name so the callback gets one entry per name. With no
        // names it gets a single blank.
        if (displayItems == null || displayItems.isEmpty()) {
            displayItems = new ArrayList<>();
            if (selectedNames != null) {
                for (String address: selectedNames) {
                    displayItems.add(" ");
                }
            }
            if (displayItems.isEmpty()) {
                displayItems.add(" "); // size = 1
            }
        }

        if (callback != null) {
            callback.showTemperatures(displayItems);
        }
    }
}
