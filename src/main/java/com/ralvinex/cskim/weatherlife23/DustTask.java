/*
 * Supplies fine-dust readings as a list of string maps, either from a cache file on the device or
 * by scraping tables from a web page. On a background thread doInBackground first skips work if a
 * stored timestamp is under 30 seconds old, then reuses the cached rows if they were saved in the
 * current hour (or the previous hour before minute 17), and otherwise calls fetchAndParse, which
 * scrapes, reorders, stamps and saves the rows. onPostExecute then hands the rows to a
 * SearchResultListener if one was given to the constructor, or else to WeatherHelper.updateList.
 * The fields rows, cache and cacheHit carry state from the background step to onPostExecute.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.weather.ObjectFileStore;
import app.weather.SearchResultListener;

public class DustTask extends AsyncTask<Boolean, Void, Boolean> {

    /**
     * Result rows for onPostExecute, filled either from the cache file or by fetchAndParse.
     */
    private ArrayList<HashMap<String, String>> rows;

    /**
     * Snapshot written to and read from cacheFileName; day and hour are Calendar DAY_OF_MONTH and
     * HOUR_OF_DAY (0 to 23) at save time.
     */
    static class CacheData implements Serializable {
        public ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        public int day;
        public int hour;
    }

    /**
     * Starts empty, but doInBackground replaces it with whatever the file load returns, which may
     * be null.
     */
    private CacheData cache = new CacheData();
    public static  String cacheFileName = "dustObject0.obj";
    private Boolean hasListener = false;
    /**
     * Set when the 30-second check skips all work, so the path without a listener shows nothing.
     */
    private Boolean cacheHit = false;

    private WeakReference<Context> contextRef;
    /**
     * Without a listener hasListener stays false, so results go to WeatherHelper.
     */
    DustTask(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /*----------------------------
    @Desc  /새로 파싱하는 부분 출력
    ----------------------------*/
    private boolean fetchAndParse(Context ctx) {
        try {
            // A cache loaded from the file stays until a fetch succeeds; onPostExecute shows it
            // after a failed one.
            if (cache == null) cache = new CacheData();

            ArrayList<HashMap<String, String>> tables = new ArrayList<HashMap<String, String>>();

            // Any network, timeout (17 s) or parse failure lands in the catch and makes this
            // return false.
            Document doc = Jsoup.connect("http://me.go.kr/home/web/main.do").timeout(17000).get();
            Elements divs = doc.select("tbody");
            for (Element div : divs) {
                HashMap<String, String> row = new HashMap<String, String>();
                Elements tds = div.select("td");
                // Cells are read in groups of three: the first is the key, the second the value,
                // the third is skipped. With 7 cells, i takes 0 and 3, giving two entries, and the
                // seventh cell is ignored.
                for (int i = 0; i < tds.size() - 2; i += 3) {
                    row.put(tds.get(i).text(), tds.get(i + 1).text());
                }
                tables.add(row);
            }

            //6개 항목과 날짜만 추출!
            ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
            // Needs at least six tbody tables; fewer throws IndexOutOfBoundsException, which is
            // caught and gives false. Tables 3 and 4 are swapped here.
            rows.add(tables.get(0));
            rows.add(tables.get(1));
            rows.add(tables.get(2));
            rows.add(tables.get(4));
            rows.add(tables.get(3));
            rows.add(tables.get(5));
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.KOREA);
            HashMap<String, String> dateRow = new HashMap<String, String>();
            // The date row is always last; onPostExecute overwrites it by position.
            dateRow.put("date", dateFormat.format(cal.getTime()));
            rows.add(dateRow);

            if (this.rows == null) {
                this.rows = new ArrayList<HashMap<String, String>>();
            } else {
                this.rows.clear();
            }
            this.rows = rows;

            // Six tables plus the date row make seven entries, so a successful parse always saves.
            if (rows.size() > 5) {
                Log.d("kimi", "더스트모바일_시도별 파싱 완료");
                cache.rows = this.rows;
                cache.day = cal.get(Calendar.DAY_OF_MONTH);
                cache.hour = cal.get(Calendar.HOUR_OF_DAY);
                ObjectFileStore.getInstance().saveObject(ctx, cache, cacheFileName);
            }

            return true;
        } catch (Exception e) {
            Log.d("kimi", "환경부 홈페이지 파싱에러 >> " + e.getMessage());
        }
        return false;
    }

    // 일단 실행되는 부분
    @Override
    protected Boolean doInBackground(Boolean... params) {

        SharedPreferences dustTime = contextRef.get().getSharedPreferences("dustTime", 0);
        Long lastTime = dustTime.getLong("timeSaved", 0);
        // A missing key reads as 0, so the check passes unless a time within the last 30000 ms was
        // stored.
        if (System.currentTimeMillis() - lastTime < 30000) {
            Log.d("kimi", "더스트_api로 이미 파싱이 진행됨");
            cacheHit = true;
            return false;
        }

        /* 현재시간 저장 */
        Calendar cal = Calendar.getInstance();
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour == 0) hour = 24;
        int minute = cal.get(Calendar.MINUTE);

        // Rolls back across midnight, e.g. 00:30 gives previous hour 23.
        cal.add(Calendar.HOUR_OF_DAY, -1);
        int previousHour = cal.get(Calendar.HOUR_OF_DAY);
        if (previousHour == 0) previousHour = 24;

        // 캐시저장본 불러오기
        cache = (CacheData) ObjectFileStore.getInstance().loadObject(contextRef.get(), cacheFileName);
        // Example: on day 5 at 09:10, a cache saved at day 5 hour 8 is reused because minute 10 <
        // 17. At 09:20 the page is fetched again.
        if (cache != null && day == cache.day && (hour == cache.hour || (previousHour == cache.hour && minute < 17))) {
            Log.d("kimi", "더스트_ 새로파싱하지 않음");
            this.rows = cache.rows;
            return true;
        }

        Log.d("kimi", "더스트_ homepage에서 새로파싱함. 위");
        return fetchAndParse(contextRef.get());
    }

    /* 파싱된 결과를 뿌려주는 부분 결과값이 boolean*/
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (hasListener) {
            // After a cache hit in doInBackground, result is true and rows hold the cached data.
            if (listener != null && result) {
                listener.showResults(this.rows);

            } else if (listener != null && cache != null) {
                // After a failed fetch these are the rows loaded from the cache file, or none.
                listener.showResults(cache.rows);
            }
        }
        else {
            if (cacheHit) { //최근에 이미 파싱이 진행되어 무시
            }
            else {
                if (!result || this.rows==null || this.rows.isEmpty()) {
                    Log.d("kimi", "미세먼지 parsing 에러!!");
                    //이전 데이터라도 보여주기
                    if (cache != null && cache.rows != null) {
                        Date date = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.KOREA);
                        HashMap<String, String> dateRow = new HashMap<String, String>();
                        dateRow.put("date", dateFormat.format(date));
                        ArrayList<HashMap<String, String>> rows = cache.rows;
                        try {
                            // Replaces the stale date with the current hour. An empty list makes
                            // the index -1, which throws and is caught, so the empty list is
                            // passed on.
                            rows.set(rows.size() - 1, dateRow); //마지막 date!!
                        }catch (Exception e){ e.printStackTrace();}

                        WeatherHelper.getInstance().updateList(rows);
                    }
                    else WeatherHelper.getInstance().updateList(null);
                }
                else {
                    Log.d("kimi", "미세먼지 parsing complete!!");
                    // This is the field rows, as no local of that name is in scope here.
                    WeatherHelper.getInstance().updateList(rows);
                }
            }
        }
    }

    private SearchResultListener listener;
    /**
     * With a listener, results go only to it and WeatherHelper is never updated.
     */
    DustTask(Context context, SearchResultListener listener) {
        contextRef = new WeakReference<>(context);
        hasListener = true;
        this.listener = listener;
    }

    // item order
    private static final String pollutantKeys[] = new String[] { "pm10", "pm25", "o3", "no2", "co", "so2" };

}
