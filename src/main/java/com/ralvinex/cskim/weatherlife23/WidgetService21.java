package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import app.weather.SensibleTempCalculator;

public class WidgetService21 extends WidgetServiceAbs
{
    public WidgetService21(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public void createRemoteViews()
    {
        remoteViews = new RemoteViews(context.getPackageName(),
                                      R.layout.weather_life_widget21);
    }
    @Override
    public String getPrefKey()
    {
        return WidgetHelper.backColor21Key;
    }

    @Override
    public void fetchWeather()
    {
        // The task calls back into onWeatherDataLoaded on this object.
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
            // At least six summary lines are required, so a five-line result is not drawn.
            renderWeather(result);
        }
        else if(isRefresh)
        {
            // Without a usable result, only a refresh run ends its loading state; a scheduled run
            // leaves the widget untouched.
            finishLoading();
        }
    }

    // 추우면 체감온도, 더우면 불쾌지수를 표시한다.
    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather result)
    {
        try
        {
            float temp = Float.parseFloat(result.summaryLines.get(0));
            // Boundaries: 10.0 takes this cold branch and 25.0 the hot one, while readings from
            // 10.1 to 24.9 hide the line.
            if(temp < 10.1)
            {
                String tempFeeling = "체감 " + result.summaryLines.get(1) + "°";
                if(result.summaryLines.get(1) != null)
                {
                    remoteViews.setTextViewText(R.id.chill_temp, tempFeeling);
                    remoteViews.setViewVisibility(R.id.chill_temp, View.VISIBLE);
                }
                else
                {
                    // INVISIBLE keeps the space; the other branches use GONE.
                    remoteViews.setViewVisibility(R.id.chill_temp, View.INVISIBLE);
                }
            }
            else if(temp > 24.9)
            {
                // Keeps the text before the first "%"; for example, "70%" gives "70" as the
                // humidity string.
                String humidity = result.summaryLines.get(3).split("%")[0];
                SensibleTempCalculator sc = new SensibleTempCalculator();
                int heatIndex = sc.computeDiscomfortIndex(humidity, temp);
                // An index of zero or below hides the line instead of showing it.
                if(heatIndex > 0)
                {
                    String heatString = "불쾌지수 " + heatIndex;
                    remoteViews.setTextViewText(R.id.chill_temp, heatString);
                    remoteViews.setViewVisibility(R.id.chill_temp, View.VISIBLE);
                }
                else
                {
                    remoteViews.setViewVisibility(R.id.chill_temp, View.GONE);
                }
            }
            else
            {
                remoteViews.setViewVisibility(R.id.chill_temp, View.GONE);
            }
        }
        catch(Exception exc)
        {
            Log.d("weatherlog", "위젯서비스21의 float 변환에러 >> " + exc.getMessage());
        }
        // Runs even after a parse error, so the base rendering never depends on the chill line
        // succeeding.
        setUpdateTime(remoteViews, 1);
        super.renderWeather(result);
    }

    @Override
    public Intent createWidgetIntent()
    {
        // Clicks go to this widget's own provider class.
        return new Intent(context, WeatherLifeWidget21.class);
    }

    @Override
    public void setIntentAction(Intent intent, int widgetId, String dongName)
    {
        // For example, widget 5 gets dongName + "/5/21", so each widget's intent stays distinct.
        intent.setAction(dongName + "/" + widgetId + "/21");
    }
}
