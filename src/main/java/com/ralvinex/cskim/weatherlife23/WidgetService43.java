/*
 * Fills the 4x3 weather widget with current conditions, hourly rows, a six-day forecast and fine
 * and ultrafine dust readings. fetchWeather starts a weather task and a dust task. Their results
 * come back through onWeatherDataLoaded and onDustValuesLoaded, in either order, and both paths
 * draw into the shared remoteViews. Dust readings from the current weather are stored per widget
 * id, so later station rows or cached values are used only when no numeric reading is stored. Each
 * render path ends in finishLoading, so the widget can be pushed several times in one run.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.HashMap;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import app.weather.SearchResultListener;

public class WidgetService43 extends WidgetServiceAbs implements SearchResultListener {
    /**
     * Per-widget dust readings taken from the current weather (airIndex2 as fine, airIndex1 as
     * ultrafine); updateDustViews uses them ahead of station rows whenever they parse as numbers.
     */
    HashMap<Integer, String> fineDustByWidget = new HashMap<Integer, String>();
    HashMap<Integer, String> ultraFineDustByWidget = new HashMap<Integer, String>();
    /**
     * Station rows from onDustValuesLoaded: index 0 is fine dust, index 1 ultrafine. This is null until
     * that callback runs, so fillDustFromList takes its fallbacks before then.
     */
    ArrayList<String> cityValues;

    /**
     * Set in renderWeather before renderCurrentWeather runs, because renderCurrentWeather reads
     * moonAges[0] from it to decide moon rotation.
     */
    DataProvider.SunMoonInfo sunMoonInfo;



    /**
     * Unlike the base version, this override also needs the weekly forecast. With all data
     * present, current and weekly rendering each end in finishLoading, so the widget is pushed
     * twice. When data is missing, only a user refresh pushes, to take the spinner down.
     */
    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather current, WeatherFetchTask.ForecastData weekly) {

        if(current != null && remoteViews != null && current.summaryLines.size() > 5 && weekly != null) {
            renderWeather(current);
            renderWeekWeather(widgetId, remoteViews,weekly);
        } else {
            if(isRefresh) {
                finishLoading();
            }
        }
    }

    public WidgetService43(Context applicationContext, WorkerParameters params) {
        super(applicationContext, params);
    }

    /**
     * Receives the region dust tables from the DustTask that onDustValuesLoaded starts. A null or
     * empty list leaves the dust views as they are.
     */
    @Override
    public void showResults(ArrayList<HashMap<String, String>> results) {
        if(results != null && !results.isEmpty()) {
            fillDustFromList(results);
        }
    }

    /**
     * Builds [fine, ultrafine]. A row entry that parses as an integer is kept as text; otherwise
     * the matching result map's value (0 fine, 1 ultrafine) for the short region name is used,
     * otherwise "-".
     */
    private void fillDustFromList(ArrayList<HashMap<String, String>> results) {
        ArrayList<String> values = new ArrayList<String>();
        // The short region name is the key looked up in each result map.
        String regName = new WeatherFragment().toShortRegionName(widgetConfig.sidoName);
        try {
            // parseInt serves only as a check that the station row is numeric; a null cityValues
            // also lands in the catch.
            Integer.parseInt(cityValues.get(0));
            values.add(cityValues.get(0));
        } catch (Exception e) {
            try {
                values.add(results.get(0).get(regName));
            } catch (Exception e1) {
                values.add("-");
            }
        }

        try {
            Integer.parseInt(cityValues.get(1));
            values.add(cityValues.get(1));
        } catch (Exception e) {
            try {
                values.add(results.get(1).get(regName));
            } catch(Exception e1) {
                values.add("-");
            }
        }

        // updateDustViews still prefers numeric readings already stored from the current weather
        // over these values.
        updateDustViews(widgetId, values);
    }



    /**
     * Reads summaryLines by position: 0 temperature, 1 feels-like, 4 wind, 5 sky text. Callers
     * check that the size is above 5 first.
     */
    public void renderCurrentWeather(int widgetId, RemoteViews remoteViews, WeatherFetchTask.CurrentWeather current, boolean isNight) {
        String sky = current.summaryLines.get(5);
        if(sky == null) {
            sky = "구름조금";
        }

        // The icon is resolved from the raw sky text, before the two terms below are swapped for
        // their display labels, so the lookup always sees the original terms.
        WeatherHelper.IconSet info = iconResolver.getIconSetFor(context, sky, isNight);

        if(sky.equals("박무")) {
            sky = "옅은 안개";
        } else if(sky.equals("연무")) {
            sky = "먼지 안개";
        }
        remoteViews.setTextViewText(R.id.weather_text, sky);

        //달 모양 아이콘 회전 처리
        if(isNight) {
            // A night icon is drawn as a rotated, scaled bitmap only when it is marked rotatable
            // and moonAges[0] is 1. Otherwise the resource is set directly.
            if(info.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                remoteViews.setImageViewBitmap(R.id.weather_image, rotateAndScaleBitmap(info.iconIds[0]));
            } else {
                remoteViews.setImageViewResource(R.id.weather_image, info.iconIds[0]);
            }
        } else {
            remoteViews.setImageViewResource(R.id.weather_image, info.iconIds[0]);
        }
        remoteViews.setImageViewResource(R.id.weather_imageF, info.iconIds[1]);

        if(current.summaryLines.get(0) != null) {
            remoteViews.setTextViewText(R.id.temp, current.summaryLines.get(0) + "°");
        }

        // Any exception in this block skips every later step: the wind text, the stored dust
        // readings, the dust views and the update time keep their earlier values, and the error is
        // only logged.
        try {
            if(current.summaryLines.get(1) != null) {
                remoteViews.setTextViewText(R.id.chill_temp, "체감 " + current.summaryLines.get(1) + "°");
                remoteViews.setViewVisibility(R.id.chill_temp, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.chill_temp, View.INVISIBLE);
            }

            String unitWind = "";
            try {
                //환경설정에서  사용자가 지정한 단위가 km/h 일 경우 처리
                SharedPreferences pref = context.getSharedPreferences("prefTodaySetting", Context.MODE_PRIVATE);
                boolean isKmPerHour = pref.getBoolean("isKmPerHour", false);

                // Wind arrives as "direction speed" in m/s. For example, a speed of 2.5 gives
                // round(3.6 * 2.5) = 9, shown as direction plus "9㎞/h". Text without a space keeps
                // the m/s unit.
                if (isKmPerHour) {
                    String wind = current.summaryLines.get(4);

                    if (wind.contains(" ")) {
                        String[] windInfo = wind.split(" ");
                        int kmph = Math.round(3.6f * Float.parseFloat(windInfo[1]));        //Math.round() 값에 반올려서 int 타입으로 전환해줌

                        //환경 설정에서 사용자가 변경한 km/h 단위를 적용해준다.
                        unitWind = windInfo[0] + " " + kmph + "㎞/h";
                    } else {
                        unitWind = wind + "㎧";
                    }
                } else {
                    unitWind = current.summaryLines.get(4) + "㎧";
                }
            } catch (Exception e) {
                // A parse failure, such as a non-numeric speed, falls back to the raw text in m/s.
                unitWind = current.summaryLines.get(4) + "㎧";      //그냥 디폴트
            }
            remoteViews.setTextViewText(R.id.humidity, "바람: " + unitWind);
            //미세먼지 셋팅
            fineDustByWidget.put(widgetId, current.airIndex2);
            ultraFineDustByWidget.put(widgetId, current.airIndex1);

            setDustViews(remoteViews, current.airIndex2, current.airIndex1);

            setUpdateTime(remoteViews, 0);
        } catch (Exception e) {
            Log.d("devlog", "위젯서비스43의 float 변환에러 >> " + e.getMessage());
        }

    }

    /**
     * Grades each dust value and sets its text and status color. A value that does not parse falls
     * back to the cached region value when replaceSetting (default true) allows it. If that also
     * fails, the view keeps its previous text.
     */
    private void setDustViews(RemoteViews remoteViews, String fineDustValue, String ultraFineDustValue) {

        SharedPreferences pref = getApplicationContext().getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        Boolean korDustRef = pref.getBoolean("korDustRef", true);

        WeatherFragment weatherFragment = new WeatherFragment();
        boolean replaceSetting = pref.getBoolean("replaceSetting", true);

        try {
            // The fragment's thresholds are switched to kind 0 here and to kind 1 before the
            // ultrafine grade, so each cached fallback is graded with the same kind as the live
            // value.
            weatherFragment.setDustThresholds(0, korDustRef);
            String fineDustStatus = weatherFragment.getDustGrade(Float.parseFloat(fineDustValue));
            remoteViews.setTextViewText(R.id.fine_dust, fineDustValue + " " + fineDustStatus);
            remoteViews.setTextColor(R.id.fine_dust, iconResolver.getStatusColor(fineDustStatus));
        } catch(Exception e) {
            if(replaceSetting) {
                //조회 실패시 캐시된 값으로 대체
                try {
                    String cacheValues = findCachedValue(0, widgetConfig);
                    String cacheStatus = weatherFragment.getDustGrade(Float.parseFloat(cacheValues));
                    remoteViews.setTextViewText(R.id.fine_dust, cacheValues + " " + cacheStatus);
                    remoteViews.setTextColor(R.id.fine_dust, iconResolver.getStatusColor(cacheStatus));
                } catch (Exception e1) {
                    // The original exception is the one printed; the cache failure itself is
                    // dropped.
                    e.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }
        }

        try {
            weatherFragment.setDustThresholds(1, korDustRef);
            String ultraFineDustStatus = weatherFragment.getDustGrade(Float.parseFloat(ultraFineDustValue));
            remoteViews.setTextViewText(R.id.ultrafine_dust, ultraFineDustValue + " " + ultraFineDustStatus);
            remoteViews.setTextColor(R.id.ultrafine_dust, iconResolver.getStatusColor(ultraFineDustStatus));
        } catch(Exception e) {
            if(replaceSetting) {
                try {
                    String cacheValues = findCachedValue(1, widgetConfig);
                    String cacheStatus = weatherFragment.getDustGrade(Float.parseFloat(cacheValues));
                    remoteViews.setTextViewText(R.id.ultrafine_dust, cacheValues + " " + cacheStatus);
                    remoteViews.setTextColor(R.id.ultrafine_dust, iconResolver.getStatusColor(cacheStatus));
                } catch(Exception e1) {
                    e.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns "/" when there is no cache, no location, or no row at pos, and null when the region
     * key is missing. Both then fail parseFloat in setDustViews, which leaves the view unchanged.
     */
    private String findCachedValue(int pos, LocationInfo info) {
        String value = "/";
        try {
            ArrayList<HashMap<String, String>> cacheList = new ArrayList<HashMap<String, String>>();
            DustTask.CacheData cachedObject = (DustTask.CacheData) ObjectFileStore.getInstance().loadObject(context, DustTask.cacheFileName);
            if (cachedObject != null) {
                cacheList = cachedObject.rows;
            }

            // pos 0 selects the fine dust row and pos 1 the ultrafine row.
            if (info != null && cacheList != null && cacheList.size() > pos) {
                String regName = new WeatherFragment().toShortRegionName(info.sidoName);
                value = cacheList.get(pos).get(regName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Chooses each dust value, renders both and pushes the widget. Nothing happens when
     * remoteViews has not been built.
     */
    private void updateDustViews(int widgetId, ArrayList<String> values) {
        // Both index 0 (fine) and index 1 (ultrafine) are needed, so fewer than two values returns
        // without drawing.
        if(values == null || values.size() <= 1) {          //fail to load locations
            return;
        }

        if(remoteViews != null) {
            int fineDustLocationIndex = 0;
            int ultraFineDustLocationIndex = 1;

            String fineDustValue, ultraFineDustValue;
            try {
                // parseFloat on a missing map entry throws, so a widget without a stored reading
                // falls back to the list value.
                Float.parseFloat(fineDustByWidget.get(widgetId));
                fineDustValue = fineDustByWidget.get(widgetId);
            } catch(Exception e) {
                fineDustValue = values.get(fineDustLocationIndex);
            }

            try {
                Float.parseFloat(ultraFineDustByWidget.get(widgetId));
                ultraFineDustValue = ultraFineDustByWidget.get(widgetId);
            } catch(Exception e) {
                ultraFineDustValue = values.get(ultraFineDustLocationIndex);
            }

            setDustViews(remoteViews, fineDustValue, ultraFineDustValue);
            finishLoading();
        }
    }

    /**
     * Fills at most six day columns, limited by the number of dates. Column views are found by
     * name, for example day0 to day5, so the layout must define ids up to the column count.
     */
    public void renderWeekWeather(int widgetId, RemoteViews remoteViews, WeatherFetchTask.ForecastData forecast) {
        int dayCount = (forecast != null && forecast.dates != null) ? forecast.dates.size() : 0;
        int maxDay = 6;
        if(dayCount > maxDay) {
            dayCount = maxDay;
        }

        for(int i = 0; i < dayCount; i++) {
            int dayId = context.getResources().getIdentifier("day" + i, "id", context.getPackageName());
            remoteViews.setTextViewText(dayId, forecast.dates.get(i));

            int weatherImageId = context.getResources().getIdentifier("week_weather_image" + i, "id", context.getPackageName());
            int weatherImageIdF = context.getResources().getIdentifier("week_weather_imageF" + i, "id", context.getPackageName());
            WeatherHelper.IconSet info;
            // Uses the AM icon when it exists and is rainy, as the other week widgets do. Otherwise
            // the PM icon at the same index is used, and it must exist.
            if(i < forecast.amIcons.size() && iconResolver.isRainy(forecast.amIcons.get(i))) {
                info = iconResolver.getIconSetFor(context, forecast.amIcons.get(i), false);
            } else {
                info = iconResolver.getIconSetFor(context, forecast.pmIcons.get(i), false);
            }
            remoteViews.setImageViewResource(weatherImageId, info.iconIds[0]);
            remoteViews.setImageViewResource(weatherImageIdF, info.iconIds[1]);

            int minTemper = forecast.minTemps.get(i);
            int maxTemper = forecast.maxTemps.get(i);
            int dayTempId = context.getResources().getIdentifier("week_temp" + i, "id", context.getPackageName());

            // Shown as min then max, for example -2 and 7 give "-2°/7°".
            remoteViews.setTextViewText(dayTempId, minTemper + "°/" + maxTemper + "°");
        }

        setUpdateTime(remoteViews, 0);
        finishLoading();
    }




    @Override
    public void fetchWeather() {
        // Both tasks get this object as their callback, so weather and dust results can come back
        // in either order.
        new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(widgetConfig.regionName);
        new DustFetchTask(context, this, true, widgetConfig).execute();

    }

    /**
     * Unlike the base version, the sky text, icon and temperature are drawn by
     * renderCurrentWeather, and hourly rows are added after them. finishLoading runs even when
     * summaryLines is too short to draw anything.
     */
    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather current) {
        if(current.summaryLines.size()> 5) {
            remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);

            DataProvider dataProvider=new DataProvider(context);
            // The lookup also supplies moonAges: [1] sets the moon icon and [0] gates moon rotation.
            sunMoonInfo = dataProvider.fetchByCoordinates(null, widgetConfig.latitude, widgetConfig.longitude,false);

            iconResolver.updateMoonIcon(context, sunMoonInfo.moonAges[1]);
            boolean isNight = iconResolver.isNight();

            renderCurrentWeather(widgetId, remoteViews, current, isNight);

            //사용자 설정 3시간 간격일 경우와 1시간 간격일 때에 따라
            if(prefs.getInt("timeInterval", 3) == 3) {
                int count = current.skyTexts.size();
                int hourLineIndex = 0;
                for(int i = 0; i < count; i++) {
                    int hour = current.hourNumbers.get(i);
                    if(hour % 3 == 0) {
                        //시간
                        int hourViewId = context.getResources().getIdentifier("hour" + hourLineIndex, "id", context.getPackageName());
                        remoteViews.setTextViewText(hourViewId, hour + "시");

                        //해당하는 시간대별 날씨 이미지
                        int imageViewId = context.getResources().getIdentifier("weather_image" + hourLineIndex, "id", context.getPackageName());
                        int imageViewIdF = context.getResources().getIdentifier("weather_imageF" + hourLineIndex, "id", context.getPackageName());
                        isNight = iconResolver.isNightHour(hour);

                        WeatherHelper.IconSet info = iconResolver.getIconSetFor(context, current.skyTexts.get(i), isNight);
                        //달 모양 아이콘 회전 처리
                        if(isNight) {
                            if(info.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                                remoteViews.setImageViewBitmap(imageViewId, rotateAndScaleBitmap(info.iconIds[0]));
                            } else {
                                remoteViews.setImageViewResource(imageViewId, info.iconIds[0]);
                            }
                        } else {
                            remoteViews.setImageViewResource(imageViewId, info.iconIds[0]);
                        }
                        remoteViews.setImageViewResource(imageViewIdF, info.iconIds[1]);

                        //해당 시간대별 온도
                        int tempViewId = context.getResources().getIdentifier("temp" + hourLineIndex, "id", context.getPackageName());
                        remoteViews.setTextViewText(tempViewId, current.hourTempValues.get(i) + "°");

                        // The loop stops after filling slot 6, so at most seven slots (0 to 6) are
                        // written, matching the 1-hour branch.
                        if(hourLineIndex == 6) {
                            break;
                        }
                        hourLineIndex++;
                    }
                }
            } else {
                int hourCount = current.hourNumbers.size();
                // The 1-hour rows are drawn only when at least seven hours exist; otherwise the
                // hourly slots keep their previous contents.
                if(hourCount >= 7) {
                    for(int i = 0; i < 7; i++) {
                        int hour = current.hourNumbers.get(i);
                        //시간
                        int hourViewId = context.getResources().getIdentifier("hour" + i, "id", context.getPackageName());
                        remoteViews.setTextViewText(hourViewId, hour + "시");

                        int imageViewId = context.getResources().getIdentifier("weather_image" + i, "id", context.getPackageName());
                        int imageViewIdF = context.getResources().getIdentifier("weather_imageF" + i, "id", context.getPackageName());
                        isNight = iconResolver.isNightHour(hour);

                        WeatherHelper.IconSet info = iconResolver.getIconSetFor(context, current.skyTexts.get(i), isNight);
                        //달 모양 아이콘 회전 처리
                        if(isNight) {
                            if(info.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                                remoteViews.setImageViewBitmap(imageViewId, rotateAndScaleBitmap(info.iconIds[0]));
                            } else {
                                remoteViews.setImageViewResource(imageViewId, info.iconIds[0]);
                            }
                        } else {
                            remoteViews.setImageViewResource(imageViewId, info.iconIds[0]);
                        }
                        remoteViews.setImageViewResource(imageViewIdF, info.iconIds[1]);

                        //해당 시간대별 온도
                        int tempViewId = context.getResources().getIdentifier("temp" + i, "id", context.getPackageName());
                        remoteViews.setTextViewText(tempViewId, current.hourTempValues.get(i) + "°");
                    }
                }
            }
        }
        finishLoading();
    }


    /**
     * Stores the station rows for fillDustFromList, and draws them right away when both are
     * present. If either row is not an integer, and replaceSetting (default true) allows it, a
     * DustTask is started. Its region tables then arrive in showResults.
     */
    @Override
    public void onDustValuesLoaded(LocationInfo info, ArrayList<String> rows) {
        cityValues = rows;
        int fineDustCityIndex = -1;
        int ultraFineDustCityIndex = -1;

        try {
            fineDustCityIndex = Integer.parseInt(rows.get(0));
            ultraFineDustCityIndex = Integer.parseInt(rows.get(1));
        } catch (Exception e) {
            Log.d("devlog", "위젯43의 숫자변환에러 >> " + e.getMessage());
        }

        //즉, 둘 중에 하나라도 새로 읽어온 캐싱 데이터에서 찾을 수 없는 경우
        if(fineDustCityIndex == -1 || ultraFineDustCityIndex == -1) {
            SharedPreferences prefDust = context.getSharedPreferences("prefFileName",Context.MODE_PRIVATE);
            boolean replaceSetting = prefDust.getBoolean("replaceSetting", true);

            if(replaceSetting) {
                new DustTask(context, this).execute(true);
            }
        }

        // rows is not null-checked before this point; a null rows makes both parses fail, which
        // also starts the DustTask.
        if (rows != null && rows.size() > 1) {          //fine_dust, ultrafine_dust 각각 측정소는 다를 가능성 있음
            updateDustViews(widgetId, rows);
        }
    }

    @Override
    public void createRemoteViews() {
        // The layout must contain every view id set in this class and the base class, including
        // the numbered hour, week and dust views.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget43);
    }

    @Override
    public String getPrefKey() {
        // The preference key under which applyBackground looks up this widget's background color.
        return WidgetHelper.backColor43Key;
    }


    @Override
    public Intent createWidgetIntent() {
        return new Intent(context, WeatherLifeWidget43.class);
    }


    @Override
    public void setIntentAction(Intent intent, int appWidgetId, String dongName) {
        // The action carries the dong name and widget id, so each widget's settings intent differs
        // from the others.
        intent.setAction(dongName + "/" + appWidgetId + "/43");
    }
}
