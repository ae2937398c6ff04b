/*
 * Drives the time widget, which shows the current weather with an update time in parentheses and
 * the day of the week. Only weather data is fetched. renderWeather fills the time fields, records
 * the refresh time in preferences and then defers to the base rendering, which pushes the widget.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import java.util.Calendar;

public class WidgetServiceTime extends WidgetServiceAbs {
    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather current) {
        setUpdateTime(remoteViews,1);
        updateDayOfWeek() ;
        super.renderWeather(current);
    }

    private void updateDayOfWeek()//요일을 표시합니다.
    {
        final long curTime = System.currentTimeMillis();

        SharedPreferences refreshTimeSp = context.getSharedPreferences("prefTime", Context.MODE_PRIVATE);
        // Stores the current time in milliseconds under the key "refreshTime41time" in the
        // "prefTime" preferences.
        refreshTimeSp.edit().putLong("refreshTime41time", curTime).apply();//           최신 업데이트 된 time refreshTime41time설정

        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); getDayLabel turns that value into the
        // shown label.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        WeatherHelper resolver = WeatherHelper.getInstance();
        String dayString=resolver.getDayLabel(dayOfWeek);
        remoteViews.setTextViewText(R.id.day_of_week, dayString);
    }
    public WidgetServiceTime(Context applicationContext, WorkerParameters params) {

        super(applicationContext, params);
    }

    @Override
    public void createRemoteViews() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget_time);

    }

    @Override
    public void fetchWeather() {
        // Only the weather task is started, so no dust callbacks arrive for this widget.
        new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(widgetConfig.regionName);
    }

    @Override
    public String getPrefKey() {
        return WidgetHelper.backColorTimeKey;
    }

    @Override
    public Intent createWidgetIntent() {
        return new Intent(context, WeatherLifeWidget41Time.class);
    }

    @Override
    public void setIntentAction(Intent intent, int appWidgetId, String dongName) {
        intent.setAction(dongName + "/" + appWidgetId + "/Time");
    }


}
