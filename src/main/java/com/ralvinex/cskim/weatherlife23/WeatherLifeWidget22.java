/*
 * Runs WidgetService22 for a single widget through WorkManager: updateWidget enqueues one
 * immediate run, and scheduleAlarm enqueues a repeating run. Both send the widget ID and isRefresh
 * flag as input data and leave the unique work name they used in lastKey.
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


public class WeatherLifeWidget22 extends WeatherWidgetBase {

    @Override
    public void updateWidget(Context context, int appWidgetId, boolean isRefresh) {
        // The caller's isRefresh is forwarded unchanged; scheduled runs below always send false.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", isRefresh)
                .build();

        // lastKey is inherited and ends up holding the most recently used key.
        lastKey = getOnetimeKey(appWidgetId);
        OneTimeWorkRequest myUpdateWorkRequest =
                new OneTimeWorkRequest.Builder(WidgetService22.class).setInputData(myData)
                        .build();
        // REPLACE cancels a queued or running job of the same name, so only the newest update per
        // widget survives.
        WorkManager.getInstance(context).enqueueUniqueWork(lastKey, ExistingWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

    @Override
    public void scheduleAlarm(Context context, int appWidgetId, int intervalInHour) {

        // Scheduled runs never count as refreshes.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", false)
                .build();

        lastKey = getAlarmKey(appWidgetId);
        PeriodicWorkRequest myUpdateWorkRequest;

        // 주기가 0이면 30분마다, 아니면 지정한 시간마다 실행합니다
        if(intervalInHour == 0){
            // 0 maps to a 30-minute period, which is above WorkManager's 15-minute minimum; any
            // other value is hours, so 6 repeats every six hours.
            myUpdateWorkRequest =
                new PeriodicWorkRequest.Builder(WidgetService22.class, 30, TimeUnit.MINUTES)
                        .setInputData(myData)
                        .addTag(lastKey)
                        .build();
        }
        else{
            myUpdateWorkRequest =
                    new PeriodicWorkRequest.Builder(WidgetService22.class, intervalInHour, TimeUnit.HOURS)
                            .setInputData(myData)
                            .addTag(lastKey)
                            .build();
        }
        // REPLACE swaps out any existing periodic job of this name and restarts the period from
        // now; the key doubles as a tag.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(lastKey, ExistingPeriodicWorkPolicy.REPLACE, myUpdateWorkRequest);
    }
}
