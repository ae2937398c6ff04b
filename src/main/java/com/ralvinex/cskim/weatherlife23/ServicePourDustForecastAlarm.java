/*
 * Fetches a dust forecast text and shows it in a custom notification. Each start creates the
 * channel and builder, starts a DustForecastTask and posts a first notification at once. In the
 * background the task reads the first list entry of a JSON response. If that text is empty, it
 * loads a forecast web page and takes the text of its first "txtbox" element. onPostExecute then
 * calls updateForecast on the main thread. That method either fills the views and leaves the
 * notification detached, or removes it. forecastText is written by the background task and read on
 * the main thread after it finishes.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ServicePourDustForecastAlarm extends Service {

    NotificationCompat.Builder builder;
    /**
     * Shared by startForeground and cancel for this alarm; distinct from the dust (10) and rain
     * (20) alarms.
     */
    int notificationId = 30;
    RemoteViews remoteViews;
    /**
     * Null until a fetch stores text; updateForecast treats null like a failed fetch.
     */
    String forecastText;


    /**
     * A new task object is made for every fetch, because an AsyncTask instance can be executed
     * only once.
     */
    void startFetchTask() {
        DustForecastTask fetchtask = new DustForecastTask();
        fetchtask.execute();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    void showNotification() {
        //포그라운드 서비스 실행과 노티피케이션
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 2 keeps this PendingIntent separate from those of the dust and rain alarms.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.dust_icon);
        builder.setContent(remoteViews);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        startForeground(notificationId, notification);
    }

    /**
     * The builder must exist before showNotification runs; the fetch runs asynchronously, so the
     * first notification goes out before any forecast text arrives.
     */
    void initForegroundAlarm() {
        remoteViews = new RemoteViews(getPackageName(), R.layout.service_pour_dustforecast_alarm);
        String CHANNEL_ID = "foreground_dustforecast_alarm";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //안드로이드 버전이 오레오 이상인가 아닌가를 구분해서

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "forground dustforecast channel",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        startFetchTask();
        showNotification();
    }

    /**
     * Shows the forecast only when the task returned true and forecastText is set; otherwise it
     * drops the foreground state and cancels id 30.
     */
    void updateForecast(boolean b) {
        if (b && forecastText != null) {
            Log.d("kimi", "더스트포캐스트 알람 울림");
            // 현재 시간 알아내기
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("a h:mm", Locale.KOREA);
            String currentDate = dateFormat.format(cal.getTime());

            remoteViews.setInt(R.id.dustforecast_alarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
            remoteViews.setTextViewText(R.id.dust_forecastalarm_pub_date, currentDate);
            remoteViews.setTextViewText(R.id.dust_forecast_alarm_text, forecastText);
            showNotification();
            // Detaching keeps the filled notification visible after the service leaves the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //안드로이드 버전이 오레오 이상인가 아닌가를 구분해서
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
            }


        } else {
            Log.d("kimi", "더스트포캐스트 알람 울리지 않음");
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start request repeats the whole setup and fetch.
        initForegroundAlarm();
        return super.onStartCommand(intent, flags, startId);
    }

    private class DustForecastTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                String url = "http://www.airkorea.or.kr/web/mForecastAjax";
                // ignoreContentType lets Jsoup return a JSON body, which it would otherwise reject
                // as not being HTML.
                String result = Jsoup.connect(url).ignoreContentType(true).execute().body();

                JSONObject jsonObject = new JSONObject(result);
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                // Only the first entry is used; an empty list throws and ends in false.
                JSONObject objectPreview = jsonArray.getJSONObject(0);
                forecastText = objectPreview.getString("INFORM_OVERALL");

                // 여기서 실패면.. jsoup 통한 웹페이지 오픈 후, 텍스트 획득
                if ("".equals(forecastText)) {

                    String dustForecastUrl = "http://www.airkorea.or.kr/web/dustForecast";
                    Document dustForecastDoc = Jsoup.connect(dustForecastUrl).get();

                    try {

                        String dateText = dustForecastDoc.select("p").get(0).text();
                        // 20이후로 오는 리스트 중 첫번째 획득
                        dateText = dateText.split("20")[1];
                        dateText = dateText.split("\\(")[0];
                        dateText = "20" + dateText.trim();

                        final String regdate = dateText;
                        final String hour = regdate.split("시")[0].split("일")[1].trim();

                        final int startAt = Integer.valueOf(hour);

                    } catch (Exception e) {
                        // hour 정보를 획득하지 못했을때
                        e.printStackTrace();
                    }


                    // Takes the text of the first "txtbox" element; if none exists, get(0) throws
                    // and the task returns false.
                    Elements aElement = dustForecastDoc.getElementsByClass("txtbox");
                    forecastText = aElement.get(0).text();
                }

            } catch (Throwable e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            updateForecast(result);
        }


    }
}
