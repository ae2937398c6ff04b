/*
 * Schedules WidgetService41hour for one widget through WorkManager: updateWidget queues a single
 * immediate run, and scheduleAlarm queues a repeating run. Both carry the widget ID and isRefresh
 * flag as input data and leave the unique work name they used in the inherited lastKey.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;


public class WeatherLifeWidget41Hour extends WeatherWidgetBase {

    @Override
    public void updateWidget(Context context, int appWidgetId, boolean isRefresh) {
        // widgetIdS tells the worker which widget to redraw.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", isRefresh)
                .build();

        // The one-time key differs from the periodic key, so this run never cancels the repeating
        // schedule.
        lastKey = getOnetimeKey(appWidgetId);
        OneTimeWorkRequest myUpdateWorkRequest =
                new OneTimeWorkRequest.Builder(WidgetService41hour.class).setInputData(myData)
                        .build();

        // REPLACE cancels an earlier job of the same name that is still waiting or running, so
        // only the newest request per widget runs.
        WorkManager.getInstance(context).enqueueUniqueWork(lastKey, ExistingWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

    @Override
    public void scheduleAlarm(Context context, int appWidgetId, int intervalInHour) {

        // The repeating job always passes isRefresh as false.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", false)
                .build();
        lastKey = getAlarmKey(appWidgetId);

        PeriodicWorkRequest myUpdateWorkRequest;

        // 주기가 0이면 30분마다, 아니면 지정한 시간마다 실행합니다
        if(intervalInHour == 0){
            // Zero gives a 30-minute period, which stays above WorkManager's 15-minute minimum.
            // Other values count hours, so 12 repeats twice a day.
            myUpdateWorkRequest =
                    new PeriodicWorkRequest.Builder(WidgetService41hour.class, 30, TimeUnit.MINUTES)
                            .setInputData(myData)
                            .addTag(lastKey)
                            .build();
        }
        else{
            myUpdateWorkRequest =
                    new PeriodicWorkRequest.Builder(WidgetService41hour.class, intervalInHour, TimeUnit.HOURS)
                            .setInputData(myData)
                            .addTag(lastKey)
                            .build();
        }
        // REPLACE removes any existing periodic job of this name and restarts its timing from now;
        // the key is added as a tag as well.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(lastKey, ExistingPeriodicWorkPolicy.REPLACE, myUpdateWorkRequest);
    }
}
