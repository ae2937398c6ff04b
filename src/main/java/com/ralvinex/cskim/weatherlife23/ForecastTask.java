/*
 * Scrapes an hourly forecast table for regionCode from a weather service page on a background
 * thread and fills the shared static result, one list entry per hourly column. Rows are read by
 * fixed index, and the last columns are labelled by day. The parsed object is saved under a fixed
 * cache key. When scraping fails, onPostExecute loads the last saved copy in its place before
 * calling onDataReady.
 */
package com.ralvinex.cskim.weatherlife23;

import android.os.AsyncTask;

import java.util.ArrayList;

import app.weather.ObjectFileStore;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fields are static, so every new task overwrites the listener and region of any earlier one, and
 * the listener reads the shared result after onDataReady.
 */
public class ForecastTask extends AsyncTask<Void, Void, Boolean> {
    private static WeatherCallback listener;
    public static String regionCode;
    /**
     * Replaced by a new object at the start of each run, and by the cached copy in onPostExecute
     * when a run fails.
     */
    public static WeatherFetchTask.CurrentWeather result;

    ForecastTask(WeatherCallback listener, String regionCode) {
        ForecastTask.listener = listener;
        ForecastTask.regionCode = regionCode;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        result = new WeatherFetchTask.CurrentWeather();
        String url = "https://www.weather.go.kr/weather/forecast/" + regionCode;

        try {
            // 웹 크롤링 => Jsoup

            org.jsoup.nodes.Document doc =
                    Jsoup.connect(url).get();
            // Rows are taken by fixed index: 1 hours, 2 sky icons, 3 rain chance, 4 rain amount, 6
            // temperature, 7 wind, 8 humidity.
            ArrayList<Element> rows = doc.select("div.timeseries_mar").select("tr");

            ArrayList<Element> times = rows.get(1).select("td");
            ArrayList<Element> skies = rows.get(2).select("img");
            ArrayList<Element> temps = rows.get(6).select("td");
            ArrayList<Element> rains = rows.get(3).select("td");
            ArrayList<Element> hums = rows.get(8).select("td");
            ArrayList<Element> winds = rows.get(7).select("td");

            // The number of sky icons sets the column count; every other row must have at least
            // that many cells.
            for (int i = 0; i < skies.size(); i++) {
                String time = times.get(i).select("img").attr("alt");
                // The hour comes from the img alt text cut at 시, e.g. "15시" gives "15" and 15. A
                // non-numeric result throws and fails the whole run.
                String[] strings = time.split("시");
                time = strings[0].trim();
                result.hours.add(time);
                result.hourNumbers.add(Integer.parseInt(time));

                String sky = skies.get(i).attr("alt");
                result.skyTexts.add(sky);

                String temp = temps.get(i).text();
                result.hourTemps.add(temp);

                try {
                    // Decimal text is truncated, so "3.7" gives 3. Unparsable text repeats the
                    // previous value, or 0 for the first column.
                    int tempValue = (int) (Float.parseFloat(temp));
                    result.hourTempValues.add(tempValue);
                } catch (Exception e) {
                    // 0 or previous temperature
                    int lastIndex = result.hourTempValues.size();
                    if (lastIndex == 0) {
                        result.hourTempValues.add(0);
                    } else {
                        result.hourTempValues.add(result.hourTempValues.get(lastIndex - 1));
                    }
                }

                String rain = rains.get(i).text() + "%";
                result.rainChances.add(rain);

                String hum = hums.get(i).text() + "%";
                result.humidities.add(hum);

                String wind = winds.get(i).toString();
                String windDirection;
                String windSpeed;
                // windDir & windSpeed
                try {
                    // The direction is the alt text up to 풍, and the speed is the first quoted
                    // value after (". If either is missing, both fall back to placeholders.
                    windDirection = wind.split("alt='")[1].split("풍")[0];
                    windSpeed =  wind.split("\\(\"")[1].split("\"")[0];
                } catch(Exception e) {
                    e.printStackTrace();
                    windSpeed = "0 ";
                    windDirection = " ";
                }

                result.windDirections.add(windDirection);
                result.windSpeeds.add(windSpeed);
                result.windSummaries.add(windDirection+" "+windSpeed);
                // Placeholder for every column; three of them are overwritten with day names after
                // the loop.
                result.dayLabels.add("-");

            }

            Elements rainAmounts = rows.get(4).select("td");
            String amount;
            // Each rain-amount cell is added twice, so one cell fills two hourly columns. The text
            // is cut at the first m, so "5mm" gives "5", and "-" (kept as "- " by the appended
            // space) gives "0".
            for (Element rainAmount : rainAmounts) {
                amount = rainAmount.text() + " ";
                amount = amount.split("m")[0];
                if (amount.equals("- ")) amount = "0";
                result.rainAmounts.add(amount);
                result.rainAmounts.add(amount);
            }

            // Drops at most one entry: 12 cells give 24 entries, trimmed to 23 when there are 23
            // columns.
            if(result.rainAmounts.size() > skies.size())
                result.rainAmounts.remove(0);

            int skyCount = result.hours.size();
            result.dayLabels.set(0,"오늘");

            // Counting back from the end in steps of 8 columns: with 24 columns, index 16 is 모레
            // and index 8 is 내일; with 16 or fewer, only index skyCount - 8 becomes 내일.
            if(skyCount > 16 ) {
                result.dayLabels.set(skyCount - 8, "모레");
                result.dayLabels.set(skyCount - 16, "내일");
            } else {
                result.dayLabels.set(skyCount - 8, "내일");
            }


            // save data
            if (result != null)
                ObjectFileStore.getInstance().saveObject(MainActivity.getAppContext(), result, "threeDayWT_Mountain");

        } catch (Throwable t) {
            // Any error, including an index past the end of a row, makes the run report false.
            t.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            if (!success) {
                // The key is fixed, so the copy may come from an earlier run for a different
                // regionCode.
                Object object = ObjectFileStore.getInstance().loadObject(MainActivity.getAppContext(), "threeDayWT_Mountain");
                result =(WeatherFetchTask.CurrentWeather) object;
            }
            // Runs on the UI thread; the listener then reads ForecastTask.result.
            listener.onDataReady();
        }
    }

}
