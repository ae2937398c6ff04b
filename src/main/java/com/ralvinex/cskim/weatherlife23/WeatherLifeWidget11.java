/*
 * Schedules WidgetService11 through WorkManager for one widget instance: updateWidget queues a
 * single immediate run, and scheduleAlarm queues a repeating run. Both pass the widget ID and the
 * isRefresh flag as input data and store the unique work name they used in lastKey.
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


public class WeatherLifeWidget11 extends WeatherWidgetBase {

    @Override
    public void updateWidget(Context context, int appWidgetId, boolean isRefresh) {
        // isRefresh is passed through as given, while scheduled runs always send false.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", isRefresh)
                .build();
        // lastKey, inherited from WeatherWidgetBase, is overwritten with whichever key was used
        // most recently.
        lastKey = getOnetimeKey(appWidgetId);
        OneTimeWorkRequest myUpdateWorkRequest =
                new OneTimeWorkRequest.Builder(WidgetService11.class).setInputData(myData)
                        .build();
        // REPLACE cancels any pending or running job under the same name, so rapid repeated
        // updates for one widget collapse into the newest.
        WorkManager.getInstance(context).enqueueUniqueWork(lastKey, ExistingWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

    @Override
    public void scheduleAlarm(Context context, int appWidgetId, int intervalInHour) {

        // Periodic runs are never marked as refreshes.
        Data myData = new Data.Builder()
                .putInt("widgetIdS", appWidgetId)
                .putBoolean("isRefresh", false)
                .build();
        lastKey = getAlarmKey(appWidgetId);
        PeriodicWorkRequest myUpdateWorkRequest;

        // 주기가 0이면 30분마다, 아니면 지정한 시간마다 실행합니다
        if(intervalInHour == 0){
            // An interval of 0 means every 30 minutes, which is above WorkManager's 15-minute
            // minimum. Any other value is taken in hours, so 3 repeats every three hours.
            myUpdateWorkRequest =
            new PeriodicWorkRequest.Builder(WidgetService11.class, 30, TimeUnit.MINUTES)
                    .setInputData(myData)
                    .addTag(lastKey)
                    .build();
        }
        else{
            myUpdateWorkRequest =
                new PeriodicWorkRequest.Builder(WidgetService11.class, intervalInHour, TimeUnit.HOURS)
                        .setInputData(myData)
                        .addTag(lastKey)
                        .build();
        }

        // REPLACE drops the existing periodic job of this name and starts the new schedule from
        // now; the same key is also added as a tag.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(lastKey, ExistingPeriodicWorkPolicy.REPLACE, myUpdateWorkRequest);
    }

}
