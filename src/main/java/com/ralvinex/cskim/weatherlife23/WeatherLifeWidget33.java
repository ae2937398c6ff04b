/*
 * Drives WidgetService33 for one widget through WorkManager: updateWidget enqueues a single run
 * right away, and scheduleAlarm enqueues a repeating run. Each passes the widget ID and isRefresh
 * flag as input data and saves its unique work name in the inherited lastKey.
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


public class WeatherLifeWidget33 extends WeatherWidgetBase {

    @Override
    public void updateWidget(Context context, int appWidgetId, boolean isRefresh) {

        // Only button presses are flagged as refreshes.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", isRefresh)
                .build();

        // The one-time and periodic keys come from different helpers, so an immediate update never
        // replaces the repeating schedule.
        lastKey = getOnetimeKey(appWidgetId);

        OneTimeWorkRequest myUpdateWorkRequest =
                new OneTimeWorkRequest.Builder(WidgetService33.class).setInputData(myData)
                        .build();

        // REPLACE cancels a still-pending or running run of the same name, leaving only the newest
        // update for this widget.
        WorkManager.getInstance(context).enqueueUniqueWork(lastKey, ExistingWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

    @Override
    public void scheduleAlarm(Context context, int appWidgetId, int intervalInHour) {

        // The repeating job always sends isRefresh as false.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", false)
                .build();

        lastKey = getAlarmKey(appWidgetId);

        PeriodicWorkRequest myUpdateWorkRequest;

        // 주기가 0이면 30분마다, 아니면 지정한 시간마다 실행합니다
        if(intervalInHour == 0){
            // With 0, the period is 30 minutes, which clears WorkManager's 15-minute minimum.
            // Otherwise the value counts hours, so 4 repeats every four hours.
            myUpdateWorkRequest =
                new PeriodicWorkRequest.Builder(WidgetService33.class, 30, TimeUnit.MINUTES)
                        .setInputData(myData)
                        .addTag(lastKey)
                        .build();
        }
        else{
            myUpdateWorkRequest =
                    new PeriodicWorkRequest.Builder(WidgetService33.class, intervalInHour, TimeUnit.HOURS)
                            .setInputData(myData)
                            .addTag(lastKey)
                            .build();
        }
        // REPLACE cancels the earlier periodic job of this name and restarts timing from now; the
        // tag carries the same key for tag-based lookups.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(lastKey, ExistingPeriodicWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

}
