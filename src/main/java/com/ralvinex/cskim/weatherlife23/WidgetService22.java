/*
 * Worker that draws widget 22: sky text and icons, temperature, fine and ultrafine dust readings
 * with grade colours, and a sunrise-to-sunset arc with both times. fetchWeather starts a weather
 * task and a dust task side by side, and their results arrive through separate callbacks.
 * onWeatherDataLoaded leads to renderWeather, which loads sun data, draws the weather and stores
 * per-widget dust values from the weather result. showResults and onDustValuesLoaded deliver dust
 * data that updateDustTexts merges with those stored values. Non-numeric dust readings are
 * replaced from the cached dust table, and the dust fetch is repeated at most once per instance.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.HashMap;

import app.weather.ArcGaugeView;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import app.weather.SearchResultListener;

public class WidgetService22 extends WidgetServiceAbs
implements SearchResultListener
{
    /**
     * Keyed by widget id: renderWeather stores the weather result's airIndex2 in pm10ByWidget and
     * airIndex1 in pm25ByWidget, and updateDustTexts prefers these when they parse as numbers.
     */
    HashMap<Integer, String> pm10ByWidget = new HashMap<>(), pm25ByWidget = new HashMap<>();
    /**
     * retryCount allows at most one DustTask retry per instance, shared by both retry sites in
     * onDustValuesLoaded.
     */
    int textColor, retryCount;
    /**
     * This update's own values, so widgets for other places never draw each other's.
     */
    ArrayList<String> dustValues;
    /**
     * Set by loadSunTimes; renderWeather and drawSunCircle read the moon ages and sun times from
     * it.
     */
    DataProvider.SunMoonInfo sunInfo;
    /**
     * Share of the day passed to the arc gauge; it stays 0 until a sun lookup succeeds.
     */
    float sunAngle;

    public WidgetService22(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    /**
     * 위젯_22의 일출 일몰 정보를 로딩한다.
     */
    private void loadSunTimes(Context context, int widgetId, LocationInfo info)
    {
        DataProvider dataProvider = new DataProvider(context);
        // Looks up sun and moon data from the widget location's latitude and longitude, passing
        // null first and false last.
        sunInfo = dataProvider.fetchByCoordinates(null, info.latitude, info.longitude, false);
        // When the lookup fails, sunAngle keeps its previous value (0 before the first lookup).
        if(sunInfo != null) sunAngle = sunInfo.sunPercent;
    }

    /**
     * 특정 읍면동의 미세 초미세 먼지 정보를 설치해서 넘긴다.
     */
    private void applyDustList(ArrayList<HashMap<String, String>> oneAreaList)
    {
        ArrayList<String> dongData = new ArrayList<>();
        // Acts only until onDustValuesLoaded has stored two values; later lists are then ignored.
        if(dustValues == null || dustValues.size() < 2)
        {
            // The cached rows are keyed by the shortened region name from sidoName, not by the
            // dong itself.
            String dongName = new WeatherFragment().toShortRegionName(widgetConfig.sidoName);
            // Row 0 becomes the first, fine-dust value and row 1 the ultrafine one, the same order
            // lookupDustValue uses.
            dongData.add(oneAreaList.get(0).get(dongName));
            dongData.add(oneAreaList.get(1).get(dongName));
            updateDustTexts(widgetId, dongData);
        }
    }

    private void updateDustViews(String dustValFine, String dustValShort)
    {
        Context context = getApplicationContext();
        // The settings file "prefFileName" is opened with mode 0; korDustRef falls back to true
        // when unset.
        SharedPreferences pref = context.getSharedPreferences("prefFileName", 0);
        Boolean korDustRef = pref.getBoolean("korDustRef", true); // default, korean grade
        try
        {
            // Grade type 0 is for the first value, shown in mise; for example, "35" is shown as
            // "35 " plus its grade and coloured with the grade's colour.
            WidgetHelper.DustGradeInfo info = WidgetHelper.getDustGrade(
                0, korDustRef, Float.parseFloat(dustValFine));
            remoteViews.setTextViewText(R.id.mise, dustValFine + " " + info.grade);
            remoteViews.setTextColor(R.id.mise, Color.parseColor(info.color));
        }
        catch(Exception exc)
        {
            // A value that does not parse leaves mise unchanged; the second block still runs, so
            // one bad value does not block the other.
            exc.printStackTrace();
        }
        try
        {
            // Grade type 1 rates the second value, shown in chomise.
            WidgetHelper.DustGradeInfo info = WidgetHelper.getDustGrade(1,
                korDustRef, Float.parseFloat(dustValShort));
            remoteViews.setTextViewText(R.id.chomise, dustValShort + " " + info.grade);
            remoteViews.setTextColor(R.id.chomise, Color.parseColor(info.color));
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    // 캐시된 먼지 목록에서 해당 읍면동의 값을 찾는다.
    private String lookupDustValue(int whichValue, String dustValue, LocationInfo info)
    {
        try
        {
            ArrayList<HashMap<String, String>> dustList = new ArrayList<>();
            // Reads the dust table cached on disk by DustTask.
            DustTask.CacheData cachedObject = (DustTask.CacheData)ObjectFileStore.getInstance().
                loadObject(context, DustTask.cacheFileName);
            // Without a cache the list stays empty, so the get below throws and the catch returns
            // the original value.
            if (cachedObject != null) dustList = cachedObject.rows;

            if(info != null)
            {
                String dongName = new WeatherFragment().toShortRegionName(info.sidoName);
                // Returns null if the table has no entry for this region; with info null the
                // original value is returned untouched.
                dustValue = dustList.get(whichValue).get(dongName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dustValue;
    }

    // 위젯별로 저장된 값이 숫자면 그 값을 우선 쓴다.
    private void updateDustTexts(int widgetId, ArrayList<String> dustList)
    {
        // Needs at least two values; with fewer, nothing is drawn and loading is not finished.
        if (dustList != null && dustList.size() > 1)
        {
            String valueString1 = dustList.get(0);
            try
            {
                // A missing map entry makes parseFloat throw, so the list value is kept; for
                // example, a stored "42" for this widget wins over a list value of "-".
                Float.parseFloat(pm10ByWidget.get(widgetId));
                valueString1 = pm10ByWidget.get(widgetId);
            }
            catch (Exception ignored) {} // 숫자가 아니면 목록 값을 쓴다.
            String valueString2 = dustList.get(1);
            try
            {
                Float.parseFloat(pm25ByWidget.get(widgetId));
                valueString2 = pm25ByWidget.get(widgetId);
            }
            catch (Exception ignored) {} // 숫자가 아니면 목록 값을 쓴다.
            updateDustViews(valueString1, valueString2);
            // Loading ends only after dust text has been applied.
            finishLoading();
        }
        Log.d("weatherlog", "업데이트 더스트 위젯 동 마지막입니다 >> " + widgetId + " : " + remoteViews);
    }

    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather result, WeatherFetchTask.ForecastData forecastData)
    {
        // 요약 값이 충분히 오면 그리고, 아니면 로딩만 끝낸다.
        if(result != null && remoteViews != null && result.summaryLines.size() > 5)
        {
            // At least six summary lines are required before drawing.
            renderWeather(result);
        }
        else if(isRefresh)
        {
            // A short result ends loading only on a refresh run.
            finishLoading();
        }
    }

    // 위젯_22의 일출 남은 일몰 표시 부분
    // sun percent 로 위젯에 둥글게 그려지는 progress bar 를 그린다.
    public void drawSunCircle(LocationInfo info)
    {
        // Builds the gauge off-screen, lays it out as a 500 by 500 square and reads it back as a
        // bitmap through the drawing cache.
        ArcGaugeView agView = new ArcGaugeView(context);
        agView.setValue(sunAngle, textColor);
        agView.layout(0, 0, 500, 500);
        agView.setDrawingCacheEnabled(true);
        Bitmap bitmapRef = agView.getDrawingCache();
        // 이미지 너무 커서 줄이자
        bitmapRef = Bitmap.createScaledBitmap(bitmapRef,
            bitmapRef.getHeight() / 2, bitmapRef.getWidth() / 2, true);
        // 일출 일몰 좌우 원 그리기
        remoteViews.setImageViewBitmap(R.id.circle33, bitmapRef);

        // The first time is sunrise and the second is sunset; with fewer than two entries the
        // previous texts stay.
        if(sunInfo != null && sunInfo.sunTimes != null && sunInfo.sunTimes.size() > 1)
        {
            remoteViews.setTextViewText(R.id.sunrise_time, sunInfo.sunTimes.get(0));
            remoteViews.setTextViewText(R.id.sunset_time, sunInfo.sunTimes.get(1));
        }
    }

    @Override
    public void createRemoteViews()
    {
        remoteViews = new RemoteViews(context.getPackageName(),
                                      R.layout.weather_life_widget22);
    }

    @Override
    public String getPrefKey()
    {
        return WidgetHelper.backColor22Key;
    }

    @Override
    public void fetchWeather()
    {
        // Both tasks are started together and report back through their own callbacks, so dust and
        // weather can arrive in either order.
        WeatherFetchTask weatherTask = new WeatherFetchTask(context,
            this, widgetConfig.dongCode, 3);
        weatherTask.execute(widgetConfig.regionName);
        // The dust task gets this worker as its callback target, true, and the widget config.
        DustFetchTask dustTask = new DustFetchTask(context, this, true, widgetConfig);
        dustTask.execute();
    }

    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather result)
    {
        try
        {
            // Must run first, since sunInfo and its moon ages are used below; an exception
            // anywhere in this block is only logged and skips finishLoading.
            loadSunTimes(context, widgetId, widgetConfig);
            remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);
            String sky = result.summaryLines.get(5);
            if (sky == null) sky = "구름조금";

            // The moon icon is set from moonAges[1] before isNight and the icon set are read.
            iconResolver.updateMoonIcon(context, sunInfo.moonAges[1]);
            boolean isNight = iconResolver.isNight();
            WeatherHelper.IconSet iset = iconResolver.getIconSetFor(context, sky, isNight);
            int[] iconIds = iset.iconIds;
            // Renaming comes after getIconSetFor, so icon lookup still sees the source terms and only
            // the shown text changes.
            if(sky.equals("박무"))
            {
                sky = "옅은 안개";
            }
            else if(sky.equals("연무"))
            {
                sky = "먼지 안개";
            }

            remoteViews.setTextViewText(R.id.weather_text, sky);
            // The rotated and scaled bitmap is used only at night, when the icon set uses the
            // current icon and moonAges[0] is 1; otherwise the plain resource is shown.
            if(isNight && iset.useCurrent && sunInfo.moonAges[0] == 1)
            {
                remoteViews.setImageViewBitmap(R.id.weather_image, rotateAndScaleBitmap(iconIds[0]));
            }
            else
            {
                remoteViews.setImageViewResource(R.id.weather_image, iconIds[0]);
            }
            remoteViews.setImageViewResource(R.id.weather_imageF, iconIds[1]);

            if(result.summaryLines.get(0) != null)
            {
                remoteViews.setTextViewText(R.id.temp, result.summaryLines.get(0) + "°");
            }
            // Stored per widget so that a later updateDustTexts call keeps these numbers over list
            // values.
            pm10ByWidget.put(widgetId, result.airIndex2);
            pm25ByWidget.put(widgetId, result.airIndex1);
            // airIndex2 fills mise and airIndex1 fills chomise, matching the two maps above.
            updateDustViews(result.airIndex2, result.airIndex1);

            // Value 2 here, where widgets 11 and 21 pass 1.
            setUpdateTime(remoteViews, 2);
            finishLoading();
        }
        catch(Exception exc)
        {
            Log.d("weatherlog", "위젯서비스 22의 execute top 에러 >> " + exc.getMessage());
        }
    }

    // 미세먼지 목록을 받아 위젯 값을 갱신한다.
    @Override
    public void showResults(ArrayList<HashMap<String, String>> dustLists)
    {
        Log.d("weatherlog", "dust 위젯_22 업데이트 실행되었습니다~");
        // A null or empty list is ignored.
        if (dustLists != null && !dustLists.isEmpty())
        {
            // applyDustList reads rows 0 and 1, so the list needs at least two rows.
            applyDustList(dustLists);
        }
    }

    @Override
    public void applyBackground(RemoteViews remoteViews)
    {
        // pref 값에 따라 달라지는 글자 색을 쓴다.
        String colorString = prefs.getString(getPrefKey(), "#88424242");
        try
        {
            textColor = Color.parseColor(colorString);
        }
        catch(NumberFormatException exc)
        {
            textColor = Color.parseColor("#88424242");
        }
        // textColor must be set first because the arc gauge is drawn with it; the arc uses
        // whatever sunAngle and sunInfo hold at this point.
        drawSunCircle(widgetConfig);
    }

    /**
     * 읍면동의 미세먼지/초미세먼지 값을 받아 숫자가 아닌 값은 캐시된 값으로 대체하고
     * 위젯을 갱신한다. 대체가 필요했으면 먼지 정보를 한 번 다시 받는다.
     * @param dongUpdated 값을 업데이트할 읍면동
     * @param dustValList 미세먼지, 초미세먼지 값 리스트
     */
    @Override
    public void onDustValuesLoaded(LocationInfo dongUpdated, ArrayList<String> dustValList)
    {
        // Replacement of bad values and the retry are both on unless "replaceSetting" is false.
        SharedPreferences pref = context.getSharedPreferences("prefFileName", 0);
        boolean isReplaceDustNow = pref.getBoolean("replaceSetting", true);

        // With fewer than two values nothing is drawn; at most one retry is started, and only when
        // replacement is on.
        if(dustValList == null || dustValList.size() < 2)
        {
            if(isReplaceDustNow)
            {
                if(retryCount == 0)
                {
                    retryCount++;
                    DustTask dustTask = new DustTask(context, this);
                    dustTask.execute(true);
                }
            }
            return;
        }

        boolean isExecRetry = false;
        // Checks both readings; for example, ["-", "18"] replaces index 0 from cached row 0 and
        // asks for a retry, while "18" is kept.
        for (int j = 0; j < 2; ++j)
        {
            String dustValue = dustValList.get(j);
            try
            {
                Float.parseFloat(dustValue);
            }
            catch(Exception exc)
            {
                // 숫자가 아니면 캐시된 목록의 값으로 대체한다.
                if(isReplaceDustNow)
                {
                    dustValue = lookupDustValue(j, dustValue, dongUpdated);
                    dustValList.set(j, dustValue);
                    isExecRetry = true;
                }
            }
        }
        // Once this holds two values, applyDustList stops overwriting the texts with list data.
        dustValues = dustValList;
        updateDustTexts(widgetId, dustValues);
        if(isExecRetry) // 새로 업뎃 한 번 때리고
        {
            if(retryCount == 0) // 딱 한번만 수행한다.
            {
                retryCount++;
                // retryCount is shared with the early-return path above, so the two sites together
                // start at most one extra task.
                DustTask dustTask = new DustTask(context, this);
                dustTask.execute(true);
            }
        }
    }

    @Override
    public void addExtraClickIntent(RemoteViews remoteViews, PendingIntent pendingIntent)
    {
       // The dust area gets the same click intent as the rest of the widget.
       remoteViews.setOnClickPendingIntent(R.id.fine_dust, pendingIntent);
    }

    @Override
    public Intent createWidgetIntent()
    {
        // Clicks are delivered to this widget's own provider class.
        return new Intent(context, WeatherLifeWidget22.class);
    }

    @Override
    public void setIntentAction(Intent intent, int widgetId, String dongName)
    {
        // The action carries dong name and widget id, e.g. widget 5 gives dongName + "/5/22", keeping
        // intents distinct.
        intent.setAction(dongName + "/" + widgetId + "/22");
    }
}
