/*
 * Schedules WidgetService21 through WorkManager for one widget: updateWidget queues an immediate
 * one-time run, and scheduleAlarm queues a repeating one. Each request carries the widget ID and
 * the isRefresh flag as input data, and each method records its unique work name in the inherited
 * lastKey.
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


public class WeatherLifeWidget21 extends WeatherWidgetBase {

    @Override
    public void updateWidget(Context context, int appWidgetId, boolean isRefresh) {
        // isRefresh tells the worker whether the button started this update.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", isRefresh)
                .build();
        // The one-time key and the periodic key come from separate helpers, so a manual update and
        // the repeating schedule do not replace each other.
        lastKey = getOnetimeKey(appWidgetId);
        OneTimeWorkRequest myUpdateWorkRequest =
                new OneTimeWorkRequest.Builder(WidgetService21.class).setInputData(myData)
                        .build();
        // With REPLACE, a newer request for the same widget cancels the older one still waiting or
        // running.
        WorkManager.getInstance(context).enqueueUniqueWork(lastKey, ExistingWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

    @Override
    public void scheduleAlarm(Context context, int appWidgetId, int intervalInHour) {

        // Repeating runs always send isRefresh as false.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", false)
                .build();
        lastKey = getAlarmKey(appWidgetId);
        PeriodicWorkRequest myUpdateWorkRequest;

        // 주기가 0이면 30분마다, 아니면 지정한 시간마다 실행합니다
        if(intervalInHour == 0){
            // Zero selects a 30-minute period, which is allowed by WorkManager's 15-minute floor.
            // Other values count hours, so 2 means every two hours.
            myUpdateWorkRequest =
            new PeriodicWorkRequest.Builder(WidgetService21.class, 30, TimeUnit.MINUTES)
                    .setInputData(myData)
                    .addTag(lastKey)
                    .build();
        }
        else{
            myUpdateWorkRequest =
                    new PeriodicWorkRequest.Builder(WidgetService21.class, intervalInHour, TimeUnit.HOURS)
                            .setInputData(myData)
                            .addTag(lastKey)
                            .build();
        }
        // Re-enqueueing with REPLACE restarts the period from now and keeps only one periodic job
        // per widget; the tag repeats the key so the job can also be found by tag.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(lastKey, ExistingPeriodicWorkPolicy.REPLACE, myUpdateWorkRequest);
    }
}
