/*
 * Keeps one location's air-quality forecast current. doInBackground reloads the copy saved for
 * that location. When that copy is missing, unstamped or over ten minutes old, fetchForecast
 * downloads the OpenWeather air-pollution forecast, parses each entry and folds the records into
 * per-day summaries. Every step reads or replaces the shared cache field, and onPostExecute
 * finally hands that field to the listener whether or not a fetch succeeded.
 */
package app.airquality;

import android.content.Context;
import android.util.Log;

import com.ralvinex.cskim.weatherlife23.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import app.weather.BackgroundTask;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

public class AqiFetchTask extends BackgroundTask<Void, Boolean> {

    private Context context;
    private LocationInfo request;
    private AirQualityForecast cache;
    ForecastListener listener;
    /**
     * Overwritten by every parseRecord call, so it only holds the latest parsed record.
     */
    AirQualityRecord lastRecord;

    String lat, lon, apiKey, timeZone;

    public AqiFetchTask(Context context, ForecastListener listener, LocationInfo request) {
        super();
        this.context = context;
        this.listener = listener;
        this.request = request;
        lat = this.request.latitude;
        lon = this.request.longitude;
        // The key comes from a string resource and is sent as the appid query parameter.
        apiKey = context.getString(R.string.open_weather_api);
        timeZone = "Asia/Seoul";
    }

    /**
     * Fills the fields in order from dt (Unix seconds) and the components object. A missing or
     * non-numeric key is only printed, and the record is still returned with the later fields left
     * at 0, so it is still added to the list.
     */
    private AirQualityRecord parseRecord(JSONObject object){

        lastRecord = new AirQualityRecord();
        try {
            lastRecord.time =  toDate(object.getLong("dt"));
            JSONObject comp  = object.getJSONObject("components");
            lastRecord.pm10 = (float)comp.getDouble("pm10");
            lastRecord.pm25 = (float)comp.getDouble("pm2_5");
            lastRecord.o3 = (float)comp.getDouble("o3");
            lastRecord.co = (float)comp.getDouble("co");
            lastRecord.no2 = (float)comp.getDouble("no2");
            lastRecord.so2 = (float)comp.getDouble("so2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastRecord;
    }

    /**
     * Appends one DailySummary per run of records on the same local calendar day, holding the min
     * and max of pm10, pm2.5 and ozone. Example: with records at 22:00 and 23:00 today and 00:00
     * tomorrow, index 2 changes the day and closes today's run, and the extra null pass closes
     * tomorrow's. An empty list adds nothing.
     */
    private void buildDailySummaries() {

        try {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            SimpleDateFormat weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("M/dd", Locale.getDefault());

            Date time = new Date();

            String currentDay = dayFormat.format(time);

            float maxPm10 = 0, maxPm25 = 0, maxO3 = 0;
            // Any reading above 0 and below 1000 replaces both starting bounds on a day's first
            // record.
            float minPm10 = 1000, minPm25 = 1000, minO3 = 1000;

            int i = 0;
            while (i <= cache.records.size()) {

                // One pass past the last record, with no record, closes the final day.
                AirQualityRecord r = i < cache.records.size() ? cache.records.get(i) : null;
                String t = r == null ? "" : dayFormat.format(r.time);

                if (!currentDay.equals(t) && i > 0) {

                    DailySummary s = new DailySummary();
                    s.pm10Max = maxPm10;
                    s.pm10Min = minPm10;
                    s.pm25Max = maxPm25;
                    s.pm25Min = minPm25;
                    s.o3Max = maxO3;
                    s.o3Min = minO3;

                    // Labelled with the previous record, the last one of the closing run, because
                    // r already belongs to the next day.
                    Date d = cache.records.get(i - 1).time;
                    s.weekday = weekdayFormat.format(d);
                    s.dateText = dateFormat.format(d);
                    cache.summaries.add(s);

                    // 다음날 최대 최소값...
                    currentDay = t;
                    maxPm10 = maxPm25 = maxO3 = 0;
                    minPm10 = minPm25 = minO3 = 1000;
                }
                if (r == null) break;

                if (r.pm10 > maxPm10) maxPm10 = r.pm10; if (r.pm10 < minPm10) minPm10 = r.pm10;
                if (r.pm25 > maxPm25) maxPm25 = r.pm25; if (r.pm25 < minPm25) minPm25 = r.pm25;
                if (r.o3 > maxO3) maxO3 = r.o3; if (r.o3 < minO3) minO3 = r.o3;

                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean fetchForecast() {

        // Kept so a failed fetch can restore the loaded forecast instead of keeping a half-filled
        // one.
        AirQualityForecast loaded = cache;
        try {
            cache = new AirQualityForecast();
            String url = String.format(Locale.getDefault(), "https://api.openweathermap.org/data/2.5/air_pollution/forecast?lat=%s&lon=%s&appid=%s", lat, lon, apiKey);
            // ignoreContentType lets Jsoup accept the JSON reply, whose text is parsed below; the
            // request gives up after 5000 ms.
            Element page = Jsoup.connect(url)
                    .timeout(5000)
                    .ignoreContentType(true).get();

            JSONObject object = new JSONObject(page.text());
            JSONArray list = object.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                cache.records.add(parseRecord(list.getJSONObject(i)));
            }

            // #. 요약 데이터 산출...
            buildDailySummaries();
            // #. 오전 9시가 지났으면 첫번째 요약 데이터 삭제..
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY above 9 means 10:00 or later, and then the first summary, normally
            // today's, is dropped. With no summaries remove(0) throws, and the catch reports
            // failure.
            if (hour > 9) cache.summaries.remove(0);

            return true;

        } catch (Exception e) {
            Log.d("juno", "AqiFetchTask Open Weather 에러 >> " + e.getMessage());
            // The listener keeps the forecast loaded from the file, if there was one.
            if (loaded != null) cache = loaded;
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Void aVoid) {

        try {
            // Each location gets its own file, named from its id.
            String fileName = "aqio" + request.id;
            ObjectFileStore store = ObjectFileStore.getInstance();
            try {
                cache = (AirQualityForecast) store.loadObject(context, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            // Refetches when nothing loaded, when the copy was never stamped, or when it is older
            // than 600,000 ms. A copy saved 11 minutes ago is refetched; one saved 9 minutes ago
            // is reused.
            if (cache == null || 0 == cache.lastUpdatedMillis || now - cache.lastUpdatedMillis > 1000*60*10)
                if (fetchForecast()) {
                    // now was read before the fetch, so the stamp marks when the refresh started.
                    cache.lastUpdatedMillis = now;
                    store.saveObject(context, cache, fileName);
                }

        } catch (Exception e) {
            Log.d("juno", "AqiFetchTask Open Weather 에러 >> " + e.getMessage());
            e.printStackTrace();
        }

        // Returns true whatever happened; success is not reported through the result.
        return true;
    }

    /**
     * dt is Unix seconds; for example, 1,700,000,000 becomes 1,700,000,000,000 ms.
     */
    private Date toDate(long seconds) {
        return new Date(seconds * 1000);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) listener.onForecastLoaded(cache);
    }
}
