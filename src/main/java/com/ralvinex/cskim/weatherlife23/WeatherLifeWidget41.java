/*
 * Queues WidgetService41 work for one widget through WorkManager: updateWidget enqueues one
 * immediate run, and scheduleAlarm enqueues a repeating run. Both pass the widget ID and isRefresh
 * flag in the input data and set the inherited lastKey to the unique work name they used.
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


public class WeatherLifeWidget41 extends WeatherWidgetBase {

    @Override
    public void updateWidget(Context context, int appWidgetId, boolean isRefresh) {
        // isRefresh is forwarded from the caller; the periodic request below always uses false.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", isRefresh)
                .build();

        // Only the most recent key stays in lastKey.
        lastKey = getOnetimeKey(appWidgetId);
        OneTimeWorkRequest myUpdateWorkRequest =
                new OneTimeWorkRequest.Builder(WidgetService41.class).setInputData(myData)
                        .build();

        // REPLACE cancels any waiting or running job of the same name, so repeated updates keep
        // only the latest.
        WorkManager.getInstance(context).enqueueUniqueWork(lastKey, ExistingWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

    @Override
    public void scheduleAlarm(Context context, int appWidgetId, int intervalInHour) {

        // Periodic runs are never refreshes.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", false)
                .build();
        lastKey = getAlarmKey(appWidgetId);

        PeriodicWorkRequest myUpdateWorkRequest;

        // 주기가 0이면 30분마다, 아니면 지정한 시간마다 실행합니다
        if(intervalInHour == 0){
            // 0 selects 30 minutes, above WorkManager's 15-minute floor; other values are hours,
            // so 1 repeats hourly.
            myUpdateWorkRequest =
            new PeriodicWorkRequest.Builder(WidgetService41.class, 30, TimeUnit.MINUTES)
                    .setInputData(myData)
                    .addTag(lastKey)
                    .build();
        }
        else{
            myUpdateWorkRequest =
                    new PeriodicWorkRequest.Builder(WidgetService41.class, intervalInHour, TimeUnit.HOURS)
                            .setInputData(myData)
                            .addTag(lastKey)
                            .build();
        }

        // REPLACE cancels the previous periodic job of this name and starts the new period from
        // now; the key is also the tag.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(lastKey, ExistingPeriodicWorkPolicy.REPLACE, myUpdateWorkRequest);
    }
}
