/*
 * Fetches one region's current conditions, hourly forecast and daily forecast from the weather
 * site's pages off the UI thread, caches them per region through ObjectFileStore, and hands them
 * to a WeatherCallback. doInBackground first tries the cached CurrentWeather and re-parses only
 * when it is empty, older than ten minutes, or in mode 2 when the minute has changed. The newer
 * path is parseAllPages, which reads the current page and then the hourly page; if either parse
 * fails it falls back to parseShortMidTerm. The older chain runs when parseAllPages fails:
 * parseTodayWeather, then parseThreeDayXml, then loadCachedOrParse, then parseWeekly. Every parser
 * writes into the shared fields current and forecast, so they must run in this order and never
 * overlap. A static table of city observations, refreshed at most every ten minutes outside mode
 * 2, fills values that the forecast pages lack.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.weather.ObjectFileStore;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 날씨 데이터를 가져오기 위해 사용하는 AsyncTask 클래스
 */
public class WeatherFetchTask extends AsyncTask<String, Boolean, Boolean> {

    private static String observationUrl = "https://www.weather.go.kr/weather/observation/currentweather.jsp";
    /**
     * Static, so all task instances share one table: station name to observation, plus a "dayHM"
     * entry that records when the table was fetched. getCachedObservation loads it from
     * "currWeatherN2.obj" on first use, and fetchObservations replaces it entirely on each
     * download.
     */
    public static HashMap<String, ObservationRecord> observationCache;

    /**
     * Result object handed to the listener. It starts empty, is swapped for the cached copy in
     * doInBackground, and each parser replaces it with a fresh instance before filling it.
     */
    private CurrentWeather current = new CurrentWeather();
    /**
     * Daily forecast handed to the listener next to current. It stays null until a parser creates
     * it or doInBackground loads it from the week cache file.
     */
    private ForecastData forecast;

    private SharedPreferences prefs;
    private WeatherCallback listener;
    /**
     * Mode 2 forces a refresh whenever the minute differs from the cached one, and it skips both
     * the ten-minute observation cache and the one-hour weekly cache.
     */
    private int mode;
    /**
     * Minute of the hour at request time. It is stored into CurrentWeather.observedHour and
     * compared with it on the next run.
     */
    private int minute;
    /**
     * Wall-clock milliseconds taken once per run. Every age check and every stored timestamp uses
     * this value, not a fresh clock reading.
     */
    private long requestTime;
    /**
     * Area code used in every forecast URL. parseAllPages may rewrite it when its first fetch
     * fails. The cache keys are built before that, so files stay under the original code while
     * forecast.code receives the rewritten one.
     */
    private String regionCode;
    /**
     * Sky text of the last hour on the dfs page, set by parseTodayWeather. parseThreeDayXml uses
     * it to make the matching hourly slot show the same sky.
     */
    private String forecastIcon;
    /**
     * Hour label of the last dfs hour, paired with forecastIcon for the sky alignment in
     * parseThreeDayXml.
     */
    private String forecastHour;
    /**
     * Station key taken from execute's first argument. It is used to look up this region in the
     * city observation table and in the saved yesterday-temperature map.
     */
    private String regionName;

    /**
     * Held weakly so a running task does not keep the Context alive. Each use calls get() again.
     */
    private WeakReference<Context> contextRef;

    /**
     * File key for the per-date low/high map. cacheTemperatures writes it and fillMinMaxTemp reads
     * it.
     */
    String t4CacheKey;
    /**
     * File key for the cached CurrentWeather. It is written by doInBackground and parseWeekly, and
     * read at the start of each run.
     */
    String threeDayCacheKey;
    /**
     * File key for the cached ForecastData. loadCachedOrParse may reuse it if it is under an hour
     * old.
     */
    String weekCacheKey;
    ObjectFileStore cache;
    /**
     * Sky description taken from the current page or the short/mid-term page. resolveSkyText
     * replaces it when it is blank.
     */
    String weatherText;
    /**
     * Index of the first item-wrap that belongs to the daily section, set by parseHourlyItems.
     * parseHourlyPage starts the ten-day list there and may bump it by one.
     */
    int dayOffset;
    /**
     * Number of morning picks counted by parseHourlyItems. parseDailyMinMax reads exactly that
     * many daily headers.
     */
    int dayCount;
    /**
     * Label in "M/d(EE)" form for the first day of the weekly list, set by parseHourlyItems.
     * parseDailyMinMax uses it to find the matching daily header.
     */
    String dateText;

    /** dongCode: the 10-digit KMA area code. execute(regionName) takes the observation station key, e.g. "서울". */
    public WeatherFetchTask(Context context, WeatherCallback listener, String dongCode, int mode) {
        // Only stores the arguments. No network or file work happens until execute is called.
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.regionCode = dongCode;
        this.mode = mode;
    }

    /**
     * Runs on the worker thread. It builds the cache keys, decides between the cache and a fresh
     * parse, saves fresh results, publishes once, and then refreshes the observation table.
     */
    @Override
    public Boolean doInBackground(String... params) {
        // Preferences are opened here on each run, so the Context must still be alive when the
        // task starts.
        prefs = contextRef.get().getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        // Keys are the region code plus a fixed suffix; for example code "1111051500" gives
        // "1111051500week5.obj".
        weekCacheKey = regionCode + "week5.obj";
        threeDayCacheKey = regionCode + "threeday5.obj";
        t4CacheKey = regionCode + "T4";
        // execute must be given at least one argument, otherwise this index throws.
        regionName = params[0];
        Calendar calendar = Calendar.getInstance();
        // A single Calendar supplies both the timestamp and the minute, so the two values agree.
        requestTime = calendar.getTimeInMillis();
        minute = calendar.get(Calendar.MINUTE);
        cache = ObjectFileStore.getInstance();

        boolean parsed = false;
        // A failed load is only logged. current then keeps its empty initial instance, or null
        // from the store, which the next check replaces.
        try {
            current = (CurrentWeather) cache.loadObject(contextRef.get(), threeDayCacheKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (current == null) {
            current = new CurrentWeather();
        }

        // Refresh happens in three cases: there are no hourly temperatures, mode 2 with a changed
        // minute, or the data is over ten minutes old. For example, data cached at minute 2 and
        // read at minute 9 is reused in mode 0 (7 minutes old) but refreshed in mode 2 (9 differs
        // from 2).
        if(current.hourTempValues.isEmpty() || (mode == 2 && minute != current.observedHour) || requestTime - current.observedAt > 10*60*1000) {
            // The newer page set is tried first. parseTodayWeather is only the fallback when it
            // fails.
            parsed = parseAllPages();

            if (!parsed) {
                parsed = parseTodayWeather(contextRef.get());
            }

            // forecast has been created by the successful parser chain by this point. The code and
            // time are stamped on it and copied into current, so both cache files carry the same
            // freshness data.
            if (parsed) {
                forecast.code = regionCode;
                forecast.updatedAt = requestTime;
                current.regionCode = forecast.code;
                current.observedAt = forecast.updatedAt;
                // The minute, not the hour, is stored so the next mode-2 run can compare against
                // it.
                current.observedHour = minute;
                cache.saveObject(contextRef.get(), current, threeDayCacheKey);
                cache.saveObject(contextRef.get(), forecast, weekCacheKey);
            }
        }else{
            // On the cache path the week file is loaded to pair with the cached current data, and
            // the run counts as successful.
            forecast = (ForecastData) cache.loadObject(contextRef.get(), weekCacheKey);
            parsed = true;
        }

        // Delivers current and forecast to the listener on the main thread. parseShortMidTerm may
        // already have published once, so the listener can be called twice in one run.
        publishProgress(parsed);
        // Runs after delivery so the slow city-table download cannot delay the callback. Its
        // return value is discarded, so this call only keeps the static table and its file up to
        // date.
        getCachedObservation();
        // The result goes to onPostExecute, which does nothing beyond the base class.
        return parsed;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Boolean... values) {
        if (listener != null) {
            listener.onWeatherDataLoaded(current,forecast);
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

    /**
     * 모바일 웹페이지에서 현재시간 관련 정보와 시간단위 날씨예보를 파싱합니다.
     */
    private boolean parseAllPages() {
        // Fetches the current-conditions page and the digital-forecast page for the region. If
        // either parse fails, it rebuilds everything from the short/mid-term page instead.
        try {
            // Fresh objects so no leftover cache data mixes with newly parsed rows.
            current = new CurrentWeather();
            forecast = new ForecastData();

            String currentUrl = "https://www.weather.go.kr/w/wnuri-fct2021/main/current-weather.do?code="+regionCode+"&unit=m%2Fs&aws=Y";
            String hourlyUrl = "https://www.weather.go.kr/w/wnuri-fct2021/main/digital-forecast.do?code="+regionCode+"&unit=m%2Fs&hr1=Y";
            Document currentDoc;
            Document hourlyDoc;
            try {
                // Each page gets a four-second timeout. Any failure on either page moves to the
                // retry with the broader code.
                currentDoc = Jsoup.connect(currentUrl).ignoreContentType(true).timeout(4000).get();
                hourlyDoc = Jsoup.connect(hourlyUrl).ignoreContentType(true).timeout(4000).get();
            }catch (Exception e){
                // Keeps the first seven characters and appends "000"; for example "1111051500"
                // becomes "1111051000". This changes the shared regionCode for every later URL in
                // this run. A second failure, or a code shorter than seven characters, reaches the
                // outer catch and returns false.
                regionCode = regionCode.substring(0,7) + "000";
                currentUrl = "https://www.weather.go.kr/w/wnuri-fct2021/main/current-weather.do?code="+regionCode+"&unit=m%2Fs&aws=Y";
                hourlyUrl = "https://www.weather.go.kr/w/wnuri-fct2021/main/digital-forecast.do?code="+regionCode+"&unit=m%2Fs&hr1=Y";
                currentDoc = Jsoup.connect(currentUrl).ignoreContentType(true).timeout(4000).get();
                hourlyDoc = Jsoup.connect(hourlyUrl).ignoreContentType(true).timeout(4000).get();
                Log.d("WeatherTask","WeatherFetchTask의 동코드 에러!! >> "+ e.getMessage());
            }
            // The current page must be parsed first. parseHourlyPage reads weatherText and
            // airIndex2, which this call sets.
            boolean currParsed = parseCurrentPage(currentDoc);
            boolean parsed = parseHourlyPage(hourlyDoc);

            // If either page fails to parse, both partial results are thrown away and everything
            // is rebuilt from the short/mid-term page, whose own result is then returned.
            if(!currParsed || !parsed) {
                current = new CurrentWeather();
                forecast = new ForecastData();

                String url = "https://www.weather.go.kr/w/wnuri-fct/weather/today-vshortmid.do?code="+regionCode+"&unit=m";
                Log.d("WeatherTask","유알엘 1 >> "+ url);
                // The fallback page gets a three-second timeout. Its parse result becomes the
                // result of this method.
                return parseShortMidTerm(Jsoup.connect(url).timeout(3000).get());
            }
            return true;
        } catch (Exception e) {
            // Any network or parse exception not caught deeper ends up here as false, which makes
            // doInBackground try parseTodayWeather.
            Log.d("WeatherTask", "WeatherFetchTask의 parseAllPages 메소드 에러 >> " + e.getMessage());
            return false;
        }
    }

    /**
     * 단기/중기 예보 페이지에서 시간별 예보와 주간 예보를 파싱합니다.
     */
    private boolean parseShortMidTerm(Document doc) {
        // Reads the short/mid-term page. It fills hourly rows from the visible tabs and the hidden
        // text block, then the summary lines, day labels, the short-term and weekly min/max
        // values, the weekly sky values and the change from yesterday.
        try {
            // Element 0 of "weather-item" is the current summary; elements 1 onward are hourly
            // tabs, which is why the loop starts at 1.
            Elements tabSections = doc.getElementsByClass("weather-item");
            int tabCount = tabSections.size();

            //시간단위 날씨예보
            for(int i=1; i<tabCount; i++){
                // Each tab holds a time such as "15시". Splitting at "시" leaves "15", which must be
                // numeric for parseInt below.
                Element tab = tabSections.get(i);
                Element now = tab.getElementsByClass("time").get(0);

                String time = now.text().split("시")[0].trim();

                Elements temp = tab.getElementsByClass("temp");
                String sky = temp.select("img").attr("alt");
                // The first temp element text is cut at "℃" to give the temperature. The
                // feels-like value comes from the small tag, for example "(13℃)" becomes "13", and
                // is stored in rainTexts.
                String s = temp.get(0).text().split("℃")[0];
                String fTemp = temp.select("small").text().split("℃")[0].replace("(","");
                Elements table = tab.select("td");
                String humidity = table.get(0).text();
                String wind = table.get(1).text();
                String rain = table.get(2).text();
                // Rain defaults to "0.0㎜". Only a cell containing an "m" is used, with "mm"
                // converted to "㎜".
                String rainAmount = "0.0㎜";
                if(rain.contains("m"))
                    rainAmount = rain.replace("mm","㎜");

                current.hours.add(time);
                current.hourNumbers.add(Integer.parseInt(time));
                current.skyTexts.add(sky);
                current.hourTemps.add(s);
                current.rainTexts.add(fTemp);
                // This page has no rain-chance field, so a chance is estimated from the sky text.
                current.rainChances.add(estimateRainChance(sky));
                current.rainAmounts.add(rainAmount);
                current.humidities.add(humidity);

                // Wind is cut at the first "m"; for example "북서 3m/s" becomes "북서 3", which is
                // then split into direction and speed. Text without a space only logs the error,
                // and that hour gets no entry in the direction and speed lists.
                String windText = wind.split("m")[0];
                current.windSummaries.add(windText);
                try {
                    String[] segments = windText.split(" ");
                    current.windDirections.add(segments[0]);
                    current.windSpeeds.add(segments[1]);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // A non-numeric temperature reuses the previous tab's value. Tab i is stored at
                // index i-1, so i-2 is the previous entry; the first tab falls back to 0.
                int temperature = 0;
                try {
                    temperature = Integer.parseInt(s);
                }catch (Exception e){
                    temperature = i > 1 ? current.hourTempValues.get(i-2) : 0;
                    Log.d("WeatherTask","String to integer 변환 에러 >> "+ e.getMessage());
                }
                current.hourTempValues.add(temperature);
            }
            //현재 날씨정보 파싱
            current.summaryLines.clear();
            // From here the summaryLines layout is built: temperature, feels-like, rain, humidity,
            // wind, sky and update stamp, the same seven-line order the other parsers produce.
            Element summary = tabSections.get(0);
            Elements leftElements = summary.select("div.temp");
            String nowTempText = leftElements.get(0).text().split("℃")[0];
            weatherText = leftElements.select("img").attr("alt");
            String feelEtc = leftElements.select("small").get(0).text();

            Elements tables = tabSections.get(0).select("tr");

            current.summaryLines.add(nowTempText);
            // Strips the wrapper from text such as "체감온도(11℃)" to leave "11".
            String feelsLike = feelEtc.replace("체감온도(","").replace("℃)","");
            current.summaryLines.add(feelsLike);

            if(tables.size()>1){
                // The third row holds rain. "비" is relabelled and the unit replaced, so "비 1.5mm"
                // becomes "강수량 1.5㎜".
                String rainAcc = tables.get(2).text().replace("비","강수량").split("m")[0] +"㎜";
                current.summaryLines.add(rainAcc);
            }else{
                // Without rain rows a placeholder keeps the line count at seven.
                current.summaryLines.add("강수량 -㎜");
            }

            String humidityS = tables.get(0).text().replace("습도 ","");
            current.summaryLines.add(humidityS);
            // Wind text is cut before "km", and the "바람 " prefix and any dash are removed.
            String wind = tables.get(1).text().split("km")[0].replace("바람 ","").replace("-","");
            current.summaryLines.add(wind);
            // Uses the page's sky text unless it is blank, in which case resolveSkyText derives
            // one from the first hourly sky.
            String skyStatus = resolveSkyText(weatherText, current.skyTexts.get(0));
            current.summaryLines.add(skyStatus);

            Calendar calendar = Calendar.getInstance();

            // The same "yyyy. M. d. HH:mm" format and "  업데이트" suffix as the other update lines.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy. M. d. HH:mm",Locale.KOREA);
            String update = dateFormat.format(calendar.getTime()) + "  업데이트";
            current.summaryLines.add(update);

            // The hidden block has one paragraph per later hour, fields separated by colons. After
            // splitting, field 0 holds the hour as its third space-separated token, then come 1
            // sky, 2 temperature, 3 feels-like, 4 precipitation, 5 chance, 6 wind and 7 humidity.
            Elements listHid = doc.getElementsByClass("hid").first().select("p");
            String timeStart = listHid.get(0).text().split(":")[0].split(" ")[2];
            // Midnight is written as "24시" so it compares with hours already rewritten to 24.
            if(timeStart.equals("0시")){
                timeStart = "24시";
            }

            // Takes the last tab hour, again mapping "0" to "24", so it can be checked against the
            // first hidden hour.
            int lastIndex = current.hours.size()-1;

            String lastHour = current.hours.get(lastIndex);
            if(lastHour.equals("0"))
                lastHour = "24";
            // True when the first hidden paragraph starts at the same hour as the last visible
            // tab, for example "24시" against "24".
            boolean lastHasUntil = timeStart.contains(lastHour);
            for(int i=0; i<listHid.size(); i++){
                String[] split2 = listHid.get(i).text().split(":");
                // Hour tokens lose "시", and "0" becomes "24", so hours and hourNumbers mark
                // midnight as 24.
                String hour = split2[0].split(" ")[2].replace("시","");
                if(hour.equals("0"))
                    hour = "24";
                current.hours.add(hour);
                current.hourNumbers.add(Integer.parseInt(hour));

                String sky = split2[1].split(",")[0].trim();
                current.skyTexts.add(sky);

                String[] split3 = split2[2].split("℃");
                String temperature = split3[0].trim();
                current.hourTemps.add(temperature);
                // Hidden temperatures may have decimals; they are rounded for the integer list, so
                // "12.6" gives 13.
                int tempValue = Math.round(Float.parseFloat(temperature));
                current.hourTempValues.add(tempValue);

                String[] split4 = split2[3].split("℃");
                String hourFeelsLike = split4[0].replace("(","").trim();
                current.rainTexts.add(hourFeelsLike);
                // A dash means no rain and becomes "0.0㎜". A value with a slash keeps the part
                // after it, so "1mm/2cm" becomes "2㎝".
                String precipitationValue = split2[4].split(",")[0].replace("mm", "㎜").replace("-", "0.0㎜");
                if(precipitationValue.contains("/")) {
                    precipitationValue = precipitationValue.split("/")[1].replace("cm", "㎝");
                }
                current.rainAmounts.add(precipitationValue);
                String rainChance = split2[5].split(",")[0].trim();
                current.rainChances.add(rainChance);
                String field = split2[7].trim();
                current.humidities.add(field);

                // Wind text is cut before "m" and "풍" is removed, then split on a space into
                // direction and speed. A missing speed token throws and ends the method with
                // false.
                field = split2[6].split("m")[0].replace("풍","").trim();
                current.windSummaries.add(field);
                String[] split = field.split(" ");
                current.windDirections.add(split[0]);
                current.windSpeeds.add(split[1]);
            }

            // When the overlap flag is set, the first hidden entry is dropped from hours, and "24"
            // is appended to hours and hourNumbers.
            if(lastHasUntil){
                current.hours.remove(lastIndex+1);
                current.hours.add("24");
                current.hourNumbers.add(24);
            }
            // Must run after all hours are collected. It reads hours and rewrites "0" hours to 24.
            buildDayLabels();

            // Each "tmnx" block gives one day's low and high, such as "최저 3℃", reduced to "3". A
            // missing span gives "-".
            Elements elem = doc.getElementsByClass("tmnx");
            ArrayList<String> tempMax = new ArrayList<>();
            ArrayList<String> tempMin = new ArrayList<>();
            for(Element e : elem){
                Elements min = e.select("span.tmn");
                Elements max = e.select("span.tmx");
                String minString = min.size() > 0 ? min.get(0).text().split("℃")[0].split(" ")[1] : "-";
                String maxString = max.size() > 0 ? max.get(0).text().split("℃")[0].split(" ")[1] : "-";
                tempMin.add(minString);
                tempMax.add(maxString);
            }
            //forecast 최저 최고기온
            int size = tempMax.size();
            // Only the last two blocks go into the forecast. At least two blocks are needed, and a
            // "-" in either makes parseInt throw, ending the method with false.
            for(int i=size-2; i<size; i++){
                int temp = Integer.parseInt(tempMin.get(i));
                forecast.minTemps.add(temp);
                temp = Integer.parseInt(tempMax.get(i));
                forecast.maxTemps.add(temp);
            }
            // Adds AM and PM sky picks from the last 16 hours, after the two short-term min/max
            // entries.
            addLastHoursForecast();

            // summaryLines[0] is the current temperature. It must be numeric, otherwise the whole
            // method fails here.
            float nowTemp = Float.parseFloat(current.summaryLines.get(0));
            Calendar cal = Calendar.getInstance();
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            //wide-term 최저 최고기온
            Elements wideTerm = doc.getElementsByClass("table-col");
            // In the wide-term table the header gives dates, body row 0 gives minimum ranges and
            // row 1 gives maximum ranges. The td index is one less than the matching th index.
            Elements espDays = wideTerm.select("thead").get(0).select("th");
            Elements trs = wideTerm.select("tbody").get(0).select("tr");
            Elements minTemps = trs.get(0).select("td");
            Elements maxTemps = trs.get(1).select("td");
            // Today's day of month plus "일" is the text searched for in the headers.
            String day = cal.get(Calendar.DAY_OF_MONTH) + "일";

            // 헤더에서 오늘 날짜 열을 찾고, 못 찾으면 기본 열을 사용합니다.
            int todayColumn = 2;
            // The defaults are today in td 2 and yesterday in td 1. A header match from index 3
            // onward shifts both, so header i gives today i-1 and yesterday i-2.
            int yesterdayColumn = 1;
            for(int i=3; i<espDays.size(); i++){
                if(espDays.get(i).text().contains(day)){
                    todayColumn = i - 1;
                    yesterdayColumn = i - 2;
                    break;
                }
            }

            try {
                // The column before yesterday fills slot 0, with min-row text in dailyTempRanges
                // and max-row text in dailySkyRanges. It has its own try so a missing column does
                // not skip the rest.
                current.dailyTempRanges[0] = minTemps.get(yesterdayColumn - 1).text();
                current.dailySkyRanges[0] = maxTemps.get(yesterdayColumn - 1).text();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String minRange = minTemps.get(yesterdayColumn).text();
                current.dailyTempRanges[1] = minRange;
                String[] minParts = minRange.split("~");
                String maxRange = maxTemps.get(yesterdayColumn).text();
                current.dailySkyRanges[1] = maxRange;
                String[] maxParts = maxRange.split("~");
                // Midpoints of yesterday's ranges; for example "2~4" gives 3.0. Both ranges must
                // contain "~", otherwise the block jumps to its catch.
                float minAverage = (Float.parseFloat(minParts[0]) + Float.parseFloat(minParts[1])) / 2.0f;
                float maxAverage = (Float.parseFloat(maxParts[0]) + Float.parseFloat(maxParts[1])) / 2.0f;

                String arrStr = minTemps.get(todayColumn).text();
                // The short-term low is used directly when there are more than two tmnx blocks or
                // it is before 7 a.m., as long as it is not "-". The following parse only confirms
                // it is numeric; if not, the catch skips the rest of this block.
                if((size > 2 || hourOfDay < 7) && tempMin.get(0) != null && !"-".equals(tempMin.get(0))){
                    current.lowTemp = tempMin.get(0) + "°";
                    Float.parseFloat(tempMin.get(0));
                }else if(arrStr.contains("~")) {
                    String[] parts = arrStr.split("~");
                    // Weighted toward the lower bound; for example "4~8" gives (12+8)/4 = 5.0.
                    // Before noon the current temperature wins if it is lower, so 3.2 gives "3°".
                    float minMinusAver = (Float.parseFloat(parts[0]) * 3.0f + Float.parseFloat(parts[1])) / 4.0f;
                    float lower = Math.min(nowTemp, minMinusAver);
                    if(hourOfDay < 12) {
                        current.lowTemp = Math.round(lower) + "°";
                    }else{
                        current.lowTemp = Math.round(minMinusAver) + "°";
                    }
                }else{
                    // Without a range for today, the low is the average of yesterday's min
                    // midpoint and the second short-term low; for example 3.0 and "5" give 4.0,
                    // again capped by the current temperature before noon.
                    float aver = (minAverage + Float.parseFloat(tempMin.get(1))) / 2.0f;
                    float lower = Math.min(nowTemp, aver);
                    if(hourOfDay < 12) {
                        current.lowTemp = Math.round(lower) + "°";
                    }else{
                        current.lowTemp = Math.round(aver) + "°";
                    }
                }
                String arrStr2 = maxTemps.get(todayColumn).text();
                // The && binds tighter than ||. The estimate is used when there are at most two
                // blocks after 7 a.m., or when the first high is missing or "-".
                if(size <= 2 && hourOfDay >= 7 || tempMax.get(0) == null || "-".equals(tempMax.get(0))){
                    if(arrStr2.contains("~")) {
                        String[] parts = arrStr2.split("~");
                        // Weighted toward the upper bound; for example "10~14" gives (10+42)/4 =
                        // 13.0. The high never drops below the current temperature.
                        float minMinusAver2 = (Float.parseFloat(parts[0]) + Float.parseFloat(parts[1]) * 3.0f) / 4.0f;
                        float higher = nowTemp > minMinusAver2 ? nowTemp : minMinusAver2;
                        current.highTemp = Math.round(higher) + "°";
                    }else{
                        float aver = (maxAverage + Float.parseFloat(tempMax.get(1))) / 2.0f;
                        float higher = nowTemp > aver ? nowTemp : aver;
                        current.highTemp = Math.round(higher) + "°";
                    }
                }else{
                    current.highTemp = tempMax.get(0) + "°";
                    Float.parseFloat(tempMax.get(0));
                }
                // Yesterday's date uses the update-stamp format at the current time minus one day.
                cal.add(Calendar.DATE,-1);
                current.yesterdayDate = dateFormat.format(cal.getTime());
            } catch (Exception e) {
                Log.d("WeatherTask", "웨더파서에서 숫자로 변환에러 >> " + e.getMessage());
            }

            //주간예보 날짜 판별
            Elements dateWeekDay = doc.select("li.chart-item");
            SimpleDateFormat df_C = new SimpleDateFormat("M/d(EE)", Locale.KOREA);

            String date = dateWeekDay.get(0).select("strong.data").get(0).text();
            // parseMonthDay returns the chart's first date minus two days, the day the two
            // short-term entries start.
            Calendar lastDay = parseMonthDay(date,tempMax.size());
            String format = df_C.format(lastDay.getTime());
            // The two dates added before the loop label the two short-term min/max entries, which
            // keeps dates aligned with the temperature lists.
            forecast.dates.add(format);
            lastDay.add(Calendar.DATE,1);

            format = df_C.format(lastDay.getTime());
            forecast.dates.add(format);
            lastDay.add(Calendar.DATE,1);

            // The first five chart days have separate morning and afternoon blocks. Each adds one
            // date and one AM and one PM icon and label, taking the first space-separated word of
            // the text as the label.
            for(int i=0; i<5; i++){
                format = df_C.format(lastDay.getTime());
                forecast.dates.add(format);
                lastDay.add(Calendar.DATE,1);

                Element eDate = dateWeekDay.get(i);
                Element eLeft = eDate.select("div.left-weat").get(0);
                String valueAm = eLeft.select("img").attr("alt");
                String labelAm = eLeft.text().split(" ")[0];
                forecast.amIcons.add(valueAm);
                forecast.amLabels.add(labelAm);

                Element eRight = eDate.select("div.right-weat").get(0);
                String valuePm = eRight.select("img").attr("alt");
                String labelPm = eRight.text().split(" ")[0];
                forecast.pmIcons.add(valuePm);
                forecast.pmLabels.add(labelPm);
            }
            // Chart days after the fifth have only a centre block, so they add to the PM lists
            // alone and the AM lists end up shorter than dates.
            for(int i=5; i< dateWeekDay.size(); i++){
                format = df_C.format(lastDay.getTime());
                forecast.dates.add(format);
                lastDay.add(Calendar.DATE,1);

                Element eCenter = dateWeekDay.get(i).select("div.center-weat").get(0);
                String valuePm = eCenter.select("img").attr("alt");
                String labelPm = eCenter.text().split(" ")[0];
                forecast.pmIcons.add(valuePm);
                forecast.pmLabels.add(labelPm);
            }

            // The first hidden list holds weekly highs and the second lows, appended after the
            // short-term values. The low list must be at least as long as the high list.
            Elements alphaHid = doc.select("ul.hid");
            Elements maxItems = alphaHid.get(0).select("li");
            Elements minItems = alphaHid.get(1).select("li");
            for(int i=0; i<maxItems.size(); i++){
                int temp = Integer.parseInt(maxItems.get(i).text());
                forecast.maxTemps.add(temp);
                temp = Integer.parseInt(minItems.get(i).text());
                forecast.minTemps.add(temp);
            }
            // Only parseCurrentPage sets summaryText, and current is replaced before this method
            // runs, so this branch runs on every call from parseAllPages.
            if(current.summaryText == null) {
                // -100 marks "difference not known yet". The early publishProgress lets the
                // listener show data before the slow yesterday lookup.
                current.tempDifference = -100.0f;
                publishProgress(true);
                String yesterTempStr = fetchYesterdayTemp();
                float yesterTemp;
                if(yesterTempStr != null) {
                    try {
                        yesterTemp = Float.parseFloat(yesterTempStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                        yesterTemp = -100.0f;
                    }
                } else {
                    yesterTemp = -100.0f;
                }
                // Without a usable yesterday value the base equals the current temperature, giving
                // a difference of 0. For example, now 12.5 and yesterday "10.0" give 2.5.
                float baseTemp = -100.0f == yesterTemp ? nowTemp : yesterTemp;
                current.tempDifference = nowTemp - baseTemp;
            }
            return true;
        } catch (Exception e) {
            Log.d("WeatherTask", "parseShortMidTerm 에러 >> " + e.getMessage());
            return false;
        }
    }

    /**
     * list와 table에서 각각 필요한 변수들을 파싱합니다.
     */
    private boolean parseCurrentPage(Document doc) {
        // Reads the current-conditions page. It fills the first five summary lines, the sky text,
        // daily rain, low/high, humidity, pressure and three air-quality texts.
        try {
            // The page's lists are used by position: list 0 is the main summary, list 1 the value
            // table and list 2 the span table.
            Elements listUL = doc.select("ul");

            Element weatherMain = listUL.get(0);
            //좌측 날씨 간단요약
            weatherText = weatherMain.getElementsByClass("wic").get(0).text();
            Element leftTemp = weatherMain.getElementsByClass("tmp").get(0);
            String tempText = leftTemp.text();

            String temperature = null;
            String lowTemp = null;
            String highTemp = null;
            // One text may hold all three values: the part before "최저" is the temperature, and the
            // rest is split at "최고" into low and high with "℃" removed.
            if(tempText.contains("최저")){
                String[] templates = tempText.split("최저");
                temperature = templates[0].replace("℃","").trim();
                String[] templates2 = templates[1].split("최고");
                lowTemp = templates2[0].replace("℃","");
                highTemp = templates2[1].replace("℃","");
            }else if(tempText.contains("℃")){
                temperature = tempText.split("℃")[0].trim();
                String minMaxTemp = weatherMain.getElementsByClass("minmax").text();
                if(minMaxTemp.contains("최고")){
                    String[] templates = minMaxTemp.split("최고");
                    lowTemp = templates[0].replace("℃","");
                    highTemp = templates[1].replace("℃","");
                }
            }
            // Feels-like text such as "체감(11.2℃)" is cut at "℃" and then after "(", giving "11.2".
            String feelsLike = weatherMain.getElementsByClass("chill").text().split("℃")[0];
            if (feelsLike.contains("(")) {
                feelsLike = feelsLike.split("\\(")[1];
            }
            String weather = weatherMain.getElementsByClass("w-txt").text();
            // "℃" becomes "°" in the sky text, which is stored as summaryText.
            String skyStatus = weather.replace("℃", "°");

            Element weatherTable = listUL.get(1);
            Elements info = weatherTable.getElementsByClass("val");
            // The value table gives humidity with spaces removed, wind cut before "m", and rain
            // prefixed with "강수 " and the unit converted.
            String humidityText = info.get(0).text().replace(" ", "");
            String windText = info.get(1).text().split("m")[0].trim();
            String rainText = "강수 " + info.get(2).text().replace(" mm","㎜");

            Elements elements = doc.select("tbody").select("td");
            String rainAcc = null;
            // With more than four table cells, cell 4 gives daily rain. A missing temperature, or
            // one containing "없" as in "자료없음", is replaced from cells 1 to 3 for temperature, wind
            // and humidity.
            if(elements.size() > 4){
                rainAcc = elements.get(4).text();
                current.dailyRain = "일강수량 " + rainAcc.replace("mm","㎜");
                if(temperature == null || temperature.contains("없")){
                    temperature = elements.get(1).text().replace("℃","");
                    windText = elements.get(2).text().replace("m/s","");
                    humidityText = elements.get(3).text();
                }
            }
            // Only five lines are added here. parseHourlyPage later appends the sky and update
            // lines to complete the seven.
            current.summaryLines.add(temperature);
            current.summaryLines.add(feelsLike);
            current.summaryLines.add(rainText);
            current.summaryLines.add(humidityText);
            current.summaryLines.add(windText);
            current.summaryText = skyStatus;
            fillMinMaxTemp(lowTemp, highTemp);

            // Three "air-lvv" texts are required. Fewer throws and fails the parse, which sends
            // parseAllPages to the fallback page.
            Elements elem = doc.getElementsByClass("air-lvv");
            String s6 = elem.get(0).text();
            String s7 = elem.get(1).text();
            String s8 = elem.get(2).text();

            Element table2 = listUL.get(2);
            Elements span = table2.select("span");
            // The span table's second and fourth spans hold humidity and pressure.
            String humidity = span.get(1).text();
            String pressure = span.get(3).text();
            current.humidityText = humidity;
            current.pressureText = pressure;
            current.airIndex2 = s7;
            current.airIndex1 = s6;
            current.airIndex3 = s8;
        } catch (Exception e) {
            Log.d("WeatherTask", "현재시간 날씨 파싱에러 >> " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 도시별 현재 관측값을 파싱해서 캐시파일로 저장해놓습니다.
     */
    private boolean fetchObservations(Context context){
        // Downloads the city observation table, fills the static map with one record per station,
        // adds the fetch-time entry and saves the map to its cache file.
        try {
            // The static map is replaced before the download, so on failure it stays empty or
            // partly filled and is not saved.
            observationCache = new HashMap<>();

            Element doc = null;
            try {
                String urlNew = "https://www.weather.go.kr/w/obs-climate/land/city-obs.do";
                observationUrl = urlNew;
                doc = Jsoup.connect(urlNew).timeout(3000).ignoreContentType(true).get();
            }catch (Error error){
                Log.d("WeatherTask","현재날씨 파싱 에러 타입 >> "+ error.getMessage());
            }

            Elements tds = doc.select("td");
            // The part after "표" in the table's top line is kept as the observation label on the
            // timestamp entry.
            String derivedDate = doc.getElementsByClass("cmp-table-topinfo").get(0).text().split("표")[1];

            int cellSize = tds.size();
            // More than 1270 cells selects 14-cell rows, which carry the snow column read at
            // offset 9; otherwise rows are 13 cells.
            int paramAmount = cellSize > 1270 ? 14 : 13;
            int i = 0;
            // Each row is read by offset from its start: 0 station, 1 sky, 5 temperature, 8 daily
            // rain. After the step the row end is used: end-4 humidity, end-3 wind direction,
            // end-2 wind speed. For a 13-cell row starting at 0 that is cells 9, 10 and 11.
            while (i < cellSize) {
                ObservationRecord item = new ObservationRecord();
                String location = tds.get(i).text();
                item.sky = tds.get(i+1).text();
                item.temp = tds.get(i + 5).text();
                item.dailyRain = "일강수량 " + tds.get(i+8).text()+"㎜";
                if(paramAmount == 14)
                    item.snowText = "적설량 " + tds.get(i+9).text()+"㎝";

                i += paramAmount;
                String humidity = tds.get(i - 4).text() + "%";
                item.humidity = humidity;
                item.windDirection = tds.get(i - 3).text();
                int windIndex = i - 2;
                try {
                    // The speed is taken from the cell's HTML, between the first pair of single
                    // quotes, not from its text. A failure leaves windSpeed null.
                    item.windSpeed = tds.get(windIndex).toString().split("'")[1];
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Station names are the keys, so a repeated name keeps only its last row.
                observationCache.put(location, item);
            }
            ObservationRecord timeData = new ObservationRecord();
            // The "dayHM" entry carries only the fetch time and label. getCachedObservation uses
            // its cachedAt for the ten-minute freshness check.
            timeData.cachedAt = requestTime;
            timeData.observedLabel = derivedDate;
            observationCache.put("dayHM", timeData);
            ObjectFileStore.getInstance().saveObject(context, observationCache, "currWeatherN2.obj");
            return true;
        } catch (Exception e) {
            Log.d("WeatherTask", "현재날씨 파싱 에러");
            return false;
        }
    }

    /**
     * 동네예보 페이지에서 현재 날씨와 시간별 예보를 파싱합니다.
     * 현재 날씨 값이 없으면 캐시된 관측값을 사용합니다.
     */
    private boolean parseTodayWeather(Context context) {
        // Older fallback path. It reads the dfs page for current and hourly values, then fills the
        // summary lines, using cached observations when the page has no current data, and
        // continues into the three-day XML.
        current = new CurrentWeather();
        current.regionCode = regionCode;
        // These stay null if the page fetch fails, which is how the second block recognises
        // missing data.
        String tempVal = null;
        String windVal = null;
        String humidity = null;
        String rainVal = null;
        String nowSky = null;
        String first = null;
        int timeSize = 0;
        try {
            String dfsUrl = "https://www.weather.go.kr/weather/process/timeseries-dfs-body-ajax.jsp?myPointCode=" + regionCode;
            Document dfsDoc = Jsoup.connect(dfsUrl).ignoreContentType(true).timeout(3000).get();
            nowSky = dfsDoc.select("img.png25").not(".blgt").attr("alt");

            Elements nowValues = dfsDoc.select("dd.now_weather1_center");
            // Current values sit under one of two classes. The right-hand class is tried when the
            // centre one is absent.
            if (nowValues.size() == 0) {
                nowValues = dfsDoc.select("dd.now_weather1_right");
            }
            // Values are read in order: temperature cut at "℃", wind cut before "m", humidity,
            // then rain wrapped as "강수량 …㎜".
            tempVal = nowValues.get(0).text().split("℃")[0].trim();
            windVal = nowValues.get(1).text().split("m")[0].trim();
            humidity = nowValues.get(2).text().trim();
            String rainText = nowValues.get(3).text().split("m")[0].trim();
            rainVal = "강수량 " + rainText + "㎜";

            Elements weekend = dfsDoc.select("dt.w_hour2");
            Elements timeWeather = dfsDoc.select("dd.time_weather1_left.temp2");
            Elements time_weather1_thr = dfsDoc.select("dd.time_weather1_thr");
            Elements array = dfsDoc.select("img.png24");
            first = array.get(0).attr("alt").trim();

            // Low and high get a degree sign here. Missing spans throw into the catch below and
            // leave them unset.
            current.lowTemp = dfsDoc.select("span.low_deg").get(0).text() +"°";
            current.highTemp = dfsDoc.select("span.high_deg").get(0).text() +"°";

            //time series - 풍향풍속 / 습도 / 강수량 순으로 3칸씩
            timeSize = weekend.size();
            // The hourly row cells come in threes per hour: wind, humidity, rain. Hour i uses
            // cells 3i, 3i+1 and 3i+2, so hour 2 reads cells 6 to 8.
            for(int i=0; i<timeSize; i++){
                String windStr = time_weather1_thr.get(i * 3).text();
                String[] strings = windStr.split(" ");
                // The wind speed token is cut before "m", so "3m/s" becomes "3". The wind summary
                // keeps direction and speed.
                strings[1] = strings[1].split("m")[0];
                String rainStr = time_weather1_thr.get(i * 3 + 2).text();
                String windSummary = windStr.split("m")[0];
                String rainAmount;
                // A blank cell, a plain space or a no-break space, means no rain ("0.0"). Text
                // with an "m" gives the number before it; anything else gives "-".
                if (rainStr.equals(" ") || rainStr.equals("\u00a0")) {
                    rainAmount = "0.0";
                } else {
                    rainAmount = rainStr.contains("m") ? rainStr.split("m")[0] : "-";
                }
                // One placeholder label per hour. parseThreeDayXml later writes the day names into
                // this list.
                current.dayLabels.add("-");
                // The first two characters of the hour header, such as "15" from "15시", must parse
                // as a number.
                String time = weekend.get(i).text().substring(0,2).trim();
                current.hours.add(time);
                current.hourNumbers.add(Integer.parseInt(time));
                String sky = array.get(i).attr("alt");
                current.skyTexts.add(sky);
                String hourTemp = timeWeather.get(i).text().split("℃")[0].trim();
                int temperature;
                try {
                    temperature = Integer.parseInt(hourTemp);
                }catch (Exception exxx){
                    // A non-numeric temperature reuses the previous hour's value, or 0 for the
                    // first hour.
                    temperature = i != 0 ? current.hourTempValues.get(i-1) : 0;
                    exxx.printStackTrace();
                }

                current.hourTemps.add(hourTemp);
                current.hourTempValues.add(temperature);

                // A draw of 0, 1 or 2. In each sky class the first option comes up one time in
                // three, so clear sky gives "0%", rain, snow, showers or thunder give "70%" or
                // "60%", and anything else gives "-".
                int answer = (int) Math.floor(Math.random() * 3);
                String rainChance;
                if (sky.equals("맑음"))
                    rainChance = "0%";
                else if (sky.equals("구름 조금")) {
                    if (answer == 0)
                        rainChance = "0%";
                    else
                        rainChance = "10%";
                } else if (sky.equals("구름 많음")) {
                    if (answer == 0)
                        rainChance = "10%";
                    else
                        rainChance = "20%";
                } else if (sky.equals("흐림")) {
                    if (answer == 0)
                        rainChance = "20%";
                    else
                        rainChance = "30%";
                } else if (sky.contains("비"))
                    rainChance = answer == 0 ? "70%" : "60%";
                else if(sky.contains("눈") || sky.contains("소나기") || sky.contains("뇌우"))
                    rainChance = answer == 0 ? "70%" : "60%";
                else
                    rainChance = "-";
                current.rainChances.add(rainChance);
                current.rainAmounts.add(rainAmount);
                current.humidities.add(time_weather1_thr.get(i*3 + 1).text());
                current.windDirections.add(strings[0]);
                current.windSpeeds.add(strings[1]);
                current.windSummaries.add(windSummary);
            }
            // The last dfs hour and its icon are remembered so parseThreeDayXml can align the same
            // hour's sky.
            forecastHour = weekend.get(timeSize - 1).text().substring(0,2).trim();
            forecastIcon = array.get(timeSize - 1).attr("alt");
        } catch (Exception e) {
            // Failures are only logged. The lists keep whatever was appended before the error, and
            // null locals mark missing current values.
            e.printStackTrace();
        }

        try {
            // May download the city table if it is stale. A null result means no observation for
            // this station.
            ObservationRecord currentItem = getCachedObservation();
            boolean hasValue = true;
            if (tempVal == null || tempVal.contains("자료없음")) {
                hasValue = false;
            }
            if (hasValue) {
                //현재시간 날씨파싱
                current.summaryLines.add(tempVal);
                current.summaryLines.add("-1");
                current.summaryLines.add(rainVal);
                current.summaryLines.add(humidity);

                // A wind text of "- 0" is shown as "0".
                if(windVal != null && windVal.equals("- 0")){
                    windVal = "0";
                }
                current.summaryLines.add(windVal);
                if(currentItem != null){
                    current.dailyRain = currentItem.dailyRain;
                    current.cumulativeSnow = currentItem.snowText;
                }
                // The dfs sky is used unless it is blank or a no-break space.
                if (nowSky != null && !"\u00a0".equals(nowSky) && !"".equals(nowSky)) {
                    current.summaryLines.add(nowSky);
                } else {
                    String sky = null;
                    if(currentItem != null) {
                        sky = currentItem.sky;
                    }
                    WeatherHelper helper = WeatherHelper.getInstance();
                    if(sky != null && !"\u00a0".equals(sky)){
                        // A rainy observation is replaced by the first forecast hour's sky when
                        // that hour is not rainy. Without an observation, a rainy first hour shows
                        // "흐림", and with nothing at all "맑음" is used.
                        if(helper.isRainy(sky) && first != null && !helper.isRainy(first)){
                            current.summaryLines.add(first);
                        }else {
                            current.summaryLines.add(sky);
                        }
                    }else if(first != null){
                        if(helper.isRainy(first)){
                            current.summaryLines.add("흐림");
                        }else {
                            current.summaryLines.add(first);
                        }
                    }else{
                        current.summaryLines.add("맑음");
                    }
                }
            }else{
                // With no usable current temperature, the cached observation is the only source.
                // Without one the whole path fails.
                if(currentItem == null)
                    return false;
                Log.d("WeatherToday","웨더파서에서 "+ regionName + "의 날씨를 찾았습니다 >> " + currentItem.temp);
                // The six observation-based lines follow the same order as the page-based lines
                // above.
                current.summaryLines.add(currentItem.temp);
                current.summaryLines.add(currentItem.rainDayText);
                current.summaryLines.add(currentItem.dailyRain);
                current.summaryLines.add(currentItem.humidity);
                current.summaryLines.add(currentItem.windDirection + " " + currentItem.windSpeed);
                current.summaryLines.add(currentItem.sky);
            }
            Calendar calendar = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy. M. d. HH:mm",Locale.KOREA);
            String updateDate = sdf.format(calendar.getTime()) +"  업데이트";
            // The update stamp completes the seven summary lines.
            current.summaryLines.add(updateDate);
        } catch (Exception e) {
            Log.d("WeatherToday", "오늘 날씨 가져오기 에러 !!");
            return false;
        }

        // timeSize tells the XML step how many dfs hours already exist, so it can continue after
        // the last one.
        return parseThreeDayXml(context, timeSize);
    }

    /**
     * 어제의 기온을 불러옵니다.
     */
    private String fetchYesterdayTemp() {
        // Returns this station's temperature from the same hour yesterday, from the saved map when
        // it matches that hour, or else by downloading yesterday's observation table.
        try {
            // The minute is forced to "00", so the key changes once per hour and serves both as
            // the URL parameter and as the freshness tag.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH:00", Locale.KOREA);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE,-1);
            String xwTime = sdf.format(calendar.getTime());

            ObjectFileStore store = ObjectFileStore.getInstance();
            try {
                HashMap<String, String> savedMap = (HashMap<String, String>)store.loadObject(contextRef.get(), "fileNameYester");

                if (savedMap != null) {
                    String yester = savedMap.get("yesterTime");
                    // The saved map is only reused when its "yesterTime" entry equals this hour's
                    // key. A missing station falls through to the download.
                    if(yester != null && yester.equals(xwTime)){
                            //저장된 파일에서 해당지점의 값을 가져옵니다.
                            String savedTemp = savedMap.get(regionName);
                            Log.d("WeatherTask", "저장된 어제 온도를 이용합니다 >> " + regionName + "/" + savedTemp);
                            if (savedTemp != null) {
                                return savedTemp;
                            }
                    }
                }
            } catch (Exception e) {
                Log.d("WeatherTask", "어제온도 가져오기 에러 >> "+ e.getMessage());
            }

            Document document = Jsoup.connect("http://www.weather.go.kr/weather/observation/currentweather.jsp?tm=" + xwTime).timeout(3000).get();
            Elements allNodes = document.select("td");

            int nodeCount = allNodes.size();
            // Uses the same 13- or 14-cell row width rule as fetchObservations. Only cell 0
            // (station) and cell 5 (temperature) of each row are kept.
            int stride = nodeCount > 1270 ? 14 : 13;
            HashMap<String, String> map = new HashMap<>();

            for(int i=0; i<nodeCount; i+=stride){
                String s = allNodes.get(i).text();
                String s1 = allNodes.get(i + 5).text();
                map.put(s,s1);
            }
            // The tag is stored inside the same map as the station names, so one file holds both.
            map.put("yesterTime", xwTime);

            String s = map.get(regionName);
            // The map is saved even when this station is absent, in which case null is returned.
            store.saveObject(contextRef.get(), map, "fileNameYester");

            return s;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * XML에서 3일간의 날씨를 파싱하여 시간별 데이터와 최저/최고기온을 만듭니다.
     */
    private boolean parseThreeDayXml(Context context, int hourIndex) {
        // Reads the three-day XML forecast. It appends hourly rows after the dfs hours, names the
        // days, derives daily highs and lows, and passes them on to the weekly step.
        try {
            String url = "https://www.weather.go.kr/wid/queryDFSRSS.jsp?zone="+regionCode;
            Document doc = Jsoup.connect(url).ignoreContentType(true).get();

            // These element lists run in parallel: entry j of each describes the same forecast
            // slot. The days count sets how many slots are read.
            Elements days = doc.select("day");

            Elements hours = doc.select("hour");

            Elements weather = doc.select("wfkor");

            Elements temp = doc.select("temp");

            Elements rainPercent = doc.select("pop");

            Elements rainAcc = doc.select("r06");

            Elements humidity = doc.select("reh");

            Elements windDirection = doc.select("wdkor");

            Elements windSpeed = doc.select("ws");

            Elements tmx = doc.select("tmx");

            Elements tmn = doc.select("tmn");

            int size = days.size();
            // One-digit hours are padded to two, so "3" becomes "03" and matches the dfs hour
            // labels.
            String h1 = hours.get(0).text().trim();
            String h2 = hours.get(1).text().trim();
            if(h1.length() == 1)
                h1 = "0" + h1;
            if(h2.length() == 1)
                h2 = "0" + h2;

            int i = 0;
            String rainChance = "";
            // If the XML's first or second slot repeats the last dfs hour, that hour's estimated
            // rain chance is replaced with the XML value and reading starts after it. For example,
            // a last dfs hour of "18" with XML hours "18" and "21" gives i = 1. If the dfs step
            // produced no hours, the index here is -1 and the method fails.
            if(h1.equals(current.hours.get(hourIndex-1))){
                rainChance = rainPercent.get(0).text();
                current.rainChances.set(hourIndex-1, rainChance + "%");
                i = 1;
            }else if(h2.equals(current.hours.get(hourIndex-1))){
                rainChance = rainPercent.get(1).text();
                current.rainChances.set(hourIndex-1, rainChance + "%");
                i = 2;
            }
            String hh = "";
            int hourTemp = 0;
            for(int j=i; j<size; j++){
                hh = hours.get(j).text().trim();
                if (hh.length() == 1)
                    hh = "0" + hh;
                current.dayLabels.add("-");
                current.hours.add(hh);
                current.hourNumbers.add(Integer.parseInt(hh));
                current.skyTexts.add(weather.get(j).text());

                String field = temp.get(j).text().trim();
                try {
                    // Temperatures are truncated to int, so "12.7" gives 12. A non-numeric value
                    // repeats the last hourly temperature.
                    hourTemp = (int) Float.parseFloat(field);
                }catch (Exception exx){
                    if (!current.hourTempValues.isEmpty()) {
                        hourTemp = current.hourTempValues.get(current.hourTempValues.size() - 1);
                    }
                    exx.printStackTrace();
                }
                current.hourTemps.add(field);
                current.hourTempValues.add(hourTemp);

                field = rainPercent.get(j).text() + "%";
                current.rainChances.add(field);

                field = rainAcc.get(j).text();
                // Rain amounts are cut to four characters and wind speeds to three, so "3.456"
                // becomes "3.4".
                if (field.length() > 4) {
                    field = field.substring(0, 4);
                }
                current.rainAmounts.add(field);
                field = humidity.get(j).text() + "%";
                current.humidities.add(field);
                field = windDirection.get(j).text();
                String windSp = windSpeed.get(j).text();
                if(windSp.length() > 3)
                    windSp =windSp.substring(0,3);
                current.windDirections.add(field);
                current.windSpeeds.add(windSp);
                current.windSummaries.add(field + " "+ windSp);
            }
            //현재와 시간 단위날씨의 하늘모양 일치화시키는 부분
            for(int j=0; j<4; j++){
                // Among the first four hours, the one matching the remembered dfs hour gets the
                // dfs sky. The loop ends at the first match, or at the first exception, for
                // example when no dfs hour was remembered.
                try {
                    if(!this.forecastHour.equals(current.hours.get(j))) {
                        continue;
                    }
                    if(!this.forecastIcon.equals(current.skyTexts.get(j))) {
                        current.skyTexts.set(j, this.forecastIcon);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            // If the current hour is past the first forecast hour, the data starts on the next day
            // and every name shifts by one. For example, at 22 o'clock with a first hour of 3 the
            // first slot reads "내일".
            int today = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            String[] days2Label = {"오늘", "내일", "모레"};
            int firstDay = current.hourNumbers.get(0);
            if (today > firstDay) {
                days2Label[0] = "내일";
                days2Label[1] = "모레";
                days2Label[2] = "글피";
            }
            // dayLabels already holds one "-" per hour from both loops, so slot 0 and the slots
            // after each "24" can be overwritten in place.
            int sizeS = current.hours.size();
            int todayIndex = sizeS - 1;
            current.dayLabels.set(0, days2Label[0]);

            // The slot after the first "24" gets the second name and the slot after the second
            // "24" the third, after which the scan stops.
            boolean add1 = true;
            for (int k = 0; k < todayIndex; k++) {
                String hour = current.hours.get(k);
                if (hour.equals("24")) {
                    String label = days2Label[1];
                    if (!add1) {
                        label = days2Label[2];
                        current.dayLabels.set(k + 1, label);
                        break;
                    }
                    add1 = false;
                    current.dayLabels.set(k + 1, label);
                }
            }
            current.regionCode = regionCode;
            current.observedAt = requestTime;
            current.observedHour = minute;

            //temp 최저 최고기온
            ForecastData fcData = new ForecastData();

            try {
                // The first tmx/tmn pair is rounded. Values below -100 count as missing and are
                // replaced by the first hourly temperature.
                int maxTemp = Math.round(Float.parseFloat(tmx.get(0).text()));
                int minTemp = Math.round(Float.parseFloat(tmn.get(0).text()));

                if (maxTemp < -100) {
                    maxTemp = current.hourTempValues.get(0);
                }
                if (minTemp < -100) {
                    minTemp = current.hourTempValues.get(0);
                }

                fcData.maxTemps.add(maxTemp);
                fcData.minTemps.add(minTemp);

                int hourToday = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // day 값이 "1"이면 첫 데이터가 내일이므로 모레("2")만 찾습니다.
                String dayMark;
                // A first day value of "1" means the data starts tomorrow. After 21 o'clock the
                // first pair is added twice so today also has an entry. Only day "2" is searched
                // next.
                if ("1".equals(days.get(0).text())) {
                    if (hourToday > 21) {
                        fcData.maxTemps.add(maxTemp);
                        fcData.minTemps.add(minTemp);
                    }
                    dayMark = "2";
                } else {
                    dayMark = "1";
                }
                // Every second slot from index 2 is checked. The first slot with the wanted day
                // adds its pair; day "1" moves the search on to "2", and a "2" match ends the
                // loop.
                for (int k = 2; k < tmx.size(); k += 2) {
                    if (dayMark.equals(days.get(k).text())) {
                        int dayMax = Math.round(Float.parseFloat(tmx.get(k).text()));
                        fcData.maxTemps.add(dayMax);
                        int dayMin = Math.round(Float.parseFloat(tmn.get(k).text()));
                        fcData.minTemps.add(dayMin);
                        if (dayMark.equals("2")) {
                            break;
                        }
                        dayMark = "2";
                    }
                }
            }catch (Exception e){
                // If any value is unreadable, the pairs are rebuilt from hourly temperatures: each
                // run of hours up to one containing "24" gives its lowest and highest value. For
                // example 5, 8, 3 then "24" gives 3 and 8. Hours after the last "24" are dropped.
                fcData = new ForecastData();
                TreeSet<Integer> tSet = new TreeSet<>();
                int hourTmpSize = current.hourTempValues.size();
                for(int m=0; m<hourTmpSize; m++){
                    tSet.add(current.hourTempValues.get(m));

                    if(current.hours.get(m).contains("24")){
                        fcData.minTemps.add(Math.round(tSet.first()));
                        fcData.maxTemps.add(Math.round(tSet.last()));
                        tSet.clear();
                    }
                }
            }
            // The collected daily temperatures go to loadCachedOrParse, which may return the
            // cached week instead.
            return loadCachedOrParse(context, fcData);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WeatherTask", "parse three day xml 에러");
        }
        return false;
    }

    // 주간예보를 파싱합니다.
    private boolean parseWeekly(ForecastData dailyForecast) {
        // Builds the weekly forecast from the mid-term page. It starts with up to two short-term
        // days from dailyForecast, appends each mid-term day, then stamps and saves both cache
        // files.
        try {
            String url = "https://www.weather.go.kr/process/home/index.midforecast.ajax.jsp?code=" + regionCode;

            Document doc = Jsoup.connect(url).ignoreContentType(true).timeout(3000).get();

            // These element lists run in parallel: bold gives each day's date, red the highs, blue
            // the lows, and list items the icons and labels.
            Elements spanBold= doc.select("span.bold");

            Elements spanRed= doc.select("span.red");

            Elements spanBlue= doc.select("span.blue");

            Elements listClearfix= doc.select("li.clearfix");
            int firstDay;
            try {
                // The day number comes from a bold date of the form month/day(weekday). An
                // unreadable date gives 0, which never equals a day of the month.
                firstDay = Integer.parseInt(spanBold.get(0).text().split("\\(")[0].split("/")[1]);
            }catch (Exception e){
                e.printStackTrace();
                firstDay = 0;
            }
            Calendar todayCal = Calendar.getInstance();
            int offset;
            // If the first mid-term day is two days ahead, the list starts today and copies
            // short-term entries 0 and 1. Otherwise it starts tomorrow and copies from entry 1,
            // skipping today's entry.
            todayCal.add(Calendar.DATE, 2);
            int todayDate = todayCal.get(Calendar.DAY_OF_MONTH);

            if (todayDate == firstDay) {
                todayCal.add(Calendar.DATE, -2);
                offset = 0;
            } else {
                todayCal.add(Calendar.DATE, -1);
                offset = 1;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("M/d(EE)", Locale.KOREA);
            String todayFormat = sdf.format(todayCal.getTime());
            forecast.dates.add(todayFormat);
            todayCal.add(Calendar.DATE, 1);
            todayFormat = sdf.format(todayCal.getTime());
            forecast.dates.add(todayFormat);

            // Copies at most two short-term days, capped by the number of highs. Each copied index
            // must also exist in the AM and PM lists.
            int loopEnd = offset + 2;
            if(loopEnd > dailyForecast.maxTemps.size())
                loopEnd = dailyForecast.maxTemps.size();
            for(int i=offset; i< loopEnd; i++){
                forecast.amIcons.add(dailyForecast.amIcons.get(i));
                forecast.amLabels.add(dailyForecast.amLabels.get(i));
                forecast.pmIcons.add(dailyForecast.pmIcons.get(i));
                forecast.pmLabels.add(dailyForecast.pmLabels.get(i));
                forecast.maxTemps.add(dailyForecast.maxTemps.get(i));
                forecast.minTemps.add(dailyForecast.minTemps.get(i));
            }
            int size = spanBold.size();
            // The last three mid-term days have only one icon and label. Earlier days have morning
            // and afternoon pairs.
            int pmThresh = size - 3;

            for(int i=0; i<size; i++){
                // One date per mid-term day, continuing from the short-term dates.
                todayCal.add(Calendar.DATE, 1);
                todayFormat = sdf.format(todayCal.getTime());
                forecast.dates.add(todayFormat);
                try {
                    // Temperatures are cut at "℃" and truncated to int.
                    int maxTemp = (int) Float.parseFloat(spanRed.get(i).text().split("℃")[0].trim());
                    int minTemp = (int) Float.parseFloat(spanBlue.get(i).text().split("℃")[0].trim());
                    forecast.maxTemps.add(maxTemp);
                    forecast.minTemps.add(minTemp);
                }catch (Exception e){
                    e.printStackTrace();
                    // The day before's values stand in, so later days keep their dates.
                    int last = forecast.maxTemps.size() - 1;
                    // With nothing to repeat, 0 is used.
                    forecast.maxTemps.add(last < 0 ? 0 : forecast.maxTemps.get(last));
                    forecast.minTemps.add(last < 0 ? 0 : forecast.minTemps.get(last));
                }
                Elements lists = listClearfix.get(i).select("img");
                Elements selectPDays = listClearfix.get(i).select("p");
                // Two-part days take icons 0 and 1 and labels from paragraphs 1 and 3. Single-part
                // days add to the PM lists only, so the AM lists end up shorter.
                if (i < pmThresh) {
                    String valueAm = lists.get(0).attr("alt");
                    String valuePm = lists.get(1).attr("alt");
                    forecast.amIcons.add(valueAm);
                    forecast.pmIcons.add(valuePm);
                    String labelAm = selectPDays.get(1).text();
                    forecast.amLabels.add(labelAm);
                    labelAm = selectPDays.get(3).text();
                    forecast.pmLabels.add(labelAm);
                }else{
                    String s1 = lists.get(0).attr("alt");
                    forecast.pmIcons.add(s1);
                    String s4 = selectPDays.get(1).text();
                    forecast.pmLabels.add(s4);
                }
            }
            // Both objects are saved here and again in doInBackground after this chain returns
            // true.
            forecast.updatedAt = requestTime;
            forecast.code = regionCode;
            ObjectFileStore store = ObjectFileStore.getInstance();
            store.saveObject(contextRef.get(), current, threeDayCacheKey);
            store.saveObject(contextRef.get(), forecast, weekCacheKey);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WeatherTask", "웨더파서의 parseWeekly 메소드 에러");
            return false;
        }
    }

    private boolean loadCachedOrParse(Context context, ForecastData fcData) {
        // A new forecast is created first so that a failed cache read never leaves an older week
        // in place.
        forecast = new ForecastData();

        try {
            ForecastData cached = (ForecastData) ObjectFileStore.getInstance().loadObject(context, weekCacheKey);
            // The cached week is reused when not in mode 2, when it has more than six morning
            // icons, and when it is under an hour old. For example, a week saved 40 minutes ago is
            // returned directly without touching the network.
            if (mode != 2 && cached != null) {
                if(cached.amIcons.size() > 6) {
                    long elapsed = requestTime - cached.updatedAt;
                    if(elapsed < 60*60*1000) {
                        forecast = cached;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            int size = current.hours.size();
            boolean afternoon;
            // If the first hour is after noon, today's morning slot takes that hour's sky and
            // chance, and the picks below start in the afternoon.
            if(Integer.parseInt(current.hours.get(0)) > 12) {
                fcData.amIcons.add(current.skyTexts.get(0));
                fcData.amLabels.add(current.rainChances.get(0));
                afternoon = true;
            }else {
                afternoon = false;
            }
            WeatherHelper helper = WeatherHelper.getInstance();
            // 반나절마다 비 소식이 있는 시간 또는 12시/24시의 하늘상태를 하나씩 고릅니다.
            boolean picked = false;
            // Each half day gets one pick: its first rainy hour, or else its 12 or 24 hour.
            // Passing 12 switches to the afternoon and re-arms the pick; passing 24 switches back
            // to the morning. For example, hours 09 clear, 12 cloudy, 15 rain, 24 give a morning
            // pick at 12 and an afternoon pick at 15.
            for (int i = 0; i < size; i++) {
                String hour = current.hours.get(i);
                String skyLabel = current.skyTexts.get(i);
                boolean noon = hour.equals("12");
                boolean midnight = hour.equals("24");
                if (!picked && (helper.isRainy(skyLabel) || noon || midnight)) {
                    if (afternoon) {
                        fcData.pmIcons.add(skyLabel);
                        fcData.pmLabels.add(current.rainChances.get(i));
                    } else {
                        fcData.amIcons.add(skyLabel);
                        fcData.amLabels.add(current.rainChances.get(i));
                    }
                    picked = true;
                }
                if (noon) {
                    picked = false;
                    afternoon = true;
                }else if(midnight){
                    afternoon = false;
                    picked = false;
                }
            }
            // Weekly parsing receives these per-day picks and temperatures as its short-term days.
            return parseWeekly(fcData);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * One station row of the observation table. It is also reused as the "dayHM" timestamp entry,
     * where only cachedAt and observedLabel are set. It is Serializable so the whole map can be
     * written by ObjectFileStore.
     */
    static class ObservationRecord implements Serializable {
        String sky;
        String temp;
        String rainDayText;
        String dailyRain;
        String snowText;
        String humidity;
        String windDirection;
        String windSpeed;
        String observedLabel;
        long cachedAt;
    }

    /**
     * Keeps a low or high that parses as a number. Anything else, including null, is replaced from
     * today's entry in the per-date map, or with "-". For example, low "-" and high "14" with a
     * saved pair of 3 and 15 gives low "3" and high "14".
     */
    private void fillMinMaxTemp(String low, String high) {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            String date = dateFormat3.format(cal.getTime());
            // The map is keyed by "yyyyMMdd" dates, each holding a list of low then high.
            // cacheTemperatures writes it.
            HashMap<String, ArrayList<String>> arrayListHashMap = (HashMap<String, ArrayList<String>>)cache.loadObject(contextRef.get(), t4CacheKey);
            try {
                Float.parseFloat(low);
            } catch (Exception e) {
                if (arrayListHashMap != null && arrayListHashMap.containsKey(date))
                    low = arrayListHashMap.get(date).get(0);
                else
                    low = "-";
                // A saved null entry is also turned into "-".
                if (low == null)
                    low = "-";
            }
            try {
                Float.parseFloat(high);
            } catch (Exception e) {
                if (arrayListHashMap != null && arrayListHashMap.containsKey(date))
                    high = arrayListHashMap.get(date).get(1);
                else
                    high = "-";
                if (high == null)
                    high = "-";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        current.lowTemp = low;
        current.highTemp = high;
    }

    /**
     * Hourly data is held as parallel lists, where entry k of each list is the same hour, plus the
     * seven-line summary and daily extremes. dayLabels has one entry per hour: a day name where a
     * day starts, "-" elsewhere.
     */
    public static class CurrentWeather implements Serializable{
        String yesterdayDate;
        String regionCode;
        String dailyRain;
        String cumulativeSnow;
        String summaryText;
        String humidityText;
        String pressureText;
        String airIndex2;
        String airIndex1;
        String airIndex3;
        /**
         * Stays at -100 until yesterday's temperature has been compared. The listener can see that
         * value during the early publish.
         */
        float tempDifference;
        /**
         * Holds the minute of the request, despite its name. doInBackground compares it in mode 2.
         */
        int observedHour;
        long observedAt;
        ArrayList<String> dayLabels = new ArrayList<>();
        ArrayList<String> hours = new ArrayList<>();
        ArrayList<Integer> hourNumbers = new ArrayList<>();
        ArrayList<String> skyTexts = new ArrayList<>();
        ArrayList<String> hourTemps = new ArrayList<>();
        ArrayList<String> rainTexts = new ArrayList<>();
        ArrayList<String> rainChances = new ArrayList<>();
        ArrayList<String> rainAmounts = new ArrayList<>();
        ArrayList<String> humidities = new ArrayList<>();
        ArrayList<String> windDirections = new ArrayList<>();
        ArrayList<String> windSpeeds = new ArrayList<>();
        ArrayList<String> windSummaries = new ArrayList<>();
        ArrayList<String> summaryLines = new ArrayList<>();
        ArrayList<Integer> hourTempValues = new ArrayList<>();
        /**
         * Slot 0 holds the column before yesterday and slot 1 yesterday's column of the wide-term
         * table, min text in this array and max text in the next.
         */
        String[] dailyTempRanges = new String[2];
        String[] dailySkyRanges = new String[2];
        String highTemp;
        String lowTemp;
    }

    /**
     * Daily lists indexed by day. dates, maxTemps and minTemps are filled together, while the AM
     * lists can be shorter because later days only have afternoon values.
     */
    public static class ForecastData implements Serializable{
        long updatedAt;
        String code;
        ArrayList<String> dates = new ArrayList<>();
        ArrayList<Integer> maxTemps = new ArrayList<>();
        ArrayList<Integer> minTemps = new ArrayList<>();
        ArrayList<String> amIcons = new ArrayList<>();
        ArrayList<String> pmIcons = new ArrayList<>();
        ArrayList<String> amLabels = new ArrayList<>();
        ArrayList<String> pmLabels = new ArrayList<>();
    }

    /**
     * Appends hour index of weather to each of current's hourly lists except dayLabels. Every
     * source list must have that index.
     */
    private void copyHour(int index, CurrentWeather weather) {
        current.hours.add(weather.hours.get(index));
        current.hourNumbers.add(weather.hourNumbers.get(index));
        current.skyTexts.add(weather.skyTexts.get(index));
        current.hourTemps.add(weather.hourTemps.get(index));
        current.rainTexts.add(weather.rainTexts.get(index));
        current.rainChances.add(weather.rainChances.get(index));
        current.rainAmounts.add(weather.rainAmounts.get(index));
        current.humidities.add(weather.humidities.get(index));
        current.windDirections.add(weather.windDirections.get(index));
        current.windSpeeds.add(weather.windSpeeds.get(index));
        current.windSummaries.add(weather.windSummaries.get(index));
        current.hourTempValues.add(weather.hourTempValues.get(index));
    }

    /**
     * Returns the page's sky text when it is not blank. Otherwise, if the first hour is rainy, it
     * takes the cached observation's sky (filling daily rain and snow if current has none or a
     * dash), using a randomized "흐림" when blank or "구름많음" in place of "맑음". If the first hour is
     * not rainy, it randomizes the first hour's sky.
     */
    private String resolveSkyText(String fetchedSky, String firstHourSky) {
        if (fetchedSky == null || "".equals(fetchedSky) || "\u00a0".equals(fetchedSky)) {
            if (WeatherHelper.getInstance().isRainy(firstHourSky)) {
                ObservationRecord cached = getCachedObservation();
                if (cached != null) {
                    if (current.dailyRain == null || current.dailyRain.contains("-")) {
                        current.dailyRain = cached.dailyRain;
                        current.cumulativeSnow = cached.snowText;
                    }
                    fetchedSky = cached.sky;
                }
                if (fetchedSky == null || "".equals(fetchedSky) || "\u00a0".equals(fetchedSky)) {
                    fetchedSky = randomizeSkyText("흐림");
                }else if("맑음".equals(fetchedSky)) {
                    fetchedSky = randomizeSkyText("구름많음");
                }
            } else {
                fetchedSky = randomizeSkyText(firstHourSky);
            }
        }

        // A null that survives all branches becomes "구름조금".
        if (fetchedSky == null) {
            fetchedSky = "구름조금";
        }

        return fetchedSky;
    }

    /**
     * One time in three, steps the sky one level clearer: 흐림 to 구름많음, 구름많음 to 구름조금, 구름조금 to 맑음.
     * Other texts, and the other two outcomes, return the input unchanged.
     */
    private String randomizeSkyText(String base) {
        int selector = (int) Math.floor(Math.random() * 3);
        if (selector == 0) {
            if ("흐림".equals(base)) {
                return "구름많음";
            } else if ("구름많음".equals(base)) {
                return "구름조금";
            } else if ("구름조금".equals(base)) {
                return "맑음";
            }
        }
        return base;
    }

    /**
     * Saves today's low/high and the next three days' forecast min/max under "yyyyMMdd" keys, for
     * fillMinMaxTemp to use later.
     */
    private void cacheTemperatures(SimpleDateFormat labelFormat) {
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
            String date = dateFormat3.format(cal.getTime());

            HashMap<String, ArrayList<String>> arrayListHashMap = new HashMap<>();
            ArrayList<String> te = new ArrayList<>();
            te.add(current.lowTemp);
            te.add(current.highTemp);

            arrayListHashMap.put(date, te);
            cal.add(Calendar.DATE, 1);

            // Tomorrow's label is looked for among the first three forecast dates. If it is not
            // found, nothing is saved, today's pair included.
            String format = labelFormat.format(cal.getTime());
            boolean matched = false;
            int matchBase = 0;
            for (int i = 0; i < 3; i++) {
                if (format.equals(forecast.dates.get(i))) {
                    matched = true;
                    matchBase = i;
                    break;
                }
            }

            if (matched) {
                // Starting at the match, three consecutive forecast entries are stored for
                // tomorrow and the two days after. For example, a match at index 1 stores entries
                // 1, 2 and 3. The lists must reach index match+2.
                for (int i = matchBase; i < matchBase + 3; i++) {
                    date = dateFormat3.format(cal.getTime());
                    ArrayList<String> t4 = new ArrayList<>();
                    t4.add("" + String.valueOf(forecast.minTemps.get(i)));
                    t4.add("" + String.valueOf(forecast.maxTemps.get(i)));
                    arrayListHashMap.put(date, t4);
                    cal.add(Calendar.DATE, 1);

                }
                cache.saveObject(contextRef.get(), arrayListHashMap, t4CacheKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guesses a rain chance from the sky text when the page gives none. It uses the same
     * two-option scheme as parseTodayWeather, but any sky that WeatherHelper counts as rainy gives
     * "70%" or "60%".
     */
    private String estimateRainChance(String sky) {
        String rain = null;
        int random = (int) Math.floor(Math.random() * 3);
        if (sky.equals("맑음"))
            rain = "0%";
        else if (sky.equals("구름 조금")) {
            if (random == 0)
                rain = "0%";
            else
                rain = "10%";
        } else if(sky.equals("구름 많음")){
            if (random == 0)
                rain = "10%";
            else
                rain = "20%";
        }else if(sky.equals("흐림")){
            if (random == 0)
                rain = "20%";
            else
                rain = "30%";
        }
        else if (WeatherHelper.getInstance().isRainy(sky)) {
            rain = random == 0 ? "70%" : "60%";
        } else {
            rain = "-";
        }
        return rain;
    }

    /**
     * Builds one label per hour: "오늘" with today's date first, then "내일", "모레" and "글피" with dates
     * on the slot after each midnight hour, "-" elsewhere. It also rewrites "0" hours to 24.
     */
    private void buildDayLabels() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("M/d(EE)",Locale.KOREA);
        String todayLabel = "오늘\n" + format.format(cal.getTime());
        current.dayLabels.add(todayLabel);
        cal.add(Calendar.DATE,1);
        int hourSize = current.hours.size();
        // The last seven hours are not scanned, and the padding loop gives them "-".
        int end = hourSize - 7;
        int divider = 0;
        for (int i = 0; i < end; i++) {
            String time = current.hours.get(i);
            if ("0".equals(time) || "24".equals(time)) {
                if (divider == 0) {
                    String label = "내일\n" + format.format(cal.getTime());
                    current.dayLabels.add(label);
                    cal.add(Calendar.DATE, 1);
                    divider++;
                } else if (divider == 1) {
                    String label = "모레\n" + format.format(cal.getTime());
                    current.dayLabels.remove(i);
                    current.dayLabels.add(label);
                    cal.add(Calendar.DATE, 1);
                    divider++;
                } else if (divider == 2) {
                    String label = "글피\n" + format.format(cal.getTime());
                    current.dayLabels.remove(i);
                    current.dayLabels.add(label);
                    divider++;
                } else {
                    current.dayLabels.add("-");
                }
                // Turning "0" into 24 keeps midnight consistent with the other parsers and with
                // the later "24" checks.
                if ("0".equals(time)) {
                    current.hours.set(i, "24");
                    current.hourNumbers.set(i, 24);
                }
            }
            current.dayLabels.add("-");
        }
        // Pads with "-" until there is one label per hour.
        for (int i = current.dayLabels.size(); i < hourSize; i++) {
            current.dayLabels.add("-");
        }
    }

    /**
     * Finds the first daily header whose date, such as "15일(수)" reduced to "15(수)", appears in
     * dateText, using 1 if none matches. It then reads dayCount headers' lows and highs into
     * forecast.
     */
    private void parseDailyMinMax(Elements days) {
        int offset = 0;
        while (true) {
            if (offset >= days.size()) {
                offset = 1;
                break;
            }
            String day = days.get(offset).getElementsByClass("date").text().replace("일(", "(");
            // A header with a space keeps only its second word, dropping any leading month text.
            if (day.contains(" ")) {
                String[] arr = day.split(" ");
                day = arr[1];
            }
            if (dateText.contains(day)) {
                break;
            }
            offset++;
        }

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat labelFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        for (int k = offset; k < dayCount + offset; k++) {
            String min = days.get(k).getElementsByClass("tmin").get(0).text();
            min = min.replace("최저", "").replace("℃", "");
            // A non-numeric or missing value throws, and parseHourlyPage returns false.
            int temp = Integer.parseInt(min);
            forecast.minTemps.add(temp);
            String max = days.get(k).getElementsByClass("tmax").get(0).text();
            max = max.replace("최고", "").replace("℃", "");
            temp = Integer.parseInt(max);
            forecast.maxTemps.add(temp);
            cal.add(Calendar.DATE, 1);
        }
    }

    /**
     * Parses text of the form "M. d" into this year's date, or next year's when a January date is
     * read in December, and steps back two days. On failure it returns today, or tomorrow when
     * there are more than two tmnx blocks, or exactly two after noon.
     */
    private Calendar parseMonthDay(String value, int defaultOffset) {
        Calendar target = Calendar.getInstance();
        try {
            String[] parts = value.split(" ");
            int month = Integer.parseInt(parts[0].replace(".", ""));
            int day = Integer.parseInt(parts[1]);
            int year = target.get(Calendar.YEAR);
            int currentMonth = target.get(Calendar.MONTH);
            if (month == 1 && currentMonth == 11) {
                year++;
            }
            target.set(year, month - 1, day);
            target.add(Calendar.DATE, -2);
        } catch (Exception e) {
            target = Calendar.getInstance();
            int hour = target.get(Calendar.HOUR_OF_DAY);
            if (defaultOffset > 2 || (defaultOffset == 2 && hour > 12)) {
                target.add(Calendar.DATE, 1);
            }
        }
        return target;
    }

    /**
     * 캐시된 도시별 관측값에서 현재 지점의 값을 가져옵니다. 오래되었으면 새로 받아옵니다.
     */
    private ObservationRecord getCachedObservation() {
        // Returns this station's observation, loading the saved table once per process and
        // downloading a new one when it is stale, missing or in mode 2. It returns null when the
        // station is not in the table.
        Context context = contextRef.get();
        if (observationCache == null) {
            observationCache = new HashMap<>();
            observationCache = (HashMap<String, ObservationRecord>) ObjectFileStore.getInstance().loadObject(context, "currWeatherN2.obj");
        }
        ObservationRecord record = null;
        if (mode != 2) {
            HashMap<String, ObservationRecord> cached = observationCache;
            if (cached != null) {
                record = cached.get("dayHM");
                // The table counts as fresh for ten minutes after its "dayHM" time. For example, a
                // table 6 minutes old is used without a download.
                if (record != null && requestTime - record.cachedAt < 10*60*1000) {
                    return observationCache.get(regionName);
                }
                if (fetchObservations(context)) {
                    record = observationCache.get(regionName);
                }
                return record;
            }
        }
        // Mode 2 skips the freshness check and always downloads.
        if (fetchObservations(context)) {
            record = observationCache.get(regionName);
        }
        return record;
    }

    /**
     * 시간별 예보 페이지에서 시간별 날씨와 주간 예보를 파싱합니다.
     */
    private boolean parseHourlyPage(Document doc) {
        // Reads the digital-forecast page. It fills hourly rows and AM/PM picks, finishes the
        // summary lines, reads daily min/max and ten-day entries, fills missing air indexes and
        // saves the per-date temperatures.
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("M/d(EE)", Locale.KOREA);
            Elements itemWraps = doc.getElementsByClass("item-wrap");
            Elements dailies = doc.getElementsByClass("daily");
            ArrayList<String> dayTitles = new ArrayList<>();
            // Six titles for day slots 0 to 5: named days with dates for the first four, dates
            // alone for the last two.
            dayTitles.add("오늘\n" + format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
            dayTitles.add("내일\n" + format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
            dayTitles.add("모레\n" + format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
            dayTitles.add("글피\n" + format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
            dayTitles.add(format.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 1);
            dayTitles.add(format.format(calendar.getTime()));
            Calendar weekDay = parseHourlyItems(itemWraps, dailies, dayTitles);

            // Needs the hourly rows filled by parseHourlyItems, since it reads the first hour's
            // sky.
            String skyStatus = resolveSkyText(weatherText, current.skyTexts.get(0));
            current.summaryLines.add(skyStatus);
            SimpleDateFormat updateFormat = new SimpleDateFormat("yyyy. M. d. HH:mm  업데이트", Locale.KOREA);
            current.summaryLines.add(updateFormat.format(Calendar.getInstance().getTime()));
            parseDailyMinMax(doc.getElementsByClass("daily-head"));

            // The ten-day slider's first date is rewritten, for example "3월 17일(일)" becomes
            // "3/17(일)", to match the forecast format. If it equals the last date already added,
            // one more item-wrap is skipped to avoid a repeated day.
            String tenDayStart = doc.getElementsByClass("slide day-ten").get(0).getElementsByClass("date").get(0).text()
                    .replace("월 ", "/").replace("일(", "(");
            if (tenDayStart.equals(forecast.dates.get(forecast.dates.size() - 1))) {
                dayOffset++;
            }
            for (int index = dayOffset; index < itemWraps.size(); index++) {
                Elements items = itemWraps.get(index).getElementsByClass("item");
                // Two items mean a morning and an afternoon block: low and AM values from the
                // first, high and PM values from the second. One item has a single "최저…/최고…" text
                // split at "/", and its values go to the PM lists only.
                if (items.size() > 1) {
                    Elements amCells = items.get(0).select("li");
                    forecast.amIcons.add(amCells.get(1).select("span").get(1).text());
                    String minTemp = amCells.get(2).select("span").get(1).text().replace("최저", "")
                            .replace("℃", "").trim();
                    forecast.minTemps.add(Integer.parseInt(minTemp));
                    forecast.amLabels.add(amCells.get(3).select("span").get(1).text());
                    Elements pmCells = items.get(1).select("li");
                    forecast.pmIcons.add(pmCells.get(1).select("span").get(1).text());
                    String maxTemp = pmCells.get(2).select("span").get(1).text().replace("최고", "")
                            .replace("℃", "").trim();
                    forecast.maxTemps.add(Integer.parseInt(maxTemp));
                    forecast.pmLabels.add(pmCells.get(3).select("span").get(1).text());
                    forecast.dates.add(format.format(weekDay.getTime()));
                    weekDay.add(Calendar.DATE, 1);
                } else if (items.size() == 1) {
                    Elements cells = items.get(0).select("li");
                    forecast.pmIcons.add(cells.get(1).select("span").get(1).text());
                    String[] range = cells.get(2).select("span").get(1).text().split("/");
                    String minTemp = range[0].replace("최저", "").replace("℃", "").trim();
                    forecast.minTemps.add(Integer.parseInt(minTemp));
                    String maxTemp = range[1].replace("최고", "").replace("℃", "").trim();
                    forecast.maxTemps.add(Integer.parseInt(maxTemp));
                    forecast.pmLabels.add(cells.get(3).select("span").get(1).text());
                    forecast.dates.add(format.format(weekDay.getTime()));
                    weekDay.add(Calendar.DATE, 1);
                }
            }
            String airIndex = current.airIndex2;
            // Air indexes are filled from this page only when the current page left the second one
            // unset or "-", and only if three values exist.
            if (airIndex == null || "-".equals(airIndex)) {
                Elements airLevels = doc.getElementsByClass("air-lvv");
                if (airLevels.size() > 2) {
                    current.airIndex1 = airLevels.get(0).text();
                    current.airIndex2 = airLevels.get(1).text();
                    current.airIndex3 = airLevels.get(2).text();
                }
            }
            // Runs last so forecast.dates and the min/max lists are complete.
            cacheTemperatures(format);
            return true;
        } catch (Exception e) {
            Log.d("WeatherTask", "parseHourlyPage 파스 에러 >> " + e.getMessage());
            return false;
        }
    }

    /**
     * 시간별 항목을 파싱해서 current에 넣고, 오전/오후 대표 날씨를 forecast에 추가합니다.
     * 주간 예보가 이어질 날짜를 반환합니다.
     */
    private Calendar parseHourlyItems(Elements itemWraps, Elements dailies, ArrayList<String> dayTitles) {
        // Collects all hourly rows into a scratch object, copies them into current, and sets
        // dayLabels. It then walks from the weekly start day picking AM and PM skies, and returns
        // the date after the last completed day.
        CurrentWeather parsed = new CurrentWeather();
        for (int i = 0; i < itemWraps.size(); i++) {
            Elements rows = itemWraps.get(i).select("ul");
            // The first wrap after index 0 with fewer than ten rows starts the daily section. Its
            // index is saved in dayOffset and the hourly scan stops there.
            if (rows.size() < 10 && i != 0) {
                dayOffset = i;
                break;
            }
            for (int j = 0; j < rows.size(); j++) {
                String windSpeed = "0";
                Elements cells = rows.get(j).select("li");
                // Row cells by position: 0 hour, 1 sky, 2 temperature, 3 feels-like (stored in
                // rainTexts), 4 rain amount, 5 chance, 6 wind, 7 humidity. Each value sits in span
                // 1.
                String hour = cells.get(0).select("span").get(1).text().replace("시", "");
                parsed.hours.add(hour);
                parsed.hourNumbers.add(Integer.parseInt(hour));
                String sky = cells.get(1).select("span").get(1).text();
                parsed.skyTexts.add(sky);
                String temp = cells.get(2).select("span").get(1).text().split("℃")[0];
                parsed.hourTemps.add(temp);
                parsed.hourTempValues.add(Integer.parseInt(temp));
                parsed.rainTexts.add(cells.get(3).select("span").get(1).text().replace("℃", ""));
                // The rain text loses its prefix and gets unit symbols. "빗방울" and "눈날림" become
                // "~1", and anything over five characters becomes "-".
                String rainAmount = cells.get(4).text().replace("강수량:", "").trim()
                        .replace("mm", "㎜").replace("빗방울", "~1").replace("cm", "㎝")
                        .replace("눈날림", "~1");
                if (rainAmount.length() > 5) {
                    rainAmount = "-";
                }
                parsed.rainAmounts.add(rainAmount);
                String rainChance = cells.get(5).select("span").get(1).text();
                if (!rainChance.contains("%")) {
                    rainChance = estimateRainChance(sky);
                }
                parsed.rainChances.add(rainChance);
                Elements windSpans = cells.get(6).select("span");
                String windDirection = windSpans.get(1).text().replace("풍", "");
                // A missing speed span repeats the previous hour's speed, or "0" for the first
                // row.
                if (windSpans.size() > 2) {
                    windSpeed = windSpans.get(2).text().replace("m/s", "");
                } else if (!parsed.windSpeeds.isEmpty()) {
                    windSpeed = parsed.windSpeeds.get(parsed.windSpeeds.size() - 1);
                }
                parsed.windSummaries.add(windDirection + " " + windSpeed);
                parsed.windDirections.add(windDirection);
                parsed.windSpeeds.add(windSpeed);
                parsed.humidities.add(cells.get(7).select("span").get(1).text());
            }
            int last = parsed.hours.size() - 1;
            // A wrap ending at hour "0" has it rewritten to 24, marking the day boundary.
            if (parsed.hours.get(last).equals("0")) {
                parsed.hours.set(last, "24");
                parsed.hourNumbers.set(last, 24);
            }
        }
        WeatherHelper helper = WeatherHelper.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("M/d(EE)", Locale.KOREA);
        ArrayList<Boolean> rainyFlags = new ArrayList<>();
        // The first five rows are copied separately, so at least five hourly rows are required.
        // rainyFlags keeps one flag per hour, aligned with current's lists.
        for (int i = 0; i < 5; i++) {
            rainyFlags.add(helper.isRainy(parsed.skyTexts.get(i)));
            copyHour(i, parsed);
        }
        for (int i = 5; i < parsed.hourNumbers.size(); i++) {
            rainyFlags.add(helper.isRainy(parsed.skyTexts.get(i)));
            copyHour(i, parsed);
        }
        int start;
        // At 23 o'clock with a first hour of 1, the first row belongs to tomorrow, so titles start
        // one day later.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && current.hourNumbers.get(0) == 1) {
            start = 1;
        } else {
            start = 0;
        }
        // Slot 0 gets the first title and each hour appends the label for the next slot: a new day
        // title after an hour 24, "-" otherwise. The extra trailing entry is removed. For example,
        // hours 22, 23, 24, 1 give labels today, -, -, tomorrow.
        current.dayLabels.add(dayTitles.get(start));
        int dayIndex = 0;
        for (int k = 0; k < current.hourNumbers.size(); k++) {
            if (current.hourNumbers.get(k) == 24) {
                dayIndex++;
                int titleIndex = start + dayIndex;
                if (titleIndex < 6) {
                    current.dayLabels.add(dayTitles.get(titleIndex));
                } else {
                    current.dayLabels.add("-");
                }
            } else {
                current.dayLabels.add("-");
            }
        }
        current.dayLabels.remove(current.dayLabels.size() - 1);
        // The daily section's data-date, minus two days and capped at tomorrow, is where the AM/PM
        // picks begin.
        Calendar calendar = parseWeekStart(dailies.get(dayOffset).attr("data-date"));
        String weekStart = dateText = format.format(calendar.getTime());
        // The walk starts at the hour whose label contains that date. With no match, it starts
        // where the title offset left it.
        for (int k = 0; k < current.dayLabels.size(); k++) {
            if (current.dayLabels.get(k).contains(weekStart)) {
                start = k;
                break;
            }
        }
        // A morning pick is the first rainy, 12 or 24 hour below 13. The next afternoon pick,
        // rainy or 24 above 12, closes the day by adding its date and moving the calendar on.
        // dayCount counts the morning picks.
        boolean morning = true;
        for (; start < current.hourNumbers.size(); start++) {
            boolean rainy = rainyFlags.get(start);
            int hour = current.hourNumbers.get(start);
            if (rainy || hour == 12 || hour == 24) {
                if (morning && hour < 13) {
                    dayCount++;
                    forecast.amIcons.add(current.skyTexts.get(start));
                    forecast.amLabels.add(current.rainChances.get(start));
                    morning = false;
                } else if (!morning && hour > 12) {
                    forecast.pmIcons.add(current.skyTexts.get(start));
                    forecast.pmLabels.add(current.rainChances.get(start));
                    forecast.dates.add(format.format(calendar.getTime()));
                    calendar.add(Calendar.DATE, 1);
                    morning = true;
                }
            }
        }
        return calendar;
    }

    /**
     * 주간 예보 시작일을 구합니다. 파싱에 실패하거나 너무 늦으면 내일을 반환합니다.
     */
    private Calendar parseWeekStart(String date) {
        // Returns the parsed "yyyy-MM-dd" date minus two days when that is before tomorrow at the
        // current time, otherwise tomorrow. An unparsable date also gives tomorrow.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar start = Calendar.getInstance();
        boolean before;
        try {
            start.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).parse(date));
            start.add(Calendar.DATE, -2);
            before = start.before(tomorrow);
        } catch (Exception e) {
            Log.d("WeatherTask", "위크데이 파싱에러");
            return tomorrow;
        }
        if (before) {
            return start;
        }
        return tomorrow;
    }

    /**
     * 마지막 16시간을 4시간 단위로 나누어 오전/오후 대표 날씨를 번갈아 forecast에 추가합니다.
     */
    private void addLastHoursForecast() {
        // Splits the last 16 hours into four 4-hour blocks and picks from each the first rainy
        // hour, or else the block's last hour. The picks alternate AM, PM, AM, PM. With fewer than
        // 16 hours the first index is negative, the lookup throws, and the catch leaves the lists
        // as they were.
        try {
            int size = current.hours.size();
            WeatherHelper helper = WeatherHelper.getInstance();
            boolean morning = true;
            for (int block = size - 16; block < size; block += 4) {
                int offset = 0;
                while (offset < 4) {
                    int index = block + offset;
                    String sky = current.skyTexts.get(index);
                    if (!helper.isRainy(sky) && offset != 3) {
                        offset++;
                        continue;
                    }
                    if (morning) {
                        forecast.amIcons.add(sky);
                        forecast.amLabels.add(current.rainChances.get(index));
                        morning = false;
                    } else {
                        forecast.pmIcons.add(sky);
                        forecast.pmLabels.add(current.rainChances.get(index));
                        morning = true;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
