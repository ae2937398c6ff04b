/*
 * Builds the hourly widget's RemoteViews from fetched weather data. fetchWeather starts a
 * WeatherFetchTask with this object as the callback, and onWeatherDataLoaded checks the result
 * before handing it to renderWeather. renderWeather writes the place name and the current icon and
 * temperature, then fills up to five hour slots chosen by the stored time interval. While doing so
 * it collects the current temperature followed by each shown hour's temperature. That list is
 * drawn off-screen by TemperatureGraphView into a bitmap that becomes the chart image.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import java.util.ArrayList;

import app.weather.TemperatureGraphView;

public class WidgetService42hour extends WidgetServiceAbs {
    public WidgetService42hour(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void createRemoteViews() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget42_hour);
    }


    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather data, WeatherFetchTask.ForecastData forecastData) {
        // Rendering needs at least six summary lines because index 5 feeds getIconSetFor and index
        // 0 the temperature. On a null, short or early result only a refresh run gets
        // finishLoading, and other runs simply return.
        if (data == null || remoteViews == null || data.summaryLines.size() <= 5) {
            if (isRefresh) {
                finishLoading();
            }
            return;
        }
        renderWeather(data);
    }

    @Override
    public void fetchWeather() {
        // The task reports back through onWeatherDataLoaded on this object, and the region name is
        // the single argument passed to execute.
        new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(new String[]{widgetConfig.regionName});
    }

    @Override
    public String getPrefKey() {
        return WidgetHelper.backColor42HourKey;
    }

    @Override
    public Intent createWidgetIntent() {
        return new Intent(context, WeatherLifeWidget42Hour.class);
    }

    @Override
    public void setIntentAction(Intent intent, int widgetId, String dongName) {
        // The action combines the dong name, the widget id and the layout suffix, so each widget
        // and layout gets a distinct action.
        intent.setAction(dongName + "/" + widgetId + "/42hour");
    }


    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather weatherData) {
        // Repeats the size check so renderWeather can be called directly. When it fails, only the
        // update time is set and loading is finished.
        if (weatherData.summaryLines.size() > 5) {
            remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);

            DataProvider dataProvider = new DataProvider(context);
            // moonAges[1] sets up the resolver. moonAges[0] == 1, combined with night and a rotatable
            // icon, switches to the rotated bitmap instead of the plain resource.
            DataProvider.SunMoonInfo sunMoonInfo = dataProvider.fetchByCoordinates(null, widgetConfig.latitude, widgetConfig.longitude, false);

            iconResolver.updateMoonIcon(context, sunMoonInfo.moonAges[1]);
            boolean isNight = iconResolver.isNight();
            // The icon set holds two resource ids: index 0 goes to weather_image_now and index 1
            // to weather_image_nowF.
            WeatherHelper.IconSet iconSet = iconResolver.getIconSetFor(context, weatherData.summaryLines.get(5), isNight);
            int[] iconResources = iconSet.iconIds;

            if (isNight && iconSet.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                remoteViews.setImageViewBitmap(R.id.weather_image_now, rotateAndScaleBitmap(iconResources[0]));
            } else {
                remoteViews.setImageViewResource(R.id.weather_image_now, iconResources[0]);
            }
            remoteViews.setImageViewResource(R.id.weather_image_nowF, iconResources[1]);

            if (weatherData.summaryLines.get(0) != null) {
                remoteViews.setTextViewText(R.id.temp_now, weatherData.summaryLines.get(0) + "°");
            }

            // A missing preference defaults to 3, which selects the three-hour branch below. Any
            // other stored value shows the first five hours as listed.
            int timeInterval = this.prefs.getInt("timeInterval", 3);
            ArrayList<Integer> temperatures = new ArrayList<>();
            // The chart series starts with the current temperature. A null or non-integer
            // summaryLines[0] such as 12.5 fails parseInt, and the first hourly temperature is
            // used instead. With no hourly values either, the series starts with the first shown
            // hour.
            try {
                temperatures.add(Integer.parseInt(weatherData.summaryLines.get(0)));
            } catch (Exception e) {
                if (weatherData.hourTempValues.size() > 0) {
                    temperatures.add(weatherData.hourTempValues.get(0));
                }
            }
            int viewIndex = 0;
            if (timeInterval == 3) {
                // 3시간 간격이면 3의 배수 시각만 골라 최대 5칸을 채운다
                int hourCount = weatherData.skyTexts.size();
                for (int i = 0; i < hourCount; i++) {
                    // The loop is bounded by skyTexts.size() but reads hourNumbers and
                    // hourTempValues at the same index, so all three lists are indexed in step.
                    int hour = weatherData.hourNumbers.get(i).intValue();
                    // With hours 14 through 23 followed by 0 through 5, slots 0 to 4 receive 15,
                    // 18, 21, 0 and 3.
                    if (hour % 3 == 0) {
                        // Slot views are found by name, hour0 to hour4 plus weather_image and
                        // weather_imageF with the same suffix, so the layout must define those
                        // ids.
                        int hourViewId = this.context.getResources().getIdentifier("hour" + viewIndex, "id", this.context.getPackageName());
                        this.remoteViews.setTextViewText(hourViewId, hour + "시");
                        int iconViewId = this.context.getResources().getIdentifier("weather_image" + viewIndex, "id", this.context.getPackageName());
                        int iconFViewId = this.context.getResources().getIdentifier("weather_imageF" + viewIndex, "id", this.context.getPackageName());
                        // Night is decided per slot from that slot's own hour, and the rotated
                        // bitmap uses the same three-part test as the current icon.
                        boolean isNightHour = iconResolver.isNightHour(hour);
                        WeatherHelper.IconSet hourIconSet = iconResolver.getIconSetFor(this.context, weatherData.skyTexts.get(i), isNightHour);
                        int[] hourIconResources = hourIconSet.iconIds;
                        if (isNightHour && hourIconSet.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                            this.remoteViews.setImageViewBitmap(iconViewId, rotateAndScaleBitmap(hourIconResources[0]));
                        } else {
                            this.remoteViews.setImageViewResource(iconViewId, hourIconResources[0]);
                        }
                        this.remoteViews.setImageViewResource(iconFViewId, hourIconResources[1]);
                        // Only hours that get a slot add a temperature, which keeps the chart
                        // points aligned with the shown slots.
                        temperatures.add(weatherData.hourTempValues.get(i));
                        // The break comes after slot 4 is filled, so at most five hours are shown.
                        // If fewer than five multiples of three exist, the later slots are not set
                        // in this pass.
                        if (viewIndex == 4) {
                            break;
                        }
                        viewIndex++;
                    }
                }
            } else if (weatherData.hourNumbers.size() >= 5) {
                // Other intervals take the first five entries as they are, and only when at least
                // five hours exist. Otherwise no slot is set and the chart gets at most the
                // current temperature.
                for (int i = 0; i < 5; i++) {
                    int hour = weatherData.hourNumbers.get(i).intValue();
                    int hourViewId = this.context.getResources().getIdentifier("hour" + i, "id", this.context.getPackageName());
                    this.remoteViews.setTextViewText(hourViewId, hour + "시");
                    int iconViewId = this.context.getResources().getIdentifier("weather_image" + i, "id", this.context.getPackageName());
                    int iconFViewId = this.context.getResources().getIdentifier("weather_imageF" + i, "id", this.context.getPackageName());
                    boolean isNightHour = iconResolver.isNightHour(hour);
                    WeatherHelper.IconSet hourIconSet = iconResolver.getIconSetFor(this.context, weatherData.skyTexts.get(i), isNightHour);
                    int[] hourIconResources = hourIconSet.iconIds;
                    if (isNightHour && hourIconSet.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                        this.remoteViews.setImageViewBitmap(iconViewId, rotateAndScaleBitmap(hourIconResources[0]));
                    } else {
                        this.remoteViews.setImageViewResource(iconViewId, hourIconResources[0]);
                    }
                    this.remoteViews.setImageViewResource(iconFViewId, hourIconResources[1]);
                    temperatures.add(weatherData.hourTempValues.get(i));
                }
            }
            // The chart holds up to six points, the current temperature plus five hours, and is
            // kept in bitmapBuffer as well as set on temp_widget.
            this.bitmapBuffer = renderTempChart(temperatures);
            this.remoteViews.setImageViewBitmap(R.id.temp_widget, this.bitmapBuffer);
        }
        // Runs even when the size check failed, so a direct call still sets the time and ends
        // loading.
        setUpdateTime(this.remoteViews, 0);
        finishLoading();
    }


    private Bitmap renderTempChart(ArrayList<Integer> temperatureList) {
        // The chart has a fixed size of 360 by 80 dp with 10 dp padding, each converted through
        // dpToPx.
        int measuredWidth = dpToPx(360);
        int measuredHeight = dpToPx(80);
        int padding = dpToPx(10);

        TemperatureGraphView tempView = new TemperatureGraphView(this.context, temperatureList, padding);
        // The view is never attached to a window, so laying it out by hand gives it the bounds the
        // drawing cache is built from. Without a size it would have nothing to draw into.
        tempView.layout(0, 0, measuredWidth, measuredHeight);
        tempView.setDrawingCacheEnabled(true);

        return tempView.getDrawingCache();
    }
}
