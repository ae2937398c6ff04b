/*
 * Runs as a WorkManager job that first queues its own next run, then loads dust readings for the
 * saved location and may post a custom notification. doWork queues a copy of itself with the same
 * input data, so the alarm repeats as a chain of one-time requests. DustFetchTask reports two
 * readings through onDustValuesLoaded. updateDustViews grades each reading, fills a RemoteViews
 * with value, grade and color, and asks shouldAlert whether the user's chosen level is met. A
 * notification is posted only when that level is met and the second reading parsed.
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
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.weather.LocationInfo;
import app.weather.SearchResultListener;

public class WorkerDust extends Worker {
    /**
     * Set at the start of doWork from the application context and read by every later method,
     * including the fetch callback, so doWork must assign it before anything else runs.
     */
    Context context;

    public WorkerDust(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        try{
            context = getApplicationContext();
            // Rescheduling comes before the fetch, so the next run is already queued even if
            // fetchDustData throws and this run returns failure.
            scheduleDustAlarm(getInputData());
            fetchDustData();
            return Result.success();
        }catch (Exception e) {
            android.util.Log.d("kimi", "WorkerDust 에러!!");
            return Result.failure();
        }
    }

    private void scheduleDustAlarm(final Data inputData) {
        // Each queued run waits until a network connection is available, since the fetch needs
        // one.
        Constraints myConstraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

        // Input data is passed on unchanged, so hourS, minuteS and alarmNoS carry from run to run,
        // falling back to 6, 0 and 0 when missing. The tag combines dustKey with those three
        // values.
        final OneTimeWorkRequest myRequest = new OneTimeWorkRequest.Builder(WorkerDust.class)
                .setInitialDelay(AlarmSettingActivity.computeDelayMillis(inputData.getInt("hourS", 6), inputData.getInt("minuteS", 0)), TimeUnit.MILLISECONDS)
                .setConstraints(myConstraints)
                .setInputData(inputData)
                .addTag(AlarmSettingActivity.buildAlarmTag(WidgetHelper.dustKey, inputData.getInt("alarmNoS", 0), inputData.getInt("hourS", 6), inputData.getInt("minuteS", 0)))
                .build();
        WorkManager.getInstance(context).enqueue(myRequest);
    }

    private void fetchDustData() {
        // showResults is left empty and only onDustValuesLoaded does work. The task gets the
        // location that WidgetHelper loads at call time.
        new DustFetchTask(context, new SearchResultListener() {
            @Override
            public void showResults(ArrayList<HashMap<String, String>> data) {
            }
            @Override
            public void onDustValuesLoaded(LocationInfo currentLocation, ArrayList<String> arDustList) {
                updateDustViews(currentLocation, arDustList);
            }
        }, true, WidgetHelper.loadCurrentLocation(context)).execute();
    }

    private void updateDustViews(LocationInfo currentLocation, ArrayList<String> arDustList) {
        // dustIndex selects the alert level used by shouldAlert and defaults to 2. korDustRef is
        // passed to the grader for both readings and defaults to true.
        int microDustLS = context.getSharedPreferences("prefFileName", 0).getInt("dustIndex", 2);
        Boolean korDustRef = context.getSharedPreferences("prefFileName", 0).getBoolean("korDustRef", true);

        // These defaults are what the notification shows when a reading is missing or not numeric:
        // the first keeps the 서버 미제공 label, the second shows a dash.
        String dustState = "서버 미제공";
        String microDust = " ", megaDust = " ", megaDustState = "-";
        boolean megaDustRead = false;
        // The fragment is never attached; only setDustThresholds and getDustGrade are called on
        // it.
        WeatherFragment dustGrader = new WeatherFragment();
        try {
            // An index past the end or a non-numeric string lands in the catch, which blanks the
            // value but leaves dustState at its default label.
            microDust = arDustList.get(0);
            float dust = Float.parseFloat(microDust);
            // dustGrader is shared by both values, so thresholds must be set before each getDustGrade:
            // set 0 for this value, set 1 for the second.
            dustGrader.setDustThresholds(0, korDustRef);
            dustState = dustGrader.getDustGrade(dust);
        } catch (Exception e) {microDust = " ";}

        final RemoteViews misemeonjiViews = new RemoteViews(context.getPackageName(), R.layout.service_pour_forground_alarm);
        // Assign the properties of the report into the views
        misemeonjiViews.setInt(R.id.alarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
        misemeonjiViews.setTextViewText(R.id.foreground_dong_name, currentLocation.dongName);
        misemeonjiViews.setTextViewText(R.id.misedust0, microDust + "  " + dustState);

        // Only the four grade strings get a color; the default label or any other string keeps the
        // layout's own text color.
        if ("좋음".equals(dustState)) {
            misemeonjiViews.setTextColor(R.id.misedust0, Color.parseColor("#36B1C0"));
        } else if ("보통".equals(dustState)) {
            misemeonjiViews.setTextColor(R.id.misedust0, Color.parseColor("#87B000"));
        } else if ("나쁨".equals(dustState)) {
            misemeonjiViews.setTextColor(R.id.misedust0, Color.parseColor("#E9B841"));
        } else if ("매우나쁨".equals(dustState)) {
            misemeonjiViews.setTextColor(R.id.misedust0, Color.parseColor("#E9002B"));
        }
        try {
            megaDust = arDustList.get(1);
            float megaDustValue = Float.parseFloat(megaDust);
            dustGrader.setDustThresholds(1, korDustRef);
            megaDustState = dustGrader.getDustGrade(megaDustValue);
            // megaDustRead becomes true only when the second value parses. It is the only thing recording
            // that the second value was read.
            megaDustRead = true;
        } catch (Exception e) {megaDustState = "-"; megaDust = " ";}

        misemeonjiViews.setTextViewText(R.id.chomisedust0, megaDust + "  " + megaDustState);

        if ("좋음".equals(megaDustState)) {
            misemeonjiViews.setTextColor(R.id.chomisedust0, Color.parseColor("#36B1C0"));
        } else if ("보통".equals(megaDustState)) {
            misemeonjiViews.setTextColor(R.id.chomisedust0, Color.parseColor("#87B000"));
        } else if ("나쁨".equals(megaDustState)) {
            misemeonjiViews.setTextColor(R.id.chomisedust0, Color.parseColor("#E9B841"));
        } else if ("매우나쁨".equals(megaDustState)) {
            misemeonjiViews.setTextColor(R.id.chomisedust0, Color.parseColor("#E9002B"));
        }

        // Example: at level 2, grades 보통 and 나쁨 give true. If the second reading failed to parse,
        // megaDustRead is false and nothing is posted, whatever the level.
        boolean showNotification = shouldAlert(microDustLS, dustState, megaDustState);
        if (megaDustRead && showNotification) {
            Log.d("kimi", "더스트 알람 울림 >> " + megaDustRead + "/" + showNotification);
            showDustNotification(misemeonjiViews);
        } else {
            Log.d("kimi", "더스트 알람 울리지 않음 >> " + megaDustRead + "/" + showNotification);
        }

    }

    // Level 0 always alerts; higher levels require progressively worse grades
    boolean shouldAlert(int microDustLevel, String dustState, String megaDust) {
        // Strings other than the four grades, such as 서버 미제공 or the dash, count as neither 좋음 nor
        // bad: at level 1 they make the result true, and at levels 2 and 3 they add nothing. Any
        // level outside 0 to 3 returns false.
        switch (microDustLevel) {
            case 0:
                return true;
            case 1:
                return !("좋음".equals(dustState) && "좋음".equals(megaDust));
            case 2:
                return "나쁨".equals(dustState) || "나쁨".equals(megaDust)
                        || "매우나쁨".equals(dustState) || "매우나쁨".equals(megaDust);
            case 3:
                return "매우나쁨".equals(dustState) || "매우나쁨".equals(megaDust);
            default:
                return false;
        }
    }

    /* Showing When Notification */
    void showDustNotification(RemoteViews collapsedView) {
        // Open MainActivity on Notification Click
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_IMMUTABLE; a tap opens MainActivity, and setAutoCancel removes
        // the notification afterwards.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Create Notification using NotificationCompat.Builder
        // Create Notification Channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channels exist only from Android O. On those versions the channel's low importance,
            // not the builder's high priority, decides how the notification is presented.
            NotificationChannel chan = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ONE_ID);
        builder.setSmallIcon(R.drawable.dust_icon)
                .setContent(collapsedView)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 10, so each new post replaces one this app already shows under that
        // id.
        notificationManager.notify(10, builder.build());
    }

    private static final String CHANNEL_ONE_NAME = "foreground dust alarm";
    private static final String CHANNEL_ONE_ID   = "foreground_dust_alarm";
}
