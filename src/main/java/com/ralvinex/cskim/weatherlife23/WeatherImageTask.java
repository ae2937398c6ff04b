/*
 * Obtains a list of image URLs and labels for the requested type and leaves it in the static
 * latestImages. The list comes either from an in-memory cache or from scraping the weather pages
 * and an earthquake JSON service. doInBackground reuses the cached set only when no refresh is
 * forced, the type is cached and the single timestamp in the prefTime preferences is at most 10
 * minutes old. fetchImages dispatches by type. Satellite images go through fetchSatelliteImages,
 * then fetchNewskyImages, then fetchBasicImages, each tried only when the one before fails.
 * onPostExecute then notifies the listener.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fetches the image list for one of five types (0 radar, 1 satellite, 2 dust, 3 typhoon, 4
 * earthquake) and publishes it through the static latestImages and loadSucceeded fields, which the listener
 * reads in onDataReady.
 */
public class WeatherImageTask extends AsyncTask<Integer, Void, Boolean> {

    private WeakReference<Context> contextRef;
    private WeatherCallback listener;
    /**
     * When true, doInBackground fetches even if a cached set is still fresh.
     */
    private boolean forceRefresh;

    private final String serviceKey = "YOUR_DATA_GO_KR_SERVICE_KEY";


    WeatherImageTask(WeatherCallback listener, Context context, Boolean refresh) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.forceRefresh = refresh;
    }

    /**
     * Mirrors the task result. It stays null until a run finishes doInBackground.
     */
    public static Boolean loadSucceeded;
    public static ImageSet latestImages;
    /**
     * Holds at most one entry, because fetchImages replaces the map before every fetch. The only
     * cached type is therefore the one fetched last, and only if that fetch succeeded.
     */
    private static HashMap<Integer, ImageSet> imageCache;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Integer... types) { //type:0(레이더),1(위성),2(황사),3(태풍),4(지진파)

        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = contextRef.get().getSharedPreferences("prefTime", 0);

        // One timestamp serves all five types. Example: radar fetched at minute 0 is reused at
        // minute 5 and refetched at minute 11. A dust request at minute 5 also fetches, because
        // the map holds only radar, and it restarts the clock.
        long lastTime = prefs.getLong("timeStampPic", 0);
        long baseTime = 10 * 60 * 1000L; //10분

        if (forceRefresh || imageCache == null || !imageCache.containsKey(types[0])
                || (currentTime - lastTime) > baseTime ) {

            // The timestamp is written before the fetch, so a failed fetch still counts as recent.
            // Because the type is then not cached, the next call fetches again anyway.
            prefs.edit().putLong("timeStampPic", currentTime).apply();
            loadSucceeded = fetchImages(types[0]);

        } else { //기존 값 반환
            // Because latestImages is static, the cached set reaches the listener just as a fresh
            // one would.
            latestImages = imageCache.get(types[0]);
            loadSucceeded = true;
        }

        return loadSucceeded;
    }

    private Boolean fetchImages(int type) {

        // Both are reset up front. Every case that returns false leaves latestImages empty or
        // partly filled and leaves imageCache empty.
        latestImages = new ImageSet();
        imageCache = new HashMap<>();

        switch (type) {
            case 0: //radar
                try {
                    // fetchRadarImages swaps in its own ImageSet. The set cached below is whatever
                    // latestImages points to afterwards; a failed fetch returns false uncached.
                    if (!fetchRadarImages()) return false;
                } catch (Exception e) {
                    Log.d("weatherlog", "레이더 영상 주소 가져오기 에러!");
                    return false;
                }

                break;

            case 1: //위성
                // Returning the fallback result directly skips imageCache.put. Sets from
                // fetchNewskyImages or fetchBasicImages are therefore never cached, and the next
                // request fetches again.
                if (!fetchSatelliteImages()) {
                    return fetchNewskyImages();
                }

                break;

            case 2: //황사
                String desUrl1 = "https://www.weather.go.kr/weather/asiandust/image01.jsp";
                try {
                    Element element = Jsoup.connect(desUrl1).get();
                    ArrayList<Element> scripts = element.select("script");
                    // Script 9 is tried first. When it lacks imageUrlList, every script is
                    // scanned. When none has it, script 9's text is parsed anyway, and any
                    // resulting exception returns false.
                    String target = scripts.get(9).toString();
                    if (!target.contains("imageUrlList")){
                        for (Element s: scripts) {
                            if (s.toString().contains("imageUrlList")){
                                target = s.toString();
                                break;
                            }
                        }
                    }
                    // Cuts out the text between the first [ and the first ]; and wraps it in
                    // brackets for JSONArray. Unlike radar and satellite, every entry is kept, not
                    // only the last 15.
                    String targetJson = "[" + target.split("\\[")[1].split("];")[0] + "]";
                    JSONArray jsonArray = new JSONArray(targetJson);

                    String title = "";
                    for (int i = 0, sizeTotal = jsonArray.length(); i < sizeTotal; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        latestImages.imageUrls.add("https://www.weather.go.kr" + obj.getString("url"));
                        latestImages.dayLabels.add(obj.getString("name"));
                    }
                    // An empty array makes get(-1) throw, so an empty list returns false.
                    title = latestImages.dayLabels.get(latestImages.dayLabels.size() - 1);
                    latestImages.publishDate = title;

                } catch (Exception e) {
                    Log.d("weatherlog", "황사 영상 주소 가져오기 에러!");
                    e.printStackTrace();
                    return false;
                }

                break;

            case 3: //태풍
                String title = null;
                try {
                    String desUrl3 = "https://www.weather.go.kr/weather/typoon/image01.jsp";
                    Document document = Jsoup.connect(desUrl3).get();
                    Elements elements = document.select("div.ML0 img");
                    for (Element element : elements) {
                        latestImages.imageUrls.add("https://www.weather.go.kr" + element.attr("src"));
                        // The alt text supplies the label, which is its seventh space-separated
                        // word. The last image's alt also supplies the title. An alt with fewer
                        // than seven words throws, and the case returns false.
                        title = element.attr("alt");
                        String[] titles = title.split(" ");
                        latestImages.dayLabels.add(titles[6]);
                    }
                    // With no matching images, title and publishDate stay null, and an empty set
                    // is still cached with true. Otherwise the text between the first and second
                    // colon is used: "a: b :c" gives "b".
                    if (title != null) {
                        String[] titles = title.split(":");
                        if (titles.length > 1) {
                            latestImages.publishDate = titles[1].trim();
                        } else {
                            latestImages.publishDate = title;
                        }
                    }
                } catch (Exception e) {
                    Log.d("weatherlog", "태풍 영상 주소 가져오기 에러!");
                    e.printStackTrace();
                    return false;
                }

                break;

            case 4: //지진파

                String detail = "";
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();

                    String currentDate = sdf.format(calendar.getTime());
                    // The query spans from three days back to today, both formatted as yyyyMMdd in
                    // the default locale.
                    calendar.add(Calendar.DAY_OF_MONTH, -3);
                    String beforeDate = sdf.format(calendar.getTime()); //3일 전
                    String desUrl4 =  String.format(Locale.getDefault(),
                            "http://apis.data.go.kr/1360000/EqkInfoService/getEqkMsg?" +
                                    "serviceKey=%s&dataType=JSON&fromTmFc=%s&toTmFc=%s",
                            serviceKey, beforeDate, currentDate);

                    Document document = Jsoup.connect(desUrl4).ignoreContentType(true).get();
                    // The path response.body.items.item must exist and be an array. A reply
                    // without it throws, and the case returns false.
                    JSONObject jsonObject = new JSONObject(document.text());
                    JSONArray items = jsonObject.getJSONObject("response").getJSONObject("body")
                            .getJSONObject("items").getJSONArray("item");

                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy년 M월 d일 HH:mm", Locale.getDefault());
                    for (int i=0; i<items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // tmEqk is read as yyyyMMddHHmmss and rewritten in the display pattern.
                        // One unparsable time aborts the whole list.
                        String time = sdf2.format(sdf1.parse(item.getString("tmEqk")));
                        latestImages.itemLabels.add(time);
                        // The itemLabels, itemDetails and imageUrls lists stay index-aligned, one entry per
                        // item. dayLabels stays empty for this type.
                        detail = "발생시간 : " + time + "\n" +
                                "규모 : " + item.getString("mt") + "\n" +
                                "발생위치 : 위도 " + item.getString("lat") + " / 경도 " + item.getString("lon") + "\n" +
                                "발생깊이 : " + item.getString("dep") + "km\n" +
                                "참고사항 : " + item.getString("rem");
                        latestImages.itemDetails.add(detail);
                        latestImages.imageUrls.add(item.getString("img"));
                    }
                } catch (Exception e) {
                    Log.d("weatherlog", "지진 영상 주소 가져오기 에러!");
                    e.printStackTrace();
                    return false;
                }

                break;
        }

        // Reached only by cases that did not return early. An unknown type falls through the
        // switch and caches an empty set.
        imageCache.put(type, latestImages);
        return true;
    }

    /**
     * Replaces latestImages with a new set, discarding the one fetchImages created. Only the first
     * script whose data mentions imageUrlList is read.
     */
    private boolean fetchRadarImages(){

        latestImages = new ImageSet(); //초기화
        try {
            Document document = Jsoup.connect("https://www.weather.go.kr/weather/images/rader_integrate.jsp").get();
            Elements scripts = document.getElementsByTag("script");
            for (Element s: scripts) {
                if (s.data().contains("imageUrlList")) {
                    // Unlike the satellite and dust parsers, which stop at ];, this one stops at
                    // the first ] after the first [.
                    String targetJson = "[" + s.toString().split("\\[")[1].split("]")[0] + "]";
                    JSONArray jsonArray = new JSONArray(targetJson);
                    String title = "";
                    int sizeTotal = jsonArray.length();
                    // Keeps only the newest 15 entries. With 20 entries, startIndex is 5 and
                    // indices 5 to 19 are added; with 10, all are kept.
                    int startIndex = sizeTotal > 15? sizeTotal - 15 : 0;
                    for (int i=startIndex; i < sizeTotal; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        latestImages.imageUrls.add("https://www.weather.go.kr" + obj.getString("url"));
                        latestImages.dayLabels.add(obj.getString("name"));
                    }
                    // If no script contains imageUrlList, the loop finds nothing and the method
                    // returns false with an empty set and a null title.
                    title = latestImages.dayLabels.get(latestImages.dayLabels.size() - 1);
                    latestImages.publishDate = title;
                    break;
                }
            }
        } catch (Exception e){
            Log.d("weatherlog", "레이더 영상 주소 가져오기 에러!");
            e.printStackTrace();
            return false;
        }

        return !latestImages.imageUrls.isEmpty();
    }


    /**
     * Appends to the set fetchImages created rather than replacing it, so fetchNewskyImages later
     * adds to the same set.
     */
    private boolean fetchSatelliteImages() {

        try {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            // Clock time as a fractional hour, so 14:45 gives 14.75.
            float mixedTime = hour + min / 60f;

            // Uses the rgb-true page from three hours after sunriseHour through sunsetHour, and
            // rgb-daynight otherwise. With sunriseHour 6 and sunsetHour 19, 09:00 gets rgb-true
            // and 08:59 does not.
            String address = mixedTime >= DataProvider.sunriseHour + 3 && mixedTime <= DataProvider.sunsetHour?
                    "https://www.weather.go.kr/weather/images/satellite_gk2a.jsp?data=rgb-true":
                    "https://www.weather.go.kr/weather/images/satellite_gk2a.jsp?data=rgb-daynight";

            Document document = Jsoup.connect(address).get();
            Elements scripts = document.select("script");
            for (Element s: scripts) {
                if (s.data().contains("imageUrlList")) {
                    String targetJson = "[" + s.toString().split("\\[")[1].split("];")[0] + "]";
                    JSONArray jsonArray = new JSONArray(targetJson);

                    String title = "";
                    int sizeTotal = jsonArray.length();
                    // Uses the same 15-entry cap as fetchRadarImages.
                    int startIndex = sizeTotal > 15? sizeTotal - 15 : 0;
                    for (int i=startIndex; i < sizeTotal; i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        latestImages.imageUrls.add("https://www.weather.go.kr" + obj.getString("url"));
                        latestImages.dayLabels.add(obj.getString("name"));
                    }
                    title = latestImages.dayLabels.get(latestImages.dayLabels.size() - 1);
                    latestImages.publishDate = title;
                    break;
                }
            }
            // A page without imageUrlList counts as a failure, so the fallbacks are tried.
            return !latestImages.imageUrls.isEmpty();

        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds up to 15 URLs from the day's satellite file list, topped up from the previous day.
     * The time labels are then derived from the clock rather than read from the list.
     */
    private boolean fetchNewskyImages(){

        try {
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            String todayUrl = "https://newsky2.kma.go.kr/FileService/SatlitVideoInfoService/InsightSatelite?" +
                    "sat=C&data=ir1&area=k&time=" + simpleDateFormat.format(calendar.getTime()) +
                    "&ServiceKey=" + "YOUR_NEWSKY_SERVICE_KEY";
            Document d = Jsoup.connect(todayUrl).get();
            // Selects elements by the tag name satImgC-file, and each element's text is a URL.
            Elements fileUrlElements = d.select("satImgC-file");
            int size = fileUrlElements.size();
            if (size < 15) { //전날 영상으로 채움
                calendar.add(Calendar.DATE, -1);
                String yesterdayUrl = "https://newsky2.kma.go.kr/FileService/SatlitVideoInfoService/InsightSatelite?" +
                        "sat=C&data=ir1&area=k&time=" + simpleDateFormat.format(calendar.getTime()) +
                        "&ServiceKey=" + "YOUR_NEWSKY_SERVICE_KEY";
                d = Jsoup.connect(yesterdayUrl).get();
                Elements elements2 = d.select("satImgC-file");
                int size2 = elements2.size();
                // Takes the last (15 - size) entries of the previous day, e.g. size 4 and size2 96
                // give indices 85 to 95. If size2 is smaller than 15 - size, the index goes
                // negative, get throws and the catch falls back to fetchBasicImages. Today's
                // entries follow them, newest last.
                for (int i = size2 - 15 + size; i < size2; i++)
                    latestImages.imageUrls.add(elements2.get(i).text());
                for (Element element : fileUrlElements) latestImages.imageUrls.add(element.text());

            } else {
                // With size 20, indices 5 to 19 are taken.
                for (int i=size-15; i<size; i++) { //오늘
                    latestImages.imageUrls.add(fileUrlElements.get(i).text());
                }

            }

            // The two characters before .thn in the newest URL are read as its minute. If they do
            // not parse, min stays 0.
            String lastUrl = latestImages.imageUrls.get(latestImages.imageUrls.size() - 1); //마지막 시간
            String imageTime = lastUrl.split("\\.thn")[0];
            int min = 0;
            try { min = Integer.parseInt(imageTime.substring(imageTime.length() - 2, imageTime.length())); }
            catch (Exception e){ e.printStackTrace(); }

            //이름 설정
            calendar.setTime(date);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // The hour goes back 3 when the image minute is past the current minute, and back 2
            // otherwise. The minute is then set to min + 15. At 14:40 with min 30 the start is
            // 12:45. Calendar rolls a minute above 59 into the next hour, so min 50 gives 65 and
            // moves one hour on.
            calendar.add(Calendar.HOUR, min > calendar.get(Calendar.MINUTE)? -3 : -2);
            calendar.set(Calendar.MINUTE, min + 15);
            // Produces 15 labels at 15-minute steps, for example 12:45, 13:00 and so on up to
            // 16:15. Afterwards calendar is one step past the last label.
            for (int i=0; i<15; i++) {
                String d2 = sdf.format(calendar.getTime());
                latestImages.dayLabels.add(d2);
                calendar.add(Calendar.MINUTE, 15);
            }

            //제목 설정
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy'년 'MM'월 'dd'일 '");
            // The date comes from calendar after the loop, and the time from the last label.
            latestImages.publishDate = sdf2.format(calendar.getTime()) + latestImages.dayLabels.get(latestImages.dayLabels.size() - 1);

            return true;

        } catch (Exception e){
            // Any failure above, including an empty URL list, falls through to the basic pages,
            // which replace latestImages.
            return fetchBasicImages();
        }
    }

    /**
     * Tries three pages in turn, each in the catch of the one before. Returns false only when all
     * three fail.
     */
    private Boolean fetchBasicImages() {

        String basicUrl = "https://www.weather.go.kr/weather/images/satellite_basic03.jsp?area=k";
        Document document;
        latestImages = new ImageSet();
        try {
            document = Jsoup.connect(basicUrl).get();
            String regex1 = "(?is)/repositary(.+?)png";
            Elements scripts = document.getElementsByTag("script");
            // Only script 9 is searched, and both patterns run over its HTML.
            Element targetScript = scripts.get(9);
            Pattern p1 = Pattern.compile(regex1);
            Matcher m1 = p1.matcher(targetScript.html());

            ArrayList<String> fileUrlNames = new ArrayList<>();
            // Collects each /repositary…png path in document order.
            while (m1.find()) { fileUrlNames.add(m1.group()); }

            String[] parsedTitle;
            String rawTitle = "";
            String regex2 = "(?is)위성영상: (.+?) \\(KST";
            Pattern p2 = Pattern.compile(regex2);
            Matcher m2 = p2.matcher(targetScript.html());

            ArrayList<String> times = new ArrayList<>();
            while (m2.find()) {
                rawTitle = m2.group(1);
                parsedTitle = rawTitle.split(" ");
                // The fourth space-separated word of each caption becomes a time label. rawTitle
                // ends as the last caption match and becomes publishDate.
                times.add(parsedTitle[3]);
            }

            int sizeTotal = times.size();
            int startIndex = sizeTotal > 15? sizeTotal - 15 : 0;
            // URL i is paired with time i. Fewer URL matches than captions makes get throw, which
            // moves on to the second page.
            for (int i=startIndex; i<sizeTotal; i++) {
                latestImages.imageUrls.add("https://www.weather.go.kr" + fileUrlNames.get(i));
                latestImages.dayLabels.add(times.get(i)); //KST기준
            }
            latestImages.publishDate = rawTitle;

        } catch (Exception e) {
            try {
                latestImages = new ImageSet();
                document = Jsoup.connect("https://www.weather.go.kr/weather/images/satellite_basic02.jsp").get();
                Elements elements = document.select("div.ML0 li img");
                // Elements.attr reads from the first matched element that has the attribute. This
                // stage therefore yields at most one image and no day labels.
                latestImages.imageUrls.add("https://www.weather.go.kr" + elements.attr("src"));
                latestImages.publishDate = elements.attr("alt");

            } catch (Exception e2) {
                try {
                    Document document3 = Jsoup.connect("https://www.weather.go.kr/weather/images/satellite_basic04.jsp").get();
                    // Appends to the set left by the second stage, with one entry per image and
                    // its alt text as the label.
                    Elements elements = document3.select("div.ML20 li img");
                    for (Element element : elements) {
                        latestImages.imageUrls.add("https://www.weather.go.kr" + element.attr("src"));
                        latestImages.dayLabels.add(element.attr("alt"));
                    }
                    // With no images, get(-1) throws and the method returns false.
                    latestImages.publishDate = elements.get(elements.size() - 1).attr("alt").trim();

                } catch (Exception e3){
                    Log.d("weatherlog", "위성 영상 주소 가져오기 에러!");
                    e3.printStackTrace();
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The result argument is not passed on. Only the static fields carry the outcome to the
        // listener.
        if (listener != null)  { listener.onDataReady(); }
    }

    /**
     * For types 0 to 3, dayLabels and imageUrls are index-aligned. Type 4 fills itemLabels, itemDetails and
     * imageUrls instead.
     */
    public class ImageSet {
        ArrayList<String> dayLabels = new ArrayList<>();
        ArrayList<String> imageUrls = new ArrayList<>();

        /**
         * Set from the newest label for radar, dust and the first satellite page, and from page
         * text for typhoon and the basic satellite pages. Never set for earthquakes, so it stays
         * null for that type.
         */
        String publishDate;
        //earthquake info
        ArrayList<String> itemLabels = new ArrayList<>();
        ArrayList<String> itemDetails = new ArrayList<>();
    }
}
