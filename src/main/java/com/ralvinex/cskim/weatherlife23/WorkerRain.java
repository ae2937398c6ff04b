/*
 * Runs as a WorkManager job that queues its own next run, loads weather for the saved location,
 * and posts a notification when rain or snow is falling or forecast. WeatherFetchTask returns
 * current conditions to updateRainMessage. That method classifies the present sky first and, if it
 * is dry, scans the hourly forecast for the first wet hour. A code below 3 fills the RemoteViews
 * and posts the notification, while code 3 means no precipitation and nothing is shown. context,
 * location and views are set in doWork and shared by the later steps.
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

import java.util.concurrent.TimeUnit;

import app.weather.LocationInfo;

public class WorkerRain extends Worker {
    /**
     * Set first in doWork and used by every later call, including the fetch callback.
     */
    Context context;
    /**
     * Read by fetchRainForecast for the query and by updateRainViews for the place name.
     */
    LocationInfo location;
    RemoteViews views;

    public WorkerRain(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        try {
            context = getApplicationContext();
            scheduleRainAlarm(getInputData());
            views = new RemoteViews(context.getPackageName(), R.layout.service_pour_rain_alarm);
            // With no saved location, loadCurrentLocation gives its default location, so the fetch
            // still runs. The next run is already queued by then.
            if(location == null) location = WidgetHelper.loadCurrentLocation(context);
            fetchRainForecast();
            return Result.success();

        }catch (Exception e) {
            android.util.Log.d("kimi", "WorkerRain 에러!!");
            return Result.failure();
        }
    }

    private void scheduleRainAlarm(final Data inputData) {
        Constraints myConstraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

        // Input data is passed on so each run keeps hourS, minuteS and alarmNoS (defaults 6, 0,
        // 0); the tag is built from rainKey and those values.
        final OneTimeWorkRequest myRequest = new OneTimeWorkRequest.Builder(WorkerRain.class)
                .setInitialDelay(AlarmSettingActivity.computeDelayMillis(inputData.getInt("hourS", 6), inputData.getInt("minuteS", 0)), TimeUnit.MILLISECONDS)
                .setConstraints(myConstraints)
                .setInputData(inputData)
                .addTag(AlarmSettingActivity.buildAlarmTag(WidgetHelper.rainKey, inputData.getInt("alarmNoS", 0), inputData.getInt("hourS", 6), inputData.getInt("minuteS", 0)))
                .build();
        WorkManager.getInstance(context).enqueue(myRequest);
    }

    private void fetchRainForecast() {
        // With no location, nothing is fetched and no notification follows.
        if(location == null) return;
        // Only onWeatherDataLoaded does work; the other callbacks are empty. The dong code and the
        // region name both come from the same saved location.
        new WeatherFetchTask(context,
                new WeatherCallback() {
                    @Override
                    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather current, WeatherFetchTask.ForecastData forecast) {
                        updateRainMessage(current);
                    }
                    @Override
                    public void onDataReady() {
                    }
                    @Override
                    public void onLocationChanged(int index, LocationInfo currentLocation) {
                    }
                },location.dongCode,2).execute(location.regionName);
    }

    public void updateRainMessage(WeatherFetchTask.CurrentWeather current) {
        String myText = null;
        // 3 means no rain or snow. It stays 3 when current is null or has five or fewer summary
        // lines, so no notification is posted.
        int code = 3;
        // Index 0 is the main image and the small icon, and index 1 is the second image. The
        // heavy-rain default stays when the summary line already gives rain, snow or both.
        int[] imgs = {R.drawable.weather1_rain_heavy, R.drawable.weather1_rain_top};

        if (current != null && current.summaryLines.size() > 5) {
            // The summary line at index 5 is classified first. Codes 0 to 2 give the
            // present-weather texts and skip the hourly scan.
            code = classifyWeather(current.summaryLines.get(5));
            if(code == 0) {
                myText = "비가 옵니다";
            } else if (1 == code) {
                myText = "눈이 옵니다";
            } else if (2 == code) {
                myText = "눈/비가 옵니다";
            } else { // 강수 없음
                code = 3;
                int alertStartTime = 0;
                try{
                    // The first forecast hour decides morning or afternoon; an unparseable value
                    // counts as 0, which gives 오전에.
                    alertStartTime = Integer.parseInt(current.hours.get(0));
                } catch(Exception e) { e.printStackTrace();}
                String alertStartString = (alertStartTime < 12) ? "오전에" : "오후에";

                String day = null;
                // Example: hours 09, 12, 15 with day labels 오늘, -, - start as 오전에. At 12 the label
                // flips to 오후에, and if that hour's sky gives code 0 the text reads 오늘 오후에 비 예보가
                // 있습니다. Hour 03 flips 오후에 back to 오전에, and a dash keeps the last day label.
                for(int i = 0; i < current.hours.size(); i++) { // 비, 눈 예보 시간과 내용
                    if(!"-".equals(current.dayLabels.get(i))) day = current.dayLabels.get(i);
                    String hour = current.hours.get(i);
                    if("오전에".equals(alertStartString) && "12".equals(hour)) alertStartString = "오후에";
                    else if("오후에".equals(alertStartString) && "03".equals(hour)) alertStartString = "오전에";

                    // The loop breaks at the first wet hour, so code holds that hour's value. If
                    // no hour is wet, code ends as the last hour's 3, and an empty list keeps the
                    // 3 set above.
                    code = classifyWeather(current.skyTexts.get(i));
                    if(code == 0) {
                        myText = day + " " + alertStartString + " 비 예보가 있습니다";
                        imgs[0] = R.drawable.weather1_rain_little;
                        break;
                    } else if(1 == code) {
                        myText = day + " " + alertStartString + " 눈 예보가 있습니다";
                        imgs[0] = R.drawable.weather1_snow_little;
                        break;
                    } else if(2 == code) {
                        myText = day + " " + alertStartString + " 눈/비 예보가 있습니다";
                        imgs[0] = R.drawable.weather1_rain_snow;
                        break;
                    }
                }
            }
        }

        try{
            // Views are filled before posting because the notification uses them as its content.
            if(code < 3) {
                Log.d("kimi", "레인 알람 울림");
                updateRainViews(myText, imgs);
                showRainNotification(imgs[0]);
            }else{
                Log.d("kimi", "레인 알람 울리지 않음");
            }
        } catch (Exception e) { e.printStackTrace();}
    }
    /**
     * Maps the icon set's iconType to an alert code: 4, 5 or 9 give 0; 6 or 7 give 1; 8 gives
     * 2; any other value gives 3.
     */
    private int classifyWeather(String sky) {
        int iconType = WeatherHelper.loadInstance(context).getIconSetFor(context, sky, false).iconType;
        if(iconType == 4 || iconType == 5 || iconType == 9) return 0; // 비
        else if(iconType == 6 || iconType == 7 ) return 1;// 눈
        else if(iconType == 8) return 2;// 눈/비
        else return 3;
    }

    void updateRainViews(String myText, int[] imgs) {
        views.setInt(R.id.rainalarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
        // Depends on location having been set in doWork.
        views.setTextViewText(R.id.rainalarm_dong_name, location.dongName);
        views.setImageViewResource(R.id.rain_image, imgs[0]);
        views.setImageViewResource(R.id.rain_imageF, imgs[1]);
        views.setTextViewText(R.id.rainalarm_text, myText);
    }

    /* Showing When Notification */
    void showRainNotification(int imageId) {
        // Open MainActivity on Notification Click
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_IMMUTABLE);
        // Create Notification using NotificationCompat.Builder
        // Create Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ONE_ID);
        // The small icon is the chosen weather image, so it matches the condition shown.
        builder.setSmallIcon(imageId)
                .setContent(views)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 10, so a later post with the same id from this app replaces the one
        // shown.
        notificationManager.notify(10, builder.build());
    }

    private static final String CHANNEL_ONE_NAME = "forground dustforecast channel";
    private static final String CHANNEL_ONE_ID = "foreground_dustforecast_alarm";
}
