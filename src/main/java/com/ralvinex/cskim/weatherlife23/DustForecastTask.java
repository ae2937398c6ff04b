/*
 * Builds a PM2.5 forecast for the device's region and hands it to a callback. doInBackground
 * reuses a cached per-region DustResult younger than 180 minutes unless forceRefresh is set.
 * Otherwise loadDust requests AQICN JSON by coordinates and AirKorea daily grades, which are
 * cached separately for 180 minutes. It then builds the series with parseAirVisualDust, falling
 * back to parseAirKoreaOnly, and saves it. Every parse path first replaces the shared result
 * field; buildModifiedDust and computeWeeklyDust then append into that object, so they must run
 * after it exists and after result.hours is filled. onPostExecute passes result to the listener on
 * the UI thread.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import static java.lang.Math.abs;

/**
 * 대기 미세먼지 예보데이터를 파싱하고 반환하는 AsyncTask.
 */
public class DustForecastTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Singleton store for serialized objects; this class reads and writes the keys
     * "DustForecast_airkorea" and "dustAqicnObjSido" through it.
     */
    ObjectFileStore cacheStore = ObjectFileStore.getInstance();
    /**
     * Static, so it is filled once in onPreExecute and shared by every later task instance.
     */
    private static String userAgent;
    private ForecastCallback listener;
    /**
     * Weak so a running task does not keep the context alive; get() may return null, and that
     * value is handed to the store and to WebView unchecked.
     */
    private WeakReference<Context> contextRef;
    /**
     * When true, both 180-minute caches (per-region results and AirKorea grades) are ignored and
     * the data is fetched again.
     */
    private boolean forceRefresh;
    private LocationInfo locationInfo;

    DustForecastTask(ForecastCallback listener, Context context, LocationInfo locationInfo, boolean forceRefresh) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.locationInfo = locationInfo;
        this.forceRefresh = forceRefresh;
    }

    /**
     * AQICN에서 파싱된 현재 미세먼지값과 일자별 예보(avg, max, min)를 이용하여 3시간 간격 시간별 그래프 정보를 만든다.
     * 현재값에 가장 가까운 예보값을 시간별 미세먼지를 생성하는 기준값으로 설정한다.
     * @return 시간별 미세먼지값 생성에 성공하면 true, 실패하면 false
     */
    private boolean parseAirVisualDust(ArrayList<String> gradeList, Document doc) {

        // Both stay null if the coordinate and city attempts fail; the first use below then
        // throws, and the outer catch turns that into a false return.
        JSONObject currObj = null;
        JSONArray pm25JsonArr = null;

        try {   // 좌표 기반으로 받은 데이터 파싱
            // Jsoup wraps the JSON reply in an HTML body, so the raw JSON is the body text. If
            // loadDust's request failed, doc is null, and this throws straight into the city
            // fallback.
            String jsonData = doc.select("body").text();
            currObj = new JSONObject(jsonData).getJSONObject("data");
            pm25JsonArr = currObj.getJSONObject("forecast").getJSONObject("daily").getJSONArray("pm25");
        } catch (Exception e) {
            android.util.Log.d("weatherdev", "DustForecastTask의 parseAirVisualDust 메소드의 좌표 파싱 에러 >> " + e.getMessage());
            try {   // 좌표 대신 도시 정보를 이용하여 데이터를 다시 파싱한다.
                // cityCode maps the province name to one city feed, so several provinces share a
                // feed and any unmatched name uses seoul.
                Document cityDoc = Jsoup.connect("https://api.waqi.info/feed/"+cityCode(this.locationInfo.sidoName)+"/?token=YOUR_WAQI_TOKEN")
                        .timeout(3000).ignoreContentType(true).get();
                String jsonData = cityDoc.select("body").text();
                currObj = new JSONObject(jsonData).getJSONObject("data");
                pm25JsonArr = currObj.getJSONObject("forecast").getJSONObject("daily").getJSONArray("pm25");
            } catch (Exception e2) {
                android.util.Log.d("weatherdev", "DustForecastTask의 parseAirVisualDust 메소드의 city 파싱 에러 >> " + e2.getMessage());
            }
        }

        try {

            // A fresh DustResult each call keeps hours and values from an earlier run out of this
            // series.
            result = new DustResult();

            // 시간별 미세먼지 데이터 생성시 기준값이 되는 현재 pm2.5 값
            int currDust = currObj.getJSONObject("iaqi").getJSONObject("pm25").getInt("v");

            // 일자별 평균치, Max치, Min치
            ArrayList<Integer> parseAvg = new ArrayList<>();
            ArrayList<Integer> parseMax = new ArrayList<>();
            ArrayList<Integer> parseMin = new ArrayList<>();

            Calendar calTemp = Calendar.getInstance();
            // The first daily entry's date is the starting point for locating today in the array.
            Date dateDust = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA).parse(pm25JsonArr.getJSONObject(0).getString("day"));

            // 미세먼지 예보일(airvisual)과 현재날자를 비교하여, 같은 날로 예보데이터 시작 인덱스를 설정...
            if (dateDust != null) calTemp.setTime(dateDust);
            // Only the day of month is compared. Example: the array starts on the 10th and today
            // is the 12th, so the loop stops with indexTemp 2; with no match in five steps it ends
            // at 5 and is reset to 0.
            int dateToday = Calendar.getInstance(Locale.KOREA).get(Calendar.DAY_OF_MONTH);
            int indexTemp = 0;
            for (int i = 0; i < 5; i++) {
                if (dateToday == calTemp.get(Calendar.DAY_OF_MONTH)) break;
                calTemp.add(Calendar.DATE, 1);
                indexTemp++;
            }
            if (indexTemp >= 5) indexTemp = 0;  // 5일 안에 같은 날이 없으면 처음부터 사용

            // Entries before today are dropped, so index 0 of the three lists is today.
            for (int i = indexTemp; i < pm25JsonArr.length(); i++) {
                JSONObject jsonDust = pm25JsonArr.getJSONObject(i);
                parseAvg.add(jsonDust.getInt("avg"));
                parseMax.add(jsonDust.getInt("max"));
                parseMin.add(jsonDust.getInt("min"));
            }

            // 일자별 avg, max, min 을 직전 값에 가까운 순서로 하루 세 개씩 배치한다.
            ArrayList<Integer> restore8 = new ArrayList<>();
            // Each day adds exactly three values, so restore8 holds 3 × days entries. The last
            // value written for a day becomes currDust, so the next day's ordering compares
            // against where the previous day ended. Ties fall through to the Min branch. Example:
            // currDust 30, avg 40, max 60, min 20 gives dAvg 10, dMax 30, dMin 10, so the day
            // starts at 20.
            for (int i = 0; i < parseAvg.size(); i++) {

                int dAvg = abs(currDust - parseAvg.get(i));
                int dMax = abs(currDust - parseMax.get(i));
                int dMin = abs(currDust - parseMin.get(i));

                // Max is chosen whenever it is strictly closer than avg; dMin is not compared in
                // this branch.
                if (dMax < dAvg) {  // Max가 제일 가까울 때 !!!!
                    restore8.add(parseMax.get(i));
                    if (i + 1 < parseAvg.size()) {
                        // If tomorrow's average is lower, the day ends at its min so the curve
                        // heads down; otherwise it ends at avg.
                        if (parseAvg.get(i) - parseAvg.get(i + 1) > 0) {
                            restore8.add(parseAvg.get(i));
                            restore8.add(parseMin.get(i));
                            currDust = parseMin.get(i);
                        } else {
                            restore8.add(parseMin.get(i));
                            restore8.add(parseAvg.get(i));
                            currDust = parseAvg.get(i);
                        }
                    } else { // 마지막 기입값...
                        restore8.add(parseAvg.get(i));
                        restore8.add(parseMin.get(i));
                        currDust = parseMin.get(i);
                    }
                } else {
                    if (dAvg < dMin) {   // Avg가 제일 가까울 때 !!!!
                        restore8.add(parseAvg.get(i));
                        // After avg, the extreme nearer to avg comes second and the farther one
                        // ends the day.
                        if (abs(parseAvg.get(i) - parseMax.get(i)) < abs(parseAvg.get(i) - parseMin.get(i))) {
                            restore8.add(parseMax.get(i));
                            restore8.add(parseMin.get(i));
                            currDust = parseMin.get(i);
                        } else {
                            restore8.add(parseMin.get(i));
                            restore8.add(parseMax.get(i));
                            currDust = parseMax.get(i);
                        }
                    } else {        // Min가 제일 가까울 때 !!!!
                        restore8.add(parseMin.get(i));
                        if (i + 1 < parseAvg.size()) {
                            // Same rule as the Max branch: a falling next-day average ends the day
                            // at avg, a rising one ends it at max.
                            if (parseAvg.get(i) - parseAvg.get(i + 1) > 0) {
                                restore8.add(parseMax.get(i));
                                restore8.add(parseAvg.get(i));
                                currDust = parseAvg.get(i);
                            } else {
                                restore8.add(parseAvg.get(i));
                                restore8.add(parseMax.get(i));
                                currDust = parseMax.get(i);
                            }
                        } else { // 마지막 기입값...
                            // 마지막 입력값은 Max를 넣는다.
                            restore8.add(parseAvg.get(i));
                            restore8.add(parseMax.get(i));
                            currDust = parseMax.get(i);
                        }
                    }
                }
            }

            // Each triple a, b, c becomes eight values: a, two thirds between a and b, b, two
            // thirds between b and c, c, and a bridge value. Each term is truncated separately.
            // Example: 30, 60, 20 gives 30, 40, 50, 60, 46, 33, 20, then the midpoint of 20 and
            // the next day's first value.
            ArrayList<Integer> restore24 = new ArrayList<>();   // 하루 세 값을 보간하여 3시간 간격 8개 값으로 만든다.
            for (int i = 0, r8size = restore8.size(); i < r8size; i++) {     // 세 값씩 묶어서 처리

                restore24.add(restore8.get(i));
                restore24.add(restore8.get(i) * 2 / 3 + restore8.get(i + 1) / 3);
                restore24.add(restore8.get(i) / 3 + restore8.get(i + 1) * 2 / 3);
                restore24.add(restore8.get(i + 1));

                restore24.add(restore8.get(i + 1) * 2 / 3 + restore8.get(i + 2) / 3);
                restore24.add(restore8.get(i + 1) / 3 + restore8.get(i + 2) * 2 / 3);
                restore24.add(restore8.get(i + 2));

                if (i+3 < r8size) {
                    restore24.add((restore8.get(i + 2) + restore8.get(i+3)) / 2);
                } else { // 마지막 기입값...현재값을 유지
                    // On the last day there is no following triple, so c is repeated to keep eight
                    // slots.
                    restore24.add(restore8.get(i + 2));
                }
                // Together with the loop's i++, this steps to the next triple.
                i += 2;
            }

            // 각 값에 대응하는 시각(3시부터 3시간 간격, 0시는 24로 기록)을 저장한다.
            calTemp.set(Calendar.HOUR_OF_DAY, 3);     // +3시간으로 계산식이 동일하게 초기값 세팅
            // Starting from hour 3 and stepping 3 hours, the pattern is 3, 6, …, 21, then 0
            // recorded as 24. Every day therefore ends on a 24 slot, which buildModifiedDust and
            // computeWeeklyDust use as the day boundary. Only the hour of calTemp is read, so its
            // date does not matter here.
            for (int i=0; i<restore24.size(); i++) {
                int tempHour = calTemp.get(Calendar.HOUR_OF_DAY);
                if (tempHour == 0) tempHour = 24;
                result.hours.add(tempHour);
                calTemp.add(Calendar.HOUR_OF_DAY, 3);
            }

            // computeWeeklyDust reads result.values, so it must run after buildModifiedDust has
            // filled them.
            boolean modifiedOk = buildModifiedDust(restore24, gradeList);
            boolean weeklyOk = computeWeeklyDust();
            return modifiedOk && weeklyOk;
        } catch (Exception e) {
            android.util.Log.d("weatherdev", "DustForecastTask의 parseAirVisualDust 에러 >> " + e.getMessage());
        }
        return false;
    }

    /**
     * Shared output of the parse methods; onPostExecute hands this object to the listener.
     */
    private DustResult result;
    /**
     * Cached results keyed by region name, persisted as a whole under "dustAqicnObjSido".
     */
    private HashMap<String, DustResult> resultsBySido = new HashMap<>();

    /**
     * Serializable so whole results can be persisted and reused. hours and values are parallel,
     * one entry per 3-hour slot. dateLabels and dailyAverages get one entry per 24 slot, and
     * noonValues one per 12 slot, plus a default on the first day if needed. timestamp is set in
     * loadDust and checked against the 180-minute limit.
     */
    static class DustResult implements Serializable {
        ArrayList<Integer> hours = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        ArrayList<String> dateLabels = new ArrayList<>();
        ArrayList<Integer> noonValues = new ArrayList<>();
        ArrayList<Integer> dailyAverages = new ArrayList<>();
        long timestamp;
    }

    /**
     * 에어코리아 예보 등급에 맞도록 시간별 예보값을 조정하여 결과에 저장한다.
     *
     * @param forecast24 3시간 간격 시간별 예보값
     * @param gradeList 에어코리아 일자별 예보 등급
     * @return boolean 성공여부
     */
    private boolean buildModifiedDust(ArrayList<Integer> forecast24, ArrayList<String> gradeList) {

        ArrayList<Integer> tempStorage = new ArrayList<>();

        try {
            // Slots are buffered until the day's 24 slot, then the whole day is clamped to that
            // day's grade range. 좋음 caps at 50, 보통 51–100, 나쁨 101–150, 낮음 40–100, 높음 at least 101,
            // and any other text at least 151. Reading result.hours.get(i) requires hours to be at
            // least as long as forecast24.
            if (gradeList != null && forecast24.size() > 1) {   // 미세먼지 예보가 정상적일 때만 들어오는 구간
                int airkoreaGradeSize = gradeList.size();
                int gradeIndex = 0;
                for (int i = 0; i < forecast24.size(); i++) {
                    tempStorage.add(forecast24.get(i));
                    if (result.hours.get(i) == 24) {
                        String dustGrade = gradeList.get(gradeIndex);
                        if ("좋음".equals(dustGrade)) {
                            for (int temp : tempStorage) {
                                result.values.add(temp > 50 ? 50 : temp);
                            }
                        } else if ("보통".equals(dustGrade)) {
                            for (int temp : tempStorage) {
                                result.values.add(temp > 100 ? 100 : (temp < 51 ? 51 : temp));
                            }
                        } else if ("나쁨".equals(dustGrade)) {
                            for (int temp : tempStorage) {
                                result.values.add(temp > 150 ? 150 : (temp < 101 ? 101 : temp));
                            }
                        } else if ("낮음".equals(dustGrade)) {
                            for (int temp : tempStorage) {
                                result.values.add(temp > 100 ? 100 : (temp < 40 ? 40 : temp));
                            }
                        } else if ("높음".equals(dustGrade)) {
                            for (int temp : tempStorage) {
                                result.values.add(temp < 101 ? 101 : temp);
                            }
                        } else {
                            for (int temp : tempStorage) {
                                result.values.add(temp < 151 ? 151 : temp);
                            }
                        }

                        tempStorage.clear();
                        // The index stops at the last grade, so extra forecast days reuse the
                        // final grade.
                        if (gradeIndex < airkoreaGradeSize - 1) gradeIndex++;
                    }
                }
                // Grades left after the forecast days each get eight copies of one random value
                // from 0–9 plus the grade offset. Example: 보통 gives 70–79, 낮음 gives 40–67, 높음
                // gives 101–119, and other text gives 151–169. This runs only while gradeIndex is
                // below the last index.
                if (gradeIndex < airkoreaGradeSize - 1) { // 남은 등급의 날들은 등급에 맞는 임의값으로 채움
                    for (int i = gradeIndex; i < gradeList.size(); i++) {
                        int randGrade = (int) Math.floor(Math.random() * 10);
                        String dustGrade = gradeList.get(i);
                        if ("좋음".equals(dustGrade)) {
                            randGrade += 35;
                        } else if ("보통".equals(dustGrade)) {
                            randGrade += 70;
                        } else if ("나쁨".equals(dustGrade)) {
                            randGrade += 120;
                        } else if ("낮음".equals(dustGrade)) {
                            randGrade = randGrade * 3 + 40;
                        } else if ("높음".equals(dustGrade)) {
                            randGrade = randGrade * 2 + 101;
                        } else {
                            randGrade = randGrade * 2 + 151;
                        }
                        for (int j=0; j<8; j++) result.values.add(randGrade);
                    }
                }
            } else if (gradeList != null) { // 초기 가중치를 랜덤하게 설정 후 에어코리아 등급에 따라 가중치를 더해줌...
                for (int i = 0; i < gradeList.size(); i++) {
                    for (int j=0; j<8; j++) {
                        int randGrade = (int) Math.floor(Math.random() * 5);
                        String dustGrade = gradeList.get(i);
                        if ("좋음".equals(dustGrade)) {
                            randGrade += 35;
                        } else if ("보통".equals(dustGrade)) {
                            randGrade += 70;
                        } else if ("나쁨".equals(dustGrade)) {
                            randGrade += 120;
                        } else if ("낮음".equals(dustGrade)) {
                            randGrade = randGrade * 3 + 40;
                        } else if ("높음".equals(dustGrade)) {
                            randGrade = randGrade * 2 + 101;
                        } else {
                            randGrade = randGrade * 2 + 151;
                        }
                        result.values.add(randGrade);
                    }
                }
            } else if (forecast24.size() > 1) {  // 에어코리아 등급이 없을 때는 aqicn_cn의 값을 그대로 사용
                result.values.clear();
                result.values.addAll(forecast24);
            }
            // 시간 목록과 값 목록의 길이를 맞춘다.
            int ary1 = result.hours.size();
            // Keeps hours and values the same length for computeWeeklyDust. If there are more
            // values, hours continue in 3-hour steps from the last hour. If there are more hours,
            // the last value is repeated. An empty hours or values list here makes get(-1) throw,
            // so the method returns false and loadDust tries parseAirKoreaOnly.
            int ary2 = result.values.size();
            if (ary2 > ary1) {
                int calTemp = result.hours.get(ary1-1);
                Calendar calTemp2 = Calendar.getInstance();
                // Setting a lenient calendar to 24 rolls to 0, so the first added hour after a 24
                // is 3.
                calTemp2.set(Calendar.HOUR_OF_DAY, calTemp);
                for (int i=ary1; i<ary2; i++) {
                    calTemp2.add(Calendar.HOUR_OF_DAY, 3);
                    int tempHour = calTemp2.get(Calendar.HOUR_OF_DAY);
                    if (tempHour == 0) tempHour = 24;   // 0시는 24로 기록
                    result.hours.add(tempHour);
                }
            } else if (ary1 > ary2) {
                for (int j=ary2; j<ary1; j++) {
                    result.values.add(result.values.get(ary2-1));
                }
            }

            return true;
        } catch (Exception e) {
            android.util.Log.d("weatherdev", "DustForecastTask의 buildModifiedDust 에러 >> " + e.getMessage());
        }

        return false;
    }

    /**
     * 시간별 미세먼지 정보를 이용하여, 일자별 평균값과 낮 12시까지의 평균값을 저장한다.
     *
     * @return 성공여부
     */
    private boolean computeWeeklyDust()
    {
        // 입력된 시간별 미세먼지 데이터를 이용하여 일자별 미세먼지 예보를 저장한다.
        try {
            // The loop runs over hours, which relies on values being at least as long (aligned by
            // buildModifiedDust).
            int ary2 = result.hours.size();
            int dailyAvg = 0;
            int dailyCount = 0;

            // 일자별 차트 기록에 요일 및 날자정보 기입...
            Calendar calDay = Calendar.getInstance();
            // Labels start at today in Korean format such as "3/5(목)" and advance one day per 24
            // slot.
            SimpleDateFormat sdfDay = new SimpleDateFormat("M/d(E)", Locale.KOREA);
            String strDay = sdfDay.format(calDay.getTime());
            for (int i = 0; i < ary2; i++) {
                dailyAvg += result.values.get(i);
                dailyCount++;
                // Sums reset at both 12 and 24, so the noon value averages the slots up to 12. The
                // daily average covers only the slots after noon. Example: slots 15, 18, 21, 24
                // with 40, 50, 60, 70 give 55.
                if (result.hours.get(i) == 24) {     // 12시와 24시에 값을 기록하여 평균값을 만듬
                    result.dailyAverages.add(Math.round(dailyAvg / (float) dailyCount));    // 일자별 미세먼지 저장 단, float 계산이므로 /, float 형변환 필수!!!!!
                    result.dateLabels.add(strDay);

                    // Only the very first day can lack a noon value, for example when the series
                    // starts after 12. That day gets a placeholder of 10 so noonValues stays one
                    // per day.
                    if (result.noonValues.isEmpty()) {         // 12시 값이 아직 없으면 디폴트 값을 입력해줌
                        result.noonValues.add(10);
                    }
                    calDay.add(Calendar.DATE, 1);
                    strDay = sdfDay.format(calDay.getTime());
                    dailyAvg = 0;
                    dailyCount = 0;

                } else if (result.hours.get(i) == 12) {
                    result.noonValues.add(Math.round(dailyAvg / (float) dailyCount));
                    dailyAvg = 0;
                    dailyCount = 0;
                }
            }
            return true;
        } catch (Exception e) {
            android.util.Log.d("weatherdev", "DustForecastTask의 computeWeeklyDust 에러 >> " + e.getMessage());
        }

        return false;
    }

    /**
     * 에어코리아에서 파싱된 등급값만으로 3시간 간격 시간별 예보값을 만든다.
     *
     * @param weeklyDust 에어코리아 일자별 예보 등급
     * @return 성공여부
     */
    private boolean parseAirKoreaOnly(ArrayList<String> weeklyDust)
    {
        try {

            result = new DustResult();

            // 다음 3시간 단위 시각부터 기록한다.
            Calendar cal = Calendar.getInstance();
            int currentHOUR = cal.get(Calendar.HOUR_OF_DAY);
            // Moves to the next multiple of 3 strictly after now. Example: 14h adds 1 to reach 15;
            // 15h adds 3 to reach 18.
            cal.add(Calendar.HOUR_OF_DAY, 3 - currentHOUR%3);

            int weeklySize = weeklyDust.size();
            // An empty grade list throws here, and the method returns false.
            int tempStorage = gradeToValue(weeklyDust.get(0));
            int tempValue2 = 0;
            for (int i = 0; i < weeklySize; i++) {
                // Eight 3-hour steps always pass midnight, so each grade ends at its 24 slot. The
                // first day is shorter when it starts late; starting at 15 gives only 15, 18, 21,
                // 24.
                for (int j=0; j<8; j++) {
                    int tempCal = cal.get(Calendar.HOUR_OF_DAY);
                    cal.add(Calendar.HOUR_OF_DAY, 3);
                    if (tempCal == 0) {     // 0시는 24시로 기록하고 다음 날 등급으로 넘어감.
                        result.hours.add(24);

                        // The day's last slot blends toward the next grade by two thirds to one
                        // third. "좋음" then "보통" gives (40*2+80)/3 = 53. The last grade has no
                        // next day to blend with.
                        if (i < weeklySize - 1) {         // 다음 날 등급과 섞어서 전환
                            tempValue2 = gradeToValue(weeklyDust.get(i+1));
                            tempStorage = (tempStorage * 2 + tempValue2) / 3;
                        }
                        result.values.add(tempStorage);
                        // Carries the next day's grade value into the following iteration. On the
                        // last grade, tempValue2 still holds the previous assignment.
                        tempStorage = tempValue2;
                        break;
                    } else {
                        result.hours.add(tempCal);
                        result.values.add(tempStorage);
                    }
                }
            }

            // The return value is not checked; this method reports success once the series is
            // built.
            computeWeeklyDust();
            return true;
        } catch (Exception e2) {
            android.util.Log.d("weatherdev", "DustForecastTask의 parseAirKoreaOnly 메소드 에러 >> " + e2.getMessage());
        }

        return false;
    }



    /**
     * 시/도 이름을 에어코리아 미세먼지 예보의 지역 번호로 변환
     * @return 에어코리아 미세먼지 지역정보 번호 (서울 0 ~ 제주 16), 없는 이름이면 0
     */
    private int sidoIndex(String sidoKor) {
        // The map is rebuilt on every call. The indexes match the row order left in
        // ForecastCache.rows after trimming.
        int index;
        HashMap<String, Integer> sido = new HashMap<>();
        sido.put("서울특별시", 0);
        sido.put("인천광역시", 1);
        sido.put("경기도", 2);
        sido.put("강원도", 3);
        sido.put("대전광역시", 4);
        sido.put("세종특별자치시", 5);
        sido.put("충청북도", 6);
        sido.put("충청남도", 7);
        sido.put("광주광역시", 8);
        sido.put("전라북도", 9);
        sido.put("전라남도", 10);
        sido.put("부산광역시", 11);
        sido.put("대구광역시", 12);
        sido.put("울산광역시", 13);
        sido.put("경상북도", 14);
        sido.put("경상남도", 15);
        sido.put("제주특별자치도", 16);

        try {
            // An unknown or null name makes get return null, and unboxing it throws, so such names
            // map to index 0.
            index = sido.get(sidoKor);
        } catch (Exception e) {
            index = 0;
        }

        return index;
    }

    /**
     * Fixed representative PM2.5 value per grade for the grade-only series; any unrecognized text
     * counts as the highest level, 205.
     */
    private int gradeToValue(String dustGrade) {
        if ("좋음".equals(dustGrade)) {
            return 40;
        } else if ("보통".equals(dustGrade)) {
            return 80;
        } else if ("나쁨".equals(dustGrade)) {
            return 125;
        } else if ("낮음".equals(dustGrade)) {
            return 65;
        } else if ("높음".equals(dustGrade)) {
            return 102;
        } else {
            return 205;
        }
    }

    /**
     * 현재 위치 시/도의 에어코리아 미세먼지 예보 등급을 파싱한다.
     * 3시간 이내에 저장된 값이 있으면 저장된 값을 사용한다.
     * @return 에어코리아 예보 등급 목록, 파싱 실패시 null
     */
    private ArrayList<String> fetchAirKoreaForecast() {
        ArrayList<String> forecastDetail = new ArrayList<>();
        int choiceMap = this.sidoIndex(this.locationInfo.sidoName);
        long timeNow = Calendar.getInstance().getTimeInMillis();

        try {
            // One cache entry holds rows for all 17 regions, so a single fetch serves every
            // region.
            ForecastCache carrier = (ForecastCache) this.cacheStore.loadObject(contextRef.get(), "DustForecast_airkorea");

            // Reused when not forced, the row exists and the age is under 180 minutes; for
            // example, 179 minutes passes and 180 does not.
            if (!this.forceRefresh && carrier != null && carrier.rows.size() > choiceMap && ((timeNow - carrier.timestamp) / 60000) < 180) {
                return carrier.rows.get(choiceMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayList<String> airKoreaForecast;
        try {
            ForecastCache carrier = new ForecastCache();

            Document dailyDoc = Jsoup.connect("https://www.airkorea.or.kr/web/dustForecast?pMENU_NO=113").timeout(4000).get();
            Document weeklyDoc = Jsoup.connect("https://www.airkorea.or.kr/web/dustForecastWeek?pMENU_NO=193").timeout(4000).get();

            String dailyHeader = null;
            // The daily header text is later matched against the weekly table's first date.
            if (dailyDoc.select("dt").size() > 4) {
                dailyHeader = dailyDoc.select("dt").get(2).text();
            }

            ArrayList<Elements> dustGraph = new ArrayList<>();
            // The first three dl blocks hold today's, tomorrow's and an optional third day's
            // cells, one td per region column.
            Elements seoulDust = dailyDoc.select("dl");
            dustGraph.add(seoulDust.get(0).select("td"));
            dustGraph.add(seoulDust.get(1).select("td"));
            dustGraph.add(seoulDust.get(2).select("td"));

            // CARRIER 저장소 구성하기
            for (int i=0; i<19; i++) carrier.rows.add(new ArrayList<String>());

            // Up to 19 columns are read. Each row receives day one then day two, which requires
            // the second block to have at least as many cells as the first or the whole fetch
            // fails.
            int data1Max = dustGraph.get(0).size();
            if (data1Max > 19) data1Max = 19;

            for (int j=0; j<data1Max; j++) {
                carrier.rows.get(j).add(dustGraph.get(0).get(j).text());
                carrier.rows.get(j).add(dustGraph.get(1).get(j).text());
            }

            boolean hasThirdDay = false;
            // The third day counts only when its block has more than 18 cells.
            if (dustGraph.get(2).size() > 18) {     // 세번째 예보가 있는지 없는지 체크
                for (int j=0; j<data1Max; j++) {
                    carrier.rows.get(j).add(dustGraph.get(2).get(j).text());
                }
                hasThirdDay = true;
            }

            boolean skipFirstWeek = false;
            int baseIndex = 0;
            if (hasThirdDay) {      // 주간예보 첫 날짜가 오늘 예보에 이미 있으면 주간예보 첫 날을 건너뜀
                Elements conExmDate = weeklyDoc.select("tbody");
                // The date is the weekly header text before "(" with spaces removed. If the daily
                // header already contains it, the first weekly block repeats the third day, and
                // baseIndex 20 skips it.
                String scrap = conExmDate.get(0).select("th").get(0).text().split("\\(")[0].replace(" ", "");
                if (dailyHeader != null && dailyHeader.contains(scrap)) {
                    skipFirstWeek = true;
                    baseIndex = 20;
                }
            }

            ArrayList<Elements> weekGraph = new ArrayList<>();
            Elements weekly = weeklyDoc.select("td");
            weekGraph.add(weekly);

            // Weekly blocks are 20 cells apart. Rows get the block at baseIndex, and also the
            // block at 20 when nothing was skipped.
            for (int j=0; j<19; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(baseIndex+j).text());
            }
            if (!skipFirstWeek) {
                for (int j=0; j<19; j++) {
                    carrier.rows.get(j).add(weekGraph.get(0).get(20+j).text());
                }
            }

            // 17개 시/도 행만 남기고, 권역별 주간 등급을 각 행에 붙인다.
            carrier.rows.remove(4);
            // Index 4 is removed before index 2 so the second removal is not shifted, leaving 17
            // rows in sidoIndex order.
            carrier.rows.remove(2);
            // Cells 40–45 and then 47–52 are shared grades for row groups 0–2, 3, 4–7, 8–10, 11–15
            // and 16. These groups match the sidoIndex order: 서울–경기, 강원, 대전–충남, 광주–전남, 부산–경남, 제주.
            for (int j=0; j<3; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(40).text());
            }
            carrier.rows.get(3).add(weekGraph.get(0).get(41).text());
            for (int j=4; j<8; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(42).text());
            }
            for (int j=8; j<11; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(43).text());
            }
            for (int j=11; j<16; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(44).text());
            }
            carrier.rows.get(16).add(weekGraph.get(0).get(45).text());

            for (int j=0; j<3; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(47).text());
            }
            carrier.rows.get(3).add(weekGraph.get(0).get(48).text());
            for (int j=4; j<8; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(49).text());
            }
            for (int j=8; j<11; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(50).text());
            }
            for (int j=11; j<16; j++) {
                carrier.rows.get(j).add(weekGraph.get(0).get(51).text());
            }
            carrier.rows.get(16).add(weekGraph.get(0).get(52).text());

            forecastDetail.clear();
            // Only this region's row is returned, but the whole table is saved with the fetch time
            // for the 180-minute reuse check.
            airKoreaForecast = carrier.rows.get(choiceMap);
            carrier.timestamp = timeNow;
            this.cacheStore.saveObject(contextRef.get(), carrier,"DustForecast_airkorea");
            return airKoreaForecast;
        } catch (Exception e) {
            android.util.Log.d("weatherdev", "에어코리아 미세먼지 예보 파싱 에러 0 >> " + e.getMessage());
            // Any failure, including a missing cell index, yields null. In loadDust a null
            // disables the grade clamping and the grade-only fallback.
            airKoreaForecast = null;
        }

        return airKoreaForecast;
    }

    /**
     * AQICN 좌표 데이터와 에어코리아 예보 등급으로 미세먼지 예보를 만들고 시/도별로 저장한다.
     * @return 에러가 발생할 경우 false 즉 미세먼지 예보를 보여주지 않는다.
     */
    private boolean loadDust(String currSido) {
        Document document = null;
        try {   // 좌표 기반 AQICN 데이터 요청
            // On failure, document stays null and parseAirVisualDust retries with the city feed.
            document = Jsoup.connect("https://api.waqi.info/feed/geo:"+this.locationInfo.latitude+";"+this.locationInfo.longitude+"/?token=YOUR_WAQI_TOKEN")
                    .timeout(5000).ignoreContentType(true).get();
        } catch (Exception e) {
            android.util.Log.d("weatherdev", "aqi 파싱에러 >>" + e.getMessage());    // document는 null 이 됨..
        }

        // 에어코리아 예보 등급
        gradeList = this.fetchAirKoreaForecast();


        boolean isOK = this.parseAirVisualDust(gradeList, document);
        // The grade-only series is tried only when grades were fetched.
        if (!isOK && gradeList != null) {
            isOK = this.parseAirKoreaOnly(gradeList);
        }

        if (isOK) {
            // 시/도별 결과를 저장함 (10개를 넘으면 새로 시작)
            try {
                result.timestamp = Calendar.getInstance().getTimeInMillis();
                // The size check happens before put, so the map can hold 11 regions. When an
                // 11-region map gets another save, it restarts with only the current region.
                if (resultsBySido == null || resultsBySido.keySet().size() > 10) resultsBySido = new HashMap<>();
                resultsBySido.put(currSido, result);
                // The whole map is saved, not only the new entry.
                this.cacheStore.saveObject(contextRef.get(), resultsBySido,"dustAqicnObjSido");
            } catch (Exception e2) {
                android.util.Log.d("weatherdev", "aqi_cn 저장 에러 >> " + e2.getMessage());
            }
        } else {
            android.util.Log.d("weatherdev", "isOK 저장 에러 >> " + isOK);
        }

        return isOK;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // Results are keyed by regionName, while the grade row and city feed use sidoName.
        String currSido = this.locationInfo.regionName;
        // The load may return null; the condition below handles that before calling get.
        resultsBySido = (HashMap<String, DustResult>) this.cacheStore.loadObject(contextRef.get(), "dustAqicnObjSido");
        // 3시간 이내에 저장된 값이 있으면 재사용
        if (forceRefresh || resultsBySido == null || !resultsBySido.containsKey(currSido) ||
                (Calendar.getInstance().getTimeInMillis() - resultsBySido.get(currSido).timestamp) / 60000 >= 180) {
            android.util.Log.d("weatherdev", "미세먼지_예보값을 새로파싱합니다");
            return loadDust(currSido);
        } else {
            // Reuses the cached object as is; the timestamp is not refreshed.
            result = resultsBySido.get(currSido);
            android.util.Log.d("weatherdev", "미세먼지_예보값을 저장한 데이터로 이용합니다");
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean resultGo) {
        super.onPostExecute(resultGo);
        // On false the listener is not called at all.
        if (resultGo) {
            listener.onDataReceived(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            if (userAgent == null) {
                // onPreExecute runs on the UI thread, which WebView construction requires.
                WebView wv = new WebView(contextRef.get());
                userAgent = wv.getSettings().getUserAgentString();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (Linux; Android 9; SM-N971N Build/PPR1.180610.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/77.0.3865.116 Mobile Safari/537.36";
        }

    }


    /**
     * Set by loadDust and passed to the parse methods.
     */
    ArrayList<String> gradeList;

    private String cityCode(String city)
    {
        String code;
        // Switching on a null string throws; in parseAirVisualDust that lands in the inner catch.
        switch (city) {
            case "부산광역시":
                code = "busan";
                break;
            case "대구광역시":
                code = "daegu";
                break;
            case "대전광역시":
                code = "daejeon";
                break;
            case "광주광역시":
            case "전라남도":
                code = "gwangju";
                break;
            case "울산광역시":
                code = "ulsan";
                break;
            case "세종특별자치시":
            case "충청남도":
                code = "cheonan";
                break;
            case "제주특별자치도":
                code = "jeju";
                break;
            case "강원도":
                code = "wonju";
                break;
            case "인천광역시":
                code = "incheon";
                break;
            case "경기도":
                code = "suwon";
                break;
            case "충청북도":
                code = "cheongju";
                break;
            case "전라북도":
                code = "jeonju";
                break;
            case "경상북도":
                code = "sangju";
                break;
            case "경상남도":
                code = "jinju";
                break;
            default:
                code = "seoul";
                break;
        }
        return code;
    }
    /**
     * Persisted AirKorea table: after trimming, one list of grade strings per region in sidoIndex
     * order, plus the fetch time in milliseconds.
     */
    private static class ForecastCache implements Serializable {
        long timestamp;
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
    }


}
