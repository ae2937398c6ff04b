/*
 * Weather-warning alarm built as a chain of one-time WorkManager jobs. Each doWork first enqueues
 * the next run with the same input data, creates the notification layout, loads the selected
 * location and starts WarningFetchTask. That task scrapes text from a weather warning web page
 * with Jsoup. When it finishes, notifyIfWarning reloads the selected location, looks for warning
 * text naming its province, and on a match fills the layout and posts a notification. Those later
 * steps use the context and remoteViews that doWork sets.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.weather.BackgroundTask;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

public class WorkerSpecialReport extends Worker {
    // 기상특보용 Worker
    // jsoup라이브러리 및 Workmanager 라이브러리 사용

    RemoteViews remoteViews;
    /**
     * Set from the application context in doWork; scheduleNextRun and showNotification both need
     * doWork to have set it first.
     */
    Context context;

    /**
     * Filled by doWork when null, then replaced in notifyIfWarning by the saved selection.
     */
    LocationInfo currentLocation;

    public WorkerSpecialReport(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            context = getApplicationContext();
            Data inputData = getInputData();
            // Scheduling comes first, so the next run is already queued even if a later step
            // throws and this run returns failure.
            scheduleNextRun(inputData);
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.service_pour_specialreport_alarm);

            // 알람 설정된 지역(현재 위치) 1개를 조회해서 해당 지역의 기상특보 발령 여부 확인
            if (currentLocation == null) {
                currentLocation = WidgetHelper.loadCurrentLocation(context);
            }

            // The fetch outcome does not change this worker's result; success is returned right
            // after execute is called.
            new WarningFetchTask().execute(null);


            return Result.success();

        } catch (Exception e) {
            Log.d("weatherlog", "WorkerSpecialReport 에러!!");
            return Result.failure();
        }
    }

      private class WarningFetchTask extends BackgroundTask<Void, Boolean> {

        /**
         * Warning text pieces; doInBackground fills this list and onPostExecute reads it.
         */
        ArrayList<String> warnings = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void params) {
            try {
                String url = "https://www.weather.go.kr/w/wnuri-fct2021/weather/warning.do";

                Document doc = Jsoup.connect(url).get();

                Elements contents = doc.getElementsByClass("paragraph");
                for (Element item : contents) {
                    // Each paragraph's text is split on the letter "o" and every piece is kept, so
                    // one paragraph may add several entries.
                    String[] message = item.text().split("o");
                    if (message.length > 0) {
                        Collections.addAll(warnings, message);
                    }
                }

            } catch (Throwable e) {
                // A failure returns false but leaves any pieces gathered before it in the list.
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            // Only a non-empty list matters here; bResult is not read, so pieces gathered by a
            // failed fetch are still checked.
            if (warnings != null && !warnings.isEmpty()) {

                // 현재위치에 기상특보 있는지 확인
                notifyIfWarning(warnings);
            }

        }
    }

    /**
     * Reads the saved dong list and mPosition as WidgetHelper.loadCurrentLocation does, but keeps
     * the location set in doWork instead of a default when the list is missing or empty.
     */
    private void notifyIfWarning(ArrayList<String> warnings) {
        final Context appContext = getApplicationContext();
        String mFileName = "dongFileName.obj";
        ArrayList<LocationInfo> curDongList
                = ObjectFileStore.getInstance().loadList(appContext, mFileName);

        SharedPreferences pref = appContext.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        int mPosition = pref.getInt("mPosition", 0);

        if (curDongList != null && !curDongList.isEmpty()) {
            currentLocation = curDongList.get(curDongList.size() > mPosition ? mPosition : 0);
        }

        String matchedWarning = "";

        if (currentLocation != null) {
            String sidoName = currentLocation.sidoName;
            String sidoRegionName = shortenSidoName(sidoName);

            // The first piece containing either the full or the short province name wins; for
            // "서울특별시", a piece that mentions only "서울" also matches.
            for (String item : warnings) {
                if (item != null && (item.contains(sidoName) || item.contains(sidoRegionName))) {
                    matchedWarning = item;
                    break;
                }
            }
        }

        // No match, or no location at all, ends here without a notification.
        if ("".equals(matchedWarning) || matchedWarning.isEmpty()) {
            return;
        }

        Log.d("weatherlog", "기상특보 알람 울림");
        remoteViews.setInt(R.id.specialreport_alarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
        remoteViews.setTextViewText(R.id.dust_forecast_alarm_text, matchedWarning);
        showNotification();
        
    }

    /**
     * Queues one more run of this worker with the same input data and requires a network
     * connection. Hour and minute default to 6 and 0 when absent, and the tag combines reportKey,
     * the alarm number and the time.
     */
    private void scheduleNextRun(Data inputData) {
        Constraints.Builder builder = new Constraints.Builder();

        Constraints constraints = builder.setRequiredNetworkType(NetworkType.CONNECTED).build();

        int hourS = inputData.getInt("hourS", 6);
        int minuteS = inputData.getInt("minuteS", 0);
        int alarmNoS = inputData.getInt("alarmNoS", 0);

        long delayMillis = AlarmSettingActivity.computeDelayMillis(hourS, minuteS);
        String alarmTag = AlarmSettingActivity.buildAlarmTag(WidgetHelper.reportKey, alarmNoS, hourS, minuteS);

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(WorkerSpecialReport.class)
                        .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                        .setConstraints(constraints).setInputData(inputData).addTag(alarmTag).build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    /**
     * Posts the remoteViews layout as the notification body; tapping it opens MainActivity and
     * dismisses the notification.
     */
    void showNotification() {

        Intent launchIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, launchIntent,
                PendingIntent.FLAG_IMMUTABLE);


        // Channels exist from Android O on; creating an existing channel id again leaves that
        // channel as it is, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "foreground_specialreport_alarm";

            NotificationChannel channel = new NotificationChannel(channelId,
                    "forground specialreport channel", NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        // Uses the same channel id as created above, which on Android O and later must match for
        // the notification to show.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "foreground_specialreport_alarm");

        builder.setSmallIcon(R.drawable.ic_warning)
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 10 makes each new warning replace the previous one instead of stacking.
        manager.notify(10, builder.build());
    }

    /**
     * Maps a full province name to its short form. A null or unlisted name is returned as it is.
     */
    public String shortenSidoName(String sidoName) {
        // Rebuilt on every call; the null check below comes first because Hashtable.containsKey
        // throws on a null key.
        Map<String, String> sidoMap = new Hashtable<String, String>() {
            {
                put("서울특별시", "서울");
                put("부산광역시", "부산");
                put("대구광역시", "대구");
                put("인천광역시", "인천");
                put("광주광역시", "광주");
                put("대전광역시", "대전");
                put("울산광역시", "울산");
                put("경기도", "경기");
                put("강원도", "강원");
                put("충청북도", "충북");
                put("충청남도", "충남");
                put("전라북도", "전북");
                put("전라남도", "전남");
                put("경상북도", "경북");
                put("경상남도", "경남");
                put("제주특별자치도", "제주");
                put("세종특별자치시", "세종");
            }
        };

        if (sidoName != null && sidoMap.containsKey(sidoName)) {
            return sidoMap.get(sidoName);
        }

        return sidoName;
    }

 }
