/*
 * Runs as a WorkManager job that queues its own next run and then fetches a dust forecast text,
 * which it shows in a custom notification. doWork prepares the RemoteViews field before starting
 * ForecastFetchTask. That task's background step fills forecastText, and its completion step hands
 * off to updateForecastViews. forecastText and views are the state shared between the worker and
 * the inner task.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.weather.BackgroundTask;

public class WorkerDustForecast extends Worker {
    /**
     * Assigned first in doWork. Scheduling, the inner task and the notification code all read it.
     */
    Context context;
    /**
     * Written only by ForecastFetchTask.doInBackground and read by updateForecastViews; it starts
     * null for each worker instance.
     */
    String forecastText;
    RemoteViews views;

    public WorkerDustForecast(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        try {
            context = getApplicationContext();
            // Queued before the fetch, so a failing fetch does not break the chain of runs.
            scheduleForecastAlarm(getInputData());
            // Must exist before the task starts, since updateForecastViews writes into it.
            views = new RemoteViews(context.getPackageName(), R.layout.service_pour_dustforecast_alarm);
            new ForecastFetchTask().execute(null);
            return Result.success();

        }catch (Exception e) {
            android.util.Log.d("kimi", "WorkerDustForecast 에러!!");
            return Result.failure();
        }
    }

    private void scheduleForecastAlarm(final Data inputData) {
        Constraints myConstraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

        // Carries the same input data forward (defaults 6, 0 and 0 for hour, minute and alarm
        // number), tagged with dustFKey and those values.
        final OneTimeWorkRequest myRequest = new OneTimeWorkRequest.Builder(WorkerDustForecast.class)
                .setInitialDelay(AlarmSettingActivity.computeDelayMillis(inputData.getInt("hourS", 6), inputData.getInt("minuteS", 0)), TimeUnit.MILLISECONDS)
                .setConstraints(myConstraints)
                .setInputData(inputData)
                .addTag(AlarmSettingActivity.buildAlarmTag(WidgetHelper.dustFKey, inputData.getInt("alarmNoS", 0), inputData.getInt("hourS", 6), inputData.getInt("minuteS", 0)))
                .build();
        WorkManager.getInstance(context).enqueue(myRequest);
    }

    private class ForecastFetchTask extends BackgroundTask<Boolean, Boolean> {
        final String pageUrl = "http://www.airkorea.or.kr/web/dustForecast";
        final String ajaxUrl = "http://www.airkorea.or.kr/web/mForecastAjax";

        @Override
        protected Boolean doInBackground(Boolean param) {
            try {
                // The JSON endpoint is tried first; the overall text comes from the first element
                // of its list array.
                String data = Jsoup.connect(ajaxUrl).ignoreContentType(true).execute().body();
                JSONObject jobjRoot = new JSONObject(data);
                JSONArray jsonarrayList = jobjRoot.getJSONArray("list");
                JSONObject jobjNow = jsonarrayList.getJSONObject(0);
                forecastText = jobjNow.getString("INFORM_OVERALL");

                // An empty text sends the code to the HTML page, where the text of the first
                // element with class txtbox replaces it. If the JSON request itself throws, this
                // branch is skipped and the catch below runs instead.
                if ("".equals(forecastText)) {
                    org.jsoup.nodes.Document doc = Jsoup.connect(pageUrl).get();
                    try {
                        Elements jElements = doc.select("p");
                        int forecastHour = Integer.valueOf(("20" + jElements.get(0).text().split("20")[1].split("\\(")[0].trim()).split("시")[0].split("일")[1].trim());
                    } catch (Exception e) { e.printStackTrace(); }

                    ArrayList<Element> txtboxes = doc.getElementsByClass("txtbox");
                    forecastText = txtboxes.get(0).text();
                }
                // A null text is swapped for a fixed message, so the notification still has
                // content.
                if (forecastText == null) forecastText = "더스트 예보 알람실행^^";
            } catch (Throwable e) {
                e.printStackTrace();
                if (forecastText == null) forecastText = "더스트 예보 알람실행 에러 ^^";
            }
            // Every path returns true and leaves forecastText non-null, so updateForecastViews
            // takes the notification branch.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            updateForecastViews(bool);
        }
    }

    void updateForecastViews(boolean b) {
        // Skips the notification when the flag is false or no text was obtained.
        if(!b || forecastText == null) {
            android.util.Log.d("kimi", "더스트포캐스트 알람 울리지 않음");
        } else {
            views.setInt(R.id.dustforecast_alarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
            views.setTextViewText(R.id.dust_forecast_alarm_text, forecastText);
            showForecastNotification();
        }
    }

    /* Showing When Notification */
    void showForecastNotification() {
        // Open MainActivity on Notification Click
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 2 with FLAG_IMMUTABLE; a tap opens MainActivity, and auto-cancel clears the
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_IMMUTABLE);
        // Create Notification using NotificationCompat.Builder
        // Create Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created only on Android O and later, where the channel's low importance governs
            // presentation instead of the builder priority.
            NotificationChannel chan = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ONE_ID);
        builder.setSmallIcon(R.drawable.dust_icon)
                .setContent(views)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 10, so a later post with this id from the app replaces the one shown.
        notificationManager.notify(10, builder.build());
    }

    private static final String CHANNEL_ONE_NAME = "forground dustforecast channel";
    private static final String CHANNEL_ONE_ID = "foreground_dustforecast_alarm";
}
