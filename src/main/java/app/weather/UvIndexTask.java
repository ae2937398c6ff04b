/*
 * Fetches the UV index for an area code on a background thread. It first checks a small per-area
 * cache stored in a file and keyed by the current hour, and otherwise reads the weather service's
 * JSON life-index data. The result lands in the static uvIndex field, with -1 meaning no usable
 * value, and onPostExecute then tells the callback to read it. doInBackground expects the area
 * code and area name as its first two arguments, and it must set dateHour before getUvIndex runs,
 * because that method stores it in each cache entry.
 */
package app.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class UvIndexTask extends AsyncTask<String, Integer, Boolean> implements Serializable {

    transient String areaCode;
    transient String areaName;
    private transient HashMap<String, CachedUvEntry> cache;

    private String cacheFileName = "uvValue1.obj";


    class CachedUvEntry implements Serializable {
        int uvIndex;
        String dateHour;
    }
    private transient com.ralvinex.cskim.weatherlife23.WeatherCallback callback;
    private transient WeakReference<Context> contextRef;

    public UvIndexTask(com.ralvinex.cskim.weatherlife23.WeatherCallback callback, Context context) {
        this.callback = callback;
        contextRef = new WeakReference<>(context);
    }

    public static int uvIndex;
    private void getUvIndex(Context context) {
        try {
            Element doc = Jsoup.connect("https://www.weather.go.kr/w/resources/jsp/life/area_life_new.json.jsp?area=" + areaCode)
                    .header("Referer", "https://www.weather.go.kr/w/theme/daily-life/regional-composite-index.do")
                    .ignoreContentType(true)
                    .timeout(3000)
                    .get();
            String jsonStr = null;
            JSONArray ktArea = null;
            try {
                jsonStr = doc.select("body").text();
                JSONObject jsonObj = new JSONObject(jsonStr);
                ktArea = jsonObj.getJSONArray("data_json");
            }
            catch(Exception e1) { // 해당 지역코드의 데이터가 없으면 상위 지역코드로 다시 조회
                // Keeps the first seven characters and appends "000" to query the upper-level
                // area; a code shorter than seven characters throws here and ends in the outer
                // catch with -1. The cache entry is later stored under this new code.
                areaCode = areaCode.substring(0,7) + "000";
                Element doc2 = Jsoup.connect("https://www.weather.go.kr/w/resources/jsp/life/area_life_new.json.jsp?area=" + areaCode)
                        .header("Referer", "https://www.weather.go.kr/w/theme/daily-life/regional-composite-index.do")
                        .ignoreContentType(true)
                        .timeout(3000)
                        .get();
                jsonStr = doc2.select("body").text();
                JSONObject jsonObj = new JSONObject(jsonStr);
                ktArea = jsonObj.getJSONArray("data_json");
            }
            JSONObject obj = null;
            // obj stays null when no item contains "자외선".
            for (int i = 0; i < ktArea.length(); i++) {
                if (ktArea.getJSONObject(i).getString("KONAME").contains("자외선")) {
                    obj = ktArea.getJSONObject(i);
                    break;
                }
            }
            String index = null;
            if (obj != null) {
                index = obj.getString("value0");

                if("".equals(index)) {   // value0가 비어 있으면 value1 사용
                    index = obj.getString("value1");
                }
            }

            try {
                // A null index, when no item names the UV index, throws here and gives -1.
                uvIndex = Integer.parseInt(index.trim());

            } catch (Exception e) {
                uvIndex = -1;
                e.printStackTrace();
            }
            CachedUvEntry cacheEntry = new CachedUvEntry();
            cacheEntry.uvIndex = uvIndex;
            cacheEntry.dateHour = dateHour;
            if(cache == null)
                cache = new HashMap<>();
            else if(cache.size() > 10) { // 10개 초과 지역의 자외선 지수이면 초기화하여 map 크기가 무한 증가하지 않도록 관리.
                cache = new HashMap<>();
            }
            cache.put(areaCode, cacheEntry);
            // The whole map is rewritten to the file each time, so the next task can answer from
            // it within the same hour.
            ObjectFileStore.getInstance().saveObject(context, cache, cacheFileName);

            // Zero is reported as -1, the same as a failed lookup.
            if(uvIndex == 0) uvIndex = -1;

        } catch (Exception e) {
            uvIndex = -1;
            e.printStackTrace();
            Log.d("dbgi","UV 파싱 에러 !! >> " + e.getMessage());
        }
    }


    String dateHour;
    @Override
    protected Boolean doInBackground(String... args) {
        areaCode = args[0];
        areaName = args[1];
        Context context = contextRef.get();

        SimpleDateFormat dateHourFormat = new SimpleDateFormat("yyyyMMddHH", Locale.KOREA);
        Calendar calendar = Calendar.getInstance();
        // The key has hour precision, for example yyyyMMdd14 at 2 PM, so a cached value is reused
        // only within the same clock hour.
        dateHour = dateHourFormat.format(calendar.getTime());

        cache = (HashMap<String, CachedUvEntry>) ObjectFileStore.getInstance().loadObject(context, cacheFileName);

        // A hit needs an entry for this exact area code whose stored hour equals the current one;
        // anything else goes to the network.
        if(cache != null && cache.containsKey(areaCode) && dateHour.equals(cache.get(areaCode).dateHour)) {
            uvIndex = cache.get(areaCode).uvIndex;
        } else {
            getUvIndex(context);
        }

        // Always true, so the callback fires even when the lookup failed and uvIndex is -1.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean) {
            callback.onDataReady();
        }
    }
}
