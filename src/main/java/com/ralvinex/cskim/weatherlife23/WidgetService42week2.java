/*
 * Builds the six-day widget, where each day gets a small temperature chart scaled to the range of
 * the whole week. onWeatherDataLoaded needs current data with at least six summary lines and a
 * forecast. It then runs renderWeather for the present icon and parsed temperature, followed by
 * updateWeekTemps for the day slots. updateWeekTemps gathers the first six maxima and minima and
 * takes their overall high and low. It then draws each day with DrawWeekTemp against that shared
 * range. renderWeather and updateWeekTemps both call finishLoading, so on a successful load it is
 * reached twice.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collections;

public class WidgetService42week2 extends WidgetServiceAbs {
    public WidgetService42week2(Context context, WorkerParameters params) {
        super(context, params);
    }
    /**
     * Holds the current temperature parsed in renderWeather, or 0.0 when summaryLines[0] is not a
     * number.
     */
    float temperature;

    @Override
    public void createRemoteViews() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget42_week2);
    }

    @Override
    public void fetchWeather() {
        new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(new String[]{widgetConfig.regionName});
    }

    @Override
    public String getPrefKey() {
        return WidgetHelper.backColor42Week2Key;
    }

    @Override
    public Intent createWidgetIntent() {
        return new Intent(context, WeatherLifeWidget42Week2.class);
    }

    @Override
    public void setIntentAction(Intent intent, int widgetId, String dongName) {
        intent.setAction(dongName + "/" + widgetId + "/42week2");
    }

    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather current, WeatherFetchTask.ForecastData forecast) {
        // Both the current result and the forecast must be present. Otherwise only a refresh run
        // ends loading.
        if (current != null && remoteViews != null && current.summaryLines.size() > 5 && forecast != null) {
            renderWeather(current);
            updateWeekTemps(widgetId, remoteViews, forecast);
        } else {
            // 데이터 없을 때 로딩 종료 처리
            if (isRefresh) finishLoading();
        }
    }

    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather currentWeather) {
        if (currentWeather.summaryLines.size() > 5) {
            remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);
            DataProvider dataProvider = new DataProvider(this.context);
            DataProvider.SunMoonInfo sunMoonInfo = dataProvider.fetchByCoordinates(null, widgetConfig.latitude, widgetConfig.longitude, false);
    
            iconResolver.updateMoonIcon(this.context, sunMoonInfo.moonAges[1]);
            boolean isNight = iconResolver.isNight();
            WeatherHelper.IconSet icons = iconResolver.getIconSetFor(this.context, currentWeather.summaryLines.get(5), isNight);
    
            if (isNight && icons.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                remoteViews.setImageViewBitmap(R.id.weather_image_present, rotateAndScaleBitmap(icons.iconIds[0]));
            } else {
                remoteViews.setImageViewResource(R.id.weather_image_present, icons.iconIds[0]);
            }
            remoteViews.setImageViewResource(R.id.weather_image_presentF, icons.iconIds[1]);

            // No temperature text is set here; the value is only stored. A null or non-numeric
            // entry throws inside parseFloat and is caught, which leaves 0.0.
            try {
                this.temperature = Float.parseFloat(currentWeather.summaryLines.get(0));
            } catch (Exception e) {
                this.temperature = 0.0f;
            }
        }
        // Runs even when the size check fails, before updateWeekTemps has drawn anything.
        finishLoading();
    }

    public void updateWeekTemps(int widgetId, RemoteViews remoteViews, WeatherFetchTask.ForecastData forecast) {
        ArrayList<Integer> tempList = new ArrayList<>();
        ArrayList<Integer> minTemps = new ArrayList<>();
        // Needs more than five dates, and maxTemps and minTemps are read at the same six indexes.
        if (forecast.dates.size() > 5) {
            for (int index = 0; index < 6; index++) {
                tempList.add(forecast.maxTemps.get(index));
                minTemps.add(forecast.minTemps.get(index));
            }
            // All six charts share one scale. With maxima 10, 12, 9, 8, 11, 13 and minima 2, 4, 1,
            // 0, 3, 5, every chart gets a high of 13 and a low of 0 and draws its own pair within
            // that range.
            int highestTemp = Collections.max(tempList);
            int lowestTemp = Collections.min(minTemps);
            for (int i = 0; i < 6; i++) {
                int dateTextViewId = context.getResources().getIdentifier("hour" + i, "id", context.getPackageName());
                String displayedDate;
                try {
                    // Keeps the part after the first slash, so 05/14 gives 14. A date without a
                    // slash makes index 1 out of range, and the whole string is shown instead.
                    displayedDate = forecast.dates.get(i).split("/")[1];
                } catch (Exception e) {
                    displayedDate = forecast.dates.get(i);
                    e.printStackTrace();
                }
                remoteViews.setTextViewText(dateTextViewId, displayedDate);

                String dayWeatherStatus = "";
                // A rainy morning text takes priority over the afternoon one. Days past the end of
                // amIcons use pmIcons.
                if (i < forecast.amIcons.size() && iconResolver.isRainy(forecast.amIcons.get(i))) {
                    dayWeatherStatus = forecast.amIcons.get(i);
                } else {
                    dayWeatherStatus = forecast.pmIcons.get(i);
                }

                int dayIconViewId = context.getResources().getIdentifier("weather_image" + i, "id", context.getPackageName());
                int dayIconViewIdF = context.getResources().getIdentifier("weather_imageF" + i, "id", context.getPackageName());

                boolean isNight = false;
                WeatherHelper.IconSet daySet = iconResolver.getIconSetFor(context, dayWeatherStatus, isNight);
                remoteViews.setImageViewResource(dayIconViewId, daySet.iconIds[0]);
                remoteViews.setImageViewResource(dayIconViewIdF, daySet.iconIds[1]);

                // Chart views are looked up by name, weather_temp0 to weather_temp5.
                int tempChartId = context.getResources().getIdentifier("weather_temp"+i, "id", context.getPackageName());
                // bitmapBuffer is overwritten on each pass and ends up holding the chart for day
                // 5.
                bitmapBuffer = renderWeekTempChart(highestTemp, lowestTemp, tempList.get(i), minTemps.get(i));
                remoteViews.setImageViewBitmap(tempChartId, bitmapBuffer);
            }
        }
        setUpdateTime(remoteViews, 0);
        finishLoading();
    }
    private Bitmap renderWeekTempChart(int maxTemp, int minTemp, int maxVal, int minVal) {
        // Each day chart is 20 by 80 dp. The view is laid out by hand so the unattached view has a
        // size for its drawing cache.
        int width = dpToPx(20);
        int height = dpToPx(80);
        DrawWeekTemp weekTemp = new DrawWeekTemp(context, maxTemp, minTemp, maxVal, minVal);
        weekTemp.layout(0, 0, width, height);
        weekTemp.setDrawingCacheEnabled(true);
        return weekTemp.getDrawingCache();
    }

}
