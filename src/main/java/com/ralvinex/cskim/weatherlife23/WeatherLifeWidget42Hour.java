/*
 * Queues refreshes of one widget through WorkManager, using WidgetService42hour as the worker.
 * updateWidget enqueues one run with the widget id and refresh flag. scheduleAlarm sets up a
 * repeating run, every 30 minutes when hours is 0 and otherwise every given number of hours. Each
 * call records its unique-work key in the inherited lastKey, which therefore reflects only the
 * most recent call.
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

public class WeatherLifeWidget42Hour extends WeatherWidgetBase
{
    @Override
    public void updateWidget(Context context, int appWidgetId, boolean isRefresh)
    {
        // The worker receives its values under the "widgetIdS" and "isRefresh" keys.
        Data inputData = new Data.Builder().putInt("widgetIdS", appWidgetId).
            putBoolean("isRefresh", isRefresh).build();
        lastKey = getOnetimeKey(appWidgetId);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.
            Builder(WidgetService42hour.class).
            setInputData(inputData).build();
        // REPLACE cancels an unfinished request under the same key, so at most one one-time update
        // per widget stays queued.
        WorkManager.getInstance(context).
            enqueueUniqueWork(lastKey, ExistingWorkPolicy.REPLACE, workRequest);
    }

    @Override
    public void scheduleAlarm(Context context, int appWidgetId, int hours)
    {
        // Periodic runs always carry isRefresh false, whatever updateWidget was last called with.
        Data inputData = new Data.Builder().
            putInt("widgetIdS", appWidgetId).
            putBoolean("isRefresh", false).build();
        lastKey = getAlarmKey(appWidgetId);
        PeriodicWorkRequest periodicWorkRequest;
        if (hours == 0) // 설정값이 0이면 30분 주기로 갱신한다.
        {
            periodicWorkRequest = new PeriodicWorkRequest.
                Builder(WidgetService42hour.class, 30, TimeUnit.MINUTES).setInputData(inputData).
                    addTag(lastKey).build(); // every 30 minuts period
        }
        else
        {
            // For example, hours = 4 yields a four-hour period, tagged with the same key used as
            // the unique name.
            periodicWorkRequest = new PeriodicWorkRequest.
                Builder(WidgetService42hour.class, hours, TimeUnit.HOURS).setInputData(inputData).
                    addTag(lastKey).build();
        }
        // REPLACE removes any earlier periodic job with this key, so rescheduling never stacks a
        // second timer for the widget.
        WorkManager.getInstance(context).
            enqueueUniquePeriodicWork(lastKey, ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
    }
}
