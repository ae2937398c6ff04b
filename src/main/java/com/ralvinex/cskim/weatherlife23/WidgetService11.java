/*
 * Worker that draws widget 11. It inflates that widget's layout, starts a weather fetch for the
 * configured region, and on a complete result stamps the update time and leaves the rest of the
 * drawing to the base class. Click intents target WeatherLifeWidget11, with an action that encodes
 * the dong name and widget id.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

public class WidgetService11 extends WidgetServiceAbs
{
    public WidgetService11(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public void createRemoteViews()
    {
        remoteViews = new RemoteViews(context.getPackageName(),
                                      R.layout.weather_life_widget11);
    }

    @Override
    public String getPrefKey()
    {
        return WidgetHelper.backColor11Key;
    }

    @Override
    public void fetchWeather()
    {
        // The task reports back to this object's onWeatherDataLoaded; dongCode and the constant 3
        // go to it as given.
        WeatherFetchTask task = new WeatherFetchTask(context, this,
            widgetConfig.dongCode, 3);
        task.execute(widgetConfig.regionName);
    }

    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather result, WeatherFetchTask.ForecastData forecastData)
    {
        // 요약 값이 충분히 오면 그리고, 아니면 로딩만 끝낸다.
        if(result != null && remoteViews != null && result.summaryLines.size() > 5)
        {
            // Needs at least six summary lines; for example, a result with five lines is not
            // drawn.
            renderWeather(result);
        }
        else if(isRefresh)
        {
            // On a scheduled run a short or missing result does nothing, keeping the old drawing;
            // only a refresh run clears the loading state.
            finishLoading();
        }
    }

    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather result)
    {
        // The update time is written before the base renderer runs, with the value 1, as
        // WidgetService21 also passes.
        setUpdateTime(remoteViews, 1);
        super.renderWeather(result);
    }

    @Override
    public Intent createWidgetIntent()
    {
        // Targets this widget's own provider class, so the click is delivered there.
        return new Intent(context, WeatherLifeWidget11.class);
    }

    @Override
    public void setIntentAction(Intent intent, int widgetId, String dongName)
    {
        // The action carries dong name and widget id, e.g. widget 5 gives dongName + "/5/11", so
        // intents for different widgets stay distinct.
        intent.setAction(dongName + "/" + widgetId + "/11");
    }
}
