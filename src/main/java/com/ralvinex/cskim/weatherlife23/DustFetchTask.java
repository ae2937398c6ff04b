/*
 * Fetches air-pollution readings for one LocationInfo off the UI thread and hands them to a
 * listener. doInBackground first looks up a record cached under the station name in an object file
 * and reuses it when it belongs to the current hour, or to the previous hour within the first four
 * minutes. Otherwise getDustData tries the coordinate page, then the station-code page, then the
 * open-API lookup by station name. Each successful fetch rebuilds the shared result list, writes
 * it back to the cache and may store the discovered station name and code in saved location lists.
 * onProgressUpdate then sends result to the ForecastCallback or the SearchResultListener, chosen
 * by isAltCallback.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.database.Cursor;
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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.weather.CodeDatabaseHelper;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import app.weather.SearchResultListener;

/**
 * Listeners get data only through onProgressUpdate; onPostExecute adds nothing to the base
 * behaviour.
 */
public class DustFetchTask extends AsyncTask<Void, Void,Boolean> {

    /**
     * Shared output of the last fetch attempt: indexes 0 to 5 hold the six readings in DustRecord
     * order and index 6 holds the measurement time; each getDustBy method starts from a fresh
     * list.
     */
    ArrayList<String> result = new ArrayList<>();
    /**
     * Station name mapped to its last record, loaded from the object file; once loaded in
     * doInBackground, saveDongObj reuses it instead of reading the file again.
     */
    private HashMap<String, DustRecord> dustCache;
    /**
     * Held weakly so the task does not keep the context alive; get() returns null once it has been
     * collected.
     */
    private WeakReference<Context> contextRef;
    private ForecastCallback listener;
    private SearchResultListener altListener;
    private Boolean isDongMode;
    private Boolean isAltCallback;
    private Boolean isNewRequest;

    /**
     * Static, so it is shared by every task: dong names whose station lookup or fetch threw,
     * created lazily, kept sorted and without duplicates by TreeSet.
     */
    private static Set<String> failedStations;

    private LocationInfo location;

    /**
     * Without a latitude, isAltCallback is forced false, so results go to listener and getDustData
     * may fall back to getDustByName.
     */
    DustFetchTask(Context context, ForecastCallback listener, Boolean isDongMode, Boolean isNewRequest, LocationInfo location) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.isDongMode = isDongMode;
        this.isNewRequest = isNewRequest;
        this.location = location;
        // 좌표가 있을 때만 Alt 콜백 여부를 isNewRequest로 정함
        if(location.latitude != null)
            this.isAltCallback = isNewRequest;
        else
            this.isAltCallback = false;
    }
    /** 새로고침 Alt(Search 전용) 콜백 -- 생성자 파라미터에 SearchResultListener 타입이 있어야 함 */
    DustFetchTask(Context context, SearchResultListener listener, Boolean isAltCallback, LocationInfo location) {
        // Search variant: never dong mode and always a new request, so updateLocation either
        // updates the theme list or, when isAltCallback is true, persists nothing.
        this.contextRef = new WeakReference<>(context);
        this.altListener = listener;
        this.isDongMode = false;
        this.isAltCallback = isAltCallback;
        this.isNewRequest = true;
        this.location = location;
    }

    /** 코드 lookup 함수 */
    private String lookupDustCode(String sido, String stationName){
        // Scans every row of the dustCode table and returns column 3 of the first row whose column
        // 2 contains stationName and column 1 contains sido; because this is containment, a short
        // name can match a longer station's row; null when nothing matches.
        CodeDatabaseHelper codeDb = CodeDatabaseHelper.getInstance(contextRef.get());
        Cursor cursor=null;
        String dustCode = null;
        // A failing query is swallowed, leaving cursor null, so the method returns null.
        try { cursor = codeDb.queryTable("dustCode"); } catch (Exception e){}
        if(cursor!=null){ // cursor가 null일 경우 실행되지 않도록
            while (cursor.moveToNext()) {
                if (cursor.getString(2).contains(stationName) && cursor.getString(1).contains(sido)) {
                    dustCode = cursor.getString(3);
                    break;
                }
            }
            cursor.close();
        }
        return dustCode;
    }

    /** 세션쿠키 얻기 함수 */
    private Map<String, String> connectCookie(String url, String ref){
        // POSTs to url with the given Referer only to collect the session cookies the page request
        // then sends; any failure returns null.
        Map<String, String> cookie=null;
        try {
            Connection.Response res = Jsoup.connect(url)
                    .header("Referer", ref)
                    .method(Connection.Method.POST).execute();
            cookie = res.cookies();
        }catch (Exception e){ e.printStackTrace(); }
        return cookie;
    }

    /** 대기환경_최종 호출 함수 -- 좌표, 측정소 코드, 측정소명 순으로 시도 */
    private void getDustData(String stationName) {
        // Short-circuits: the code lookup runs only if the coordinate fetch fails, and the name
        // lookup only if both fail.
        if (!getDustByCoords(location.latitude, location.longitude)){
            if(!getDustByCode(location.dustCode))
                if(!isAltCallback){
                    getDustByName(stationName);
                }
        }
    }

    /** 위도,경도로 대기환경 가져옴. */
    private boolean getDustByCoords(String y,String x){
        // Reset first so values from an earlier attempt cannot mix with this one.
        result = null;
        result = new ArrayList<>();
        // Cookies come from the main page first; the coordinate page is then requested with them
        // and the same referrer.
        Map<String,String> cookies=connectCookie("http://m.airkorea.or.kr:9000/main?",
                "http://m.airkorea.or.kr/main");
        String url ="http://m.airkorea.or.kr:9000/main?lat="+y+"&lng="+x;
        String ref ="http://m.airkorea.or.kr:9000/main?";
        try {
            Document doc = Jsoup.connect(url).referrer(ref).cookies(cookies).timeout(3000).get();

            // 측정소 동명 파싱
            try {
                // The station heading is cut at the first '(' and split on spaces; for text like
                // "A B측정소 (...)" the first word A becomes sido and the last word, cut before
                // "측정소", gives station B.
                String stationFullname = doc.getElementsByClass("tit").text();
                String[] stationArr = stationFullname.split("\\("); // 괄호가 사용되는 측정소요.
                String[] nameParts = stationArr[0].split(" ");
                String sido = nameParts[0];
                String station = nameParts[nameParts.length-1].split("측정소")[0];
                Log.d("WeatherLog", "DustFetchTask에서 검색한 더스트동입니다 >> "+station+"/"+sido);

                // Set before the save check below, so a parsed name lets this fetch be cached
                // under it.
                location.stationName = station;
                updateLocation(sido, station); // 저장된 위치 목록에 stationName을 넣어줌
            }catch (Exception e){
                Log.d("WeatherLog", "더스트동 파싱에러 >> "+e.getMessage());
            }

            // 대기환경 농도정보 가져옴
            Map<String, String> map = new HashMap();
            // Label cells and value cells are paired by index, so the map assumes both lists line
            // up.
            Elements names = doc.getElementsByClass("sta2");
            Elements values = doc.getElementsByClass("sta3");
            for (int i=0; i<names.size(); i++){ map.put(names.get(i).text(), values.get(i).text());}
            // Unit suffixes are cut off and values are added in DustRecord order; a missing label
            // throws NullPointerException, which the outer catch turns into false.
            result.add(map.get("미세먼지").split("㎍")[0]);
            result.add(map.get("초미세먼지").split("㎍")[0]);
            result.add(map.get("오존").split("ppm")[0]);
            result.add(map.get("이산화질소").split("ppm")[0]);
            result.add(map.get("일산화탄소").split("ppm")[0]);
            result.add(map.get("아황산가스").split("ppm")[0]);
            // 미세먼지 값이 4자를 넘으면 실패로 처리
            if(result.get(0).length()>4) return false;

            // 마지막 결과 측정시각
            String time ="";
            try{
                // Keeps the text before "시" and appends ":00", so a heading shaped "yyyy-MM-dd
                // HH시..." becomes "yyyy-MM-dd HH:00", the form saveDongObj splits.
                time = doc.getElementsByClass("tim").get(0).text().split("시")[0]+":00"; // 시간
                result.add(time);
            }catch (Exception e){
                // With no time on the page, the current hour in the same format is used instead.
                Date curDate = new Date();
                time = (new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.KOREA)).format(curDate);
                result.add(time);
                e.printStackTrace();
            }
            // 데이터 저장
            if(location.stationName != null)
                saveDongObj(time);

        }catch (Exception e){
            e.printStackTrace();
            Log.d("WeatherLog", "더스트_좌표로 미세먼지_파싱_에러! >> "+e.getMessage());
            return false;
        }
        return true;
    }


    /** 코드로 대기환경 가져옴 */
    private boolean getDustByCode(String dustCode){
        // With no known code: if no station is known yet, toStationName finds one and sets
        // location.dustCode as a side effect; otherwise updateLocation looks the code up for the
        // known station.
        if(dustCode == null){
            if(location.stationName == null) {
                toStationName();
                dustCode = location.dustCode;
            }else{
                dustCode = updateLocation(location.sidoName, location.stationName);
            }
        }
        result = null;
        result = new ArrayList<>();
        String currentURL = "http://m.airkorea.or.kr/location/stationInfo/"+dustCode; // 측정소코드로 조회
        String referrer = "http://m.airkorea.or.kr/location/1234?";
        // Cookies are taken from a location page so the station page request carries a session.
        Map<String,String> cookies=connectCookie("http://m.airkorea.or.kr/location/1234?",
                "http://m.airkorea.or.kr/main");

        try {
            Document doc = Jsoup.connect(currentURL).referrer(referrer).cookies(cookies).timeout(5000).get();
            ArrayList<Element> elements = doc.select("div[class=tx]");
            // The first two "tx" divs take their second space-separated token and the remaining
            // four their first; for text "a b", k=1 gives "b" and k=0 gives "a".
            int k=1;
            for(int i=0;i<6;i++){
                if(i>1) k=0; // 0or1
                result.add(elements.get(i).text().split(" ")[k].trim());
            }

            // 마지막 결과 측정시각
            String time ="";
            try{
                // Same hour parsing as the coordinate page, but read from the "dat" element.
                time = doc.getElementsByClass("dat").get(0).text().split("시")[0]+":00"; // 시간
                result.add(time);
            }catch (Exception e){
                Date curDate = new Date();
                time = (new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.KOREA)).format(curDate);
                result.add(time);
                e.printStackTrace();
            }

            // 데이터 저장
            saveDongObj(time);
            return true;
        }catch(Exception e){
            Log.d("WeatherLog", "더스트_코드로 미세먼지_파싱_에러! >> "+e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /** 동 이름으로 측정소 TM 좌표를 찾아 가장 가까운 측정소명을 반환 */
    private String toStationName(){
        try {
            // 측정소를 찾기 위해서 '동, 시군구, 시도' 문자열을 미리 추출해둘 것.

            String sido = location.sidoName;
            String gu = location.sigunguName;
            // Searches on the first two characters with digits removed; if fewer than two remain,
            // as with "A1동" giving "A", the whole name without digits ("A동") is used.
            String dong_1 = location.dongName.substring(0,2).replaceAll("\\d", "");
            if(dong_1.length() < 2) dong_1 = location.dongName.replaceAll("\\d", "");

            // 동명을 가져와 측정소 주소에 검색
            Document doc1 = Jsoup.connect("http://openapi.airkorea.or.kr/openapi/services/rest/MsrstnInfoInqireSvc/getTMStdrCrdnt?" +
                    "umdName="+dong_1+"&pageNo=1&numOfRows=100" +
                    "&ServiceKey=YOUR_SERVICE_KEY")
                    .timeout(3000).get();

            // 측정소를 검색하지 못하면 읍면동 별칭으로 다시 검색함
            boolean byLegalDong = false; // 별칭으로 검색한 경우 true
            // No station for the dong name, so the search is repeated with the first two
            // digit-free characters of the legal dong name, and matching below compares against
            // legalDongName.
            String totalCount = (doc1.select("totalCount")).get(0).text();
            if(("0").equals(totalCount)){
                dong_1 = location.legalDongName.replaceAll("\\d", "").substring(0,2); // 읍면동 이하 숫자 제외
                doc1 = Jsoup.connect("http://openapi.airkorea.or.kr/openapi/services/rest/MsrstnInfoInqireSvc/getTMStdrCrdnt?" +
                        "umdName="+dong_1+"&pageNo=1&numOfRows=100" +
                        "&ServiceKey=YOUR_SERVICE_KEY")
                        .get();
                byLegalDong = true;
            }
            // 측정소 '법정동 시구 시도' 추출
            Elements tmallS = doc1.select("sidoName");
            Elements tmallG = doc1.select("sggName");
            Elements tmallD = doc1.select("umdName");
            Elements tmx = doc1.select("tmX");
            Elements tmy = doc1.select("tmY");

            // Stays -1 when no row shares the sido and sigungu, so the method returns null.
            int ix=-1; //index 변수
            String umdName;
            String substringUmd;
            for(int i=0, isize=tmallS.size(); i<isize; i++){
                // 실제 동네주소와 측정소주소가 일치하는 것을 걸러냄
                String sido2 = tmallS.get(i).text();
                // Only rows in the same sido and sigungu as the location are considered.
                if(sido2!=null && sido2.equals(sido)){
                    String gu2 = tmallG.get(i).text();
                    if(gu2!=null && gu2.equals(gu)){
                        umdName = tmallD.get(i).text();
                        if(umdName!=null){
                            // An umdName shorter than two characters throws here; the catch below
                            // records the dong as failed.
                            substringUmd = umdName.substring(0,2);
                            // An exact dong or legal-dong match wins at once; otherwise the last
                            // row whose first two characters equal dong_1 is kept.
                            if((!byLegalDong && umdName.equals(location.dongName)) || (byLegalDong && umdName.equals(location.legalDongName))){ ix = i; break; }
                            if(substringUmd.equals(dong_1)) ix=i;
                        }
                    }
                }
            }
            if(ix != -1){
                // That row's TM coordinates are passed to the nearby-station search, which also
                // stores the station name and code on location.
                return openGetNearbyMsrstnList(tmx.get(ix).text(), tmy.get(ix).text());
            } else{
                return null;
            }
        }catch (Exception e){
            // Any failure records the dong name in the shared failedStations set and ends in a
            // null return.
            if(failedStations == null) failedStations = new TreeSet<>();
            if(location.dongName != null)
            failedStations.add(location.dongName);
            Log.d("WeatherLog", "미세먼지_좌표찾기_에러! >> "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /** 측정소명으로 대기환경 가져옴. */
    private boolean getDustByName(String stationName){
        try {
            // Still null if toStationName found nothing; the request is then made with "null" as
            // the station name.
            if(stationName == null) stationName = toStationName();
            result = null;
            result = new ArrayList<>();
            String from = "http://openapi.airkorea.or.kr/openapi/services/rest/ArpltnInforInqireSvc/getMsrstnAcctoRltmMesureDnsty?" +
                    "stationName="+stationName+"&dataTerm=daily&pageNo=1&numOfRows=1" +
                    "&ServiceKey=YOUR_SERVICE_KEY&ver=1.3";
            Document doc3 = Jsoup.connect(from).timeout(3000).get();

            // 시간정보
            String time = doc3.select("dataTime").get(0).text().trim();
            try {
                // Reads the hour from "yyyy-MM-dd HH:mm"; data from 12 at 15 o'clock gives 3 > 2
                // and fails, while across midnight (now 0, data 23) the difference is negative and
                // passes.
                int dataHour = Integer.parseInt(time.split(":")[0].split(" ")[1]);
                int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if(nowHour-dataHour>2) return false;
            }catch(Exception e){Log.d("WeatherLog", "getDustByName 메소드 에러 !! >> "+e.getMessage());}

            Elements so2 = doc3.select("so2Value");
            Elements co = doc3.select("coValue");
            Elements o3 = doc3.select("o3Value");
            Elements no2 = doc3.select("no2Value");
            Elements pm10 = doc3.select("pm10Value");
            Elements pm25 = doc3.select("pm25Value");
            // Only the first, newest row of each tag is used, added in DustRecord order.
            result.add(pm10.get(0).text());
            result.add(pm25.get(0).text());
            result.add(o3.get(0).text());
            result.add(no2.get(0).text());
            result.add(co.get(0).text());
            result.add(so2.get(0).text());
            result.add(time);
            saveDongObj(time);
            return true;
        }catch(Exception e){
            if(failedStations == null) failedStations = new TreeSet<>();
            if(location.dongName != null)
            failedStations.add(location.dongName);
            Log.d("WeatherLog", "더스트동으로 미세먼지_파싱_에러! >> "+e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /** TM 좌표로 가장 가까운 측정소 찾기 */
    private String openGetNearbyMsrstnList(String x, String y){
        try {
            Document target = Jsoup.connect(
                    "http://openapi.airkorea.or.kr/openapi/services/rest/MsrstnInfoInqireSvc/getNearbyMsrstnList?" +
                            "tmX="+x+"&tmY="+y+"&pageNo=1&numOfRows=10" +
                            "&ServiceKey=YOUR_SERVICE_KEY")
                    .timeout(5000).get();
            Elements targets = target.select("stationName");
            Elements target_kilo = target.select("tm");
            // Starts at 50, so only distances below 50 can be chosen; if none qualify or none
            // parse, ix stays 0 and the first station listed is returned.
            float min = 50;
            int ix=0;
            for(int i=0, isize=target_kilo.size(); i<isize; i++){
                try {
                    float kilo = Float.parseFloat(target_kilo.get(i).text());
                    if( min > kilo){
                        ix=i; min=kilo;
                    }
                }catch (Exception e){ e.printStackTrace(); }
            }
            String nearestStation = targets.get(ix).text();

            // Stored on location so getDustByCode can read location.dustCode right after
            // toStationName returns.
            location.stationName = nearestStation; // object파일로 저장하기 위해 측정소명 등록
            String code = updateLocation(location.sidoName, nearestStation);
            // A null code from updateLocation keeps whatever dustCode location already had.
            if(code != null) location.dustCode = code;
            return nearestStation;
        }catch (Exception e){
            if(failedStations == null) failedStations = new TreeSet<>();
            if(location.dongName != null)
            failedStations.add(location.dongName);
            e.printStackTrace();
            Log.d("WeatherLog", "미세먼지_동찾기_에러! >> "+e.getMessage());
        }
        return null;
    }

    /** 측정값을 측정소명별로 오브젝트 파일에 저장 */
    private void saveDongObj(String time){
        DustRecord dustRecord = new DustRecord();
        // The record holds the same list object as result, not a copy.
        dustRecord.measurements = result;
        dustRecord.timestamp = time; // dust는 언제 측정된 값인지 표시

        if(dustCache==null) dustCache =
                (HashMap<String, DustRecord>)ObjectFileStore.getInstance().loadObject(contextRef.get(), "dustObjectDongS.obj");

        // "yyyy-MM-dd HH:00" becomes dayOfMonth "dd" and hour "HH"; "…-05 24:00" gives day "05"
        // and hour "00", since the "HH" format used in doInBackground never produces 24.
        String[] timeArr = time.split(":")[0].split(" ");
        dustRecord.dayOfMonth = timeArr[0].split("-")[2].trim();
        dustRecord.hour = timeArr[1].trim(); // 01시~24시
        if("24".equals(dustRecord.hour)) dustRecord.hour="00";

        // A map with more than ten entries is discarded whole, so the file holds at most eleven
        // stations.
        if(dustCache == null || dustCache.size()>10){ // 10개를 넘으면 새로 만듦
            dustCache = new HashMap<>();
        }
        dustCache.put(location.stationName, dustRecord);

        ObjectFileStore.getInstance().saveObject(contextRef.get(), dustCache, "dustObjectDongS.obj");

    }

    /** 저장된 위치 목록에서 해당 동의 측정소명과 측정소 코드를 갱신 */
    private String updateLocation(String sido, String stationName){
        // Returns a dust code only when a saved list entry for the dong was found; the autoSearch
        // and alt branches return null.
        LocationInfo info;
        ObjectFileStore objectFileStore = ObjectFileStore.getInstance();
        if(isDongMode) {
            // In auto-search mode the current location itself is saved under "dongData" instead of
            // updating the saved list.
            if(!MainActivity.autoSearch) {
                ArrayList<LocationInfo> fileMessages = (ArrayList<LocationInfo>) objectFileStore.loadList(contextRef.get(), "dongFileName.obj");
                info = null;
                // The first entry with the same dongName is updated; the list is written back even
                // when nothing matched.
                for (int i = 0; i < fileMessages.size(); i++) {
                    if (fileMessages.get(i).dongName.equals(location.dongName)) {
                        info = fileMessages.get(i);
                        info.stationName = stationName;
                        info.dustCode = lookupDustCode(sido, stationName);
                        fileMessages.set(i, info);
                        break;
                    }
                }
                objectFileStore.saveList(contextRef.get(), fileMessages, "dongFileName.obj");
            } else {
                this.location.dustCode = lookupDustCode(sido, stationName);
                ObjectFileStore.getInstance().saveObject(contextRef.get(), location, "dongData");
                info = null;
            }
        } else if(!isAltCallback){ // 테마 모드이고 Alt 콜백이 아닐 때
            ArrayList<LocationInfo> fileMessages = (ArrayList<LocationInfo>) objectFileStore.loadList(contextRef.get(), "themeFileName.obj");
            info = null;
            for(int i=0; i<fileMessages.size(); i++){
                if(fileMessages.get(i).dongName.equals(location.dongName)){
                    info = fileMessages.get(i);
                    info.stationName = stationName;
                    // Theme entries keep an existing code and look one up only when it is missing.
                    if(info.dustCode == null) info.dustCode = lookupDustCode(sido, stationName);
                    fileMessages.set(i, info);
                    break;
                }
            }
            objectFileStore.saveList(contextRef.get(), fileMessages, "themeFileName.obj");
        } else {
            // Alt callbacks persist nothing.
            info = null;
        }
        return info != null? info.dustCode : null;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Day and hour now and one hour earlier are formatted the same way saveDongObj stores
            // them, so the strings compare directly.
            Calendar calendar = Calendar.getInstance();
            int minute = calendar.get(Calendar.MINUTE); // 현재 분

            Date curDate = new Date();
            SimpleDateFormat day = new SimpleDateFormat("dd", Locale.KOREA);
            SimpleDateFormat hour = new SimpleDateFormat("HH", Locale.KOREA);
            String realDay = day.format(curDate);
            String realHour = hour.format(curDate);
            calendar.setTime(curDate);
            calendar.add(Calendar.HOUR_OF_DAY, -1); // (1시간)
            String realHourBeforeOneHour = hour.format(calendar.getTime()); // 한시간전
            String dayBeforeOneHour = day.format(calendar.getTime()); // 한시간전

            // With no known station, no cache lookup is possible, so the full fetch chain runs.
            String stationName = location!= null? location.stationName : null;

            if(stationName == null){
                Log.d("WeatherLog", "앱_처음-다운 받음");
                getDustData(null);
            }else {
                dustCache = (HashMap<String, DustRecord>) ObjectFileStore.getInstance().loadObject(contextRef.get(), "dustObjectDongS.obj");
                if (dustCache != null && dustCache.containsKey(stationName)) {
                    DustRecord info = dustCache.get(stationName);
                    if (info != null) {
                        // Reused when stored for this hour, or for the previous hour within the
                        // first four minutes: at 14:02 a 13 o'clock record is kept, at 14:05 it is
                        // fetched again.
                        if ((realDay.equals(info.dayOfMonth) && realHour.equals(info.hour))
                                || (dayBeforeOneHour.equals(info.dayOfMonth) && realHourBeforeOneHour.equals(info.hour) && minute < 4)) { // 평범한 1시간 유효
                            result = info.measurements;
                        } else if (!dayBeforeOneHour.equals(realDay) && dayBeforeOneHour.equals(info.dayOfMonth) && realHour.equals(info.hour) && minute < 4){ // 날짜 넘어섬
                            result = info.measurements;
                        } else {
                            getDustData(stationName);
                        }
                    } else {
                        getDustData(stationName);
                    }
                } else {
                    getDustData(stationName);
                }
            }
        }catch (Exception e){
            Log.d("WeatherLog", "DustFetchTask의 파싱 에러 !!");
            e.printStackTrace();
            // Only an exception skips publishProgress; failed fetches that return false still
            // publish result below.
            return false;
        }
        publishProgress();
        return true;
    }
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Alt listeners receive the whole LocationInfo, the regular listener only the station
        // name.
        if(isAltCallback && altListener != null){
            altListener.onDustValuesLoaded(location, result);
        } else if(listener != null) {
            listener.onDustValuesLoaded(location.stationName, result);
        }
    }
    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
    }

    /**
     * Serializable so ObjectFileStore can write the whole HashMap to the object file.
     */
    static class DustRecord implements Serializable{
        String timestamp; // 측정시각 (yyyy-MM-dd HH:00)
        String dayOfMonth; // 측정된 일자
        String hour; // 측정된 시
        ArrayList<String> measurements = new ArrayList<>(); // 위험도가 아닌 실제 값만 저장됨.(미세먼지,초미세먼지,오존,이산화질소,일산화탄소,아황산가스)
    }
}
