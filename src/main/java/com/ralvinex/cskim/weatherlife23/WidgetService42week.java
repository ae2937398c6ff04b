/*
 * Builds the weekly widget: the current conditions fill the top area and a ten-day row is filled
 * from the forecast. onWeatherDataLoaded renders only when current data with at least six summary
 * lines and a forecast are both present. It calls renderWeather before updateWeekViews.
 * renderWeather neither sets the update time nor finishes loading, so updateWeekViews does both at
 * the end.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

public class WidgetService42week extends WidgetServiceAbs {

    public WidgetService42week(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @Override
    public void createRemoteViews() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget42_week);
    }

    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather current, WeatherFetchTask.ForecastData forecast) {
        // A missing forecast blocks the whole render, the current part included.
        if (current != null && remoteViews != null && current.summaryLines.size() > 5 && forecast != null) {
            renderWeather(current);
            updateWeekViews(widgetId, remoteViews, forecast);
        } else {
            // 데이터 없을 때 로딩 종료 처리
            if (isRefresh) finishLoading();
        }
    }

    @Override
    public void fetchWeather() {
        new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(new String[]{widgetConfig.regionName});
    }

    @Override
    public String getPrefKey() {
        return WidgetHelper.backColor42WeekKey;
    }

    @Override
    public Intent createWidgetIntent() {
        return new Intent(context, WeatherLifeWidget42Week.class);
    }

    @Override
    public void setIntentAction(Intent intent, int widgetId, String dongName) {
        intent.setAction(dongName + "/" + widgetId + "/42week");
    }

    /**
     * Fills ten day slots (date, two icons and min/max text) only when more than nine dates exist.
     * With fewer dates no slot changes, but the update time and finishLoading still run.
     */
    public void updateWeekViews(int widgetId, RemoteViews remoteViews, WeatherFetchTask.ForecastData forecastData) {
        if (forecastData.dates.size() > 9) {
            for (int i=0;i<10;i++) {
                int hourViewId = context.getResources().getIdentifier("hour"+i, "id", context.getPackageName());
                remoteViews.setTextViewText(hourViewId, forecastData.dates.get(i));
                String skyStatus = "";
                // The morning text is used only when isRainy accepts it, so a rainy morning shows
                // even if the afternoon is clear. Days past the end of amIcons take the afternoon
                // text.
                if (i<forecastData.amIcons.size() && iconResolver.isRainy(forecastData.amIcons.get(i))) {
                    skyStatus = forecastData.amIcons.get(i);
                } else {
                    skyStatus = forecastData.pmIcons.get(i);
                }

                int iconViewId = context.getResources().getIdentifier("weather_image"+i, "id", context.getPackageName());
                int iconViewIdF = context.getResources().getIdentifier("weather_imageF"+i, "id", context.getPackageName());

                // Day forecasts always use the daytime icon set and never the rotated moon bitmap.
                boolean isNight = false;
                WeatherHelper.IconSet icons = iconResolver.getIconSetFor(context, skyStatus, isNight);
                remoteViews.setImageViewResource(iconViewId, icons.iconIds[0]);
                remoteViews.setImageViewResource(iconViewIdF, icons.iconIds[1]);

                // The bound is taken from maxTemps, and minTemps is read at the same index. For a
                // min of 3 and a max of 12 the text reads 3°/12°.
                if (i<forecastData.maxTemps.size()) {
                    int min = forecastData.minTemps.get(i);
                    int max = forecastData.maxTemps.get(i);
                    int tempViewId = context.getResources().getIdentifier("temp"+i, "id", context.getPackageName());
                    remoteViews.setTextViewText(tempViewId, min + "°/" + max + "°");
                }
            }
        }
        // Reached whether or not any slot was filled, so every call ends loading.
        setUpdateTime(remoteViews, 1);
        finishLoading(); // 로딩 종료 호출
    }

    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather current) {
        // Uses the same current-conditions logic as the hourly widget, but on the present ids. It
        // also sets the temperature text while leaving the update time and loading state to
        // updateWeekViews.
        if (current.summaryLines.size() > 5) {
            remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);
            DataProvider dataProvider = new DataProvider(context);
            DataProvider.SunMoonInfo sunMoonInfo = dataProvider.fetchByCoordinates(null, widgetConfig.latitude, widgetConfig.longitude, false);
            iconResolver.updateMoonIcon(context, sunMoonInfo.moonAges[1]);
            boolean isNight = iconResolver.isNight();
            WeatherHelper.IconSet icons = iconResolver.getIconSetFor(context, current.summaryLines.get(5), isNight);

            if (isNight && icons.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                remoteViews.setImageViewBitmap(R.id.weather_image_present, rotateAndScaleBitmap(icons.iconIds[0]));
            } else {
                remoteViews.setImageViewResource(R.id.weather_image_present, icons.iconIds[0]);
            }
            remoteViews.setImageViewResource(R.id.weather_image_presentF, icons.iconIds[1]);
            if (current.summaryLines.get(0) != null) {
                remoteViews.setTextViewText(R.id.temp_present, current.summaryLines.get(0) + "°");
            }
        }
    }
}
