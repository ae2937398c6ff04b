/*
 * Runs a dust-level alarm as a started service that shows its result in a custom notification.
 * Each start rebuilds the views and the notification builder, then starts a DustFetchTask for one
 * dong. The dong is the stored location when automatic search is on, otherwise the saved list
 * entry. A first notification is posted straight away. When updateDustNotification receives the
 * two dust values, it grades them, fills the views and checks the grades against the user's
 * threshold. It then either leaves the notification detached from the service or removes it. The
 * builder and remoteViews fields are shared between these steps, so startForegroundAlarm must run
 * before any notification is shown.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ServicePourDustAlarm extends Service implements DustDataListener {

    /**
     * Null until startForegroundAlarm creates it, so showForegroundNotification must not run
     * before that method.
     */
    NotificationCompat.Builder builder;
    /**
     * Used for both startForeground and cancel, so the dust notification is always replaced or
     * removed as one entry; the rain and forecast services use 20 and 30.
     */
    int notificationId = 10;
    /**
     * Replaced on every start; updateDustNotification creates it only if it is still null.
     */
    RemoteViews remoteViews;

    /**
     * Returns the stored dongData object only when the autoSearch preference is true; otherwise it
     * returns null, which sends the caller to the saved list.
     */
    public DongInfo loadAutoSearchDong(Context context) {

        // 내 위치 사용하는 경우에는 여기서 처리
        SharedPreferences pref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        Boolean autoSearch = pref.getBoolean("autoSearch", false);
        DongInfo autoSearchDong = null;

        if (autoSearch) {
            autoSearchDong = (DongInfo) DataStore.getInstance().read(context, "dongData");
        }
        return autoSearchDong;

    }

    // 알림 기준: 0 항상, 1 보통 이상, 2 나쁨 이상, 3 매우나쁨
    boolean shouldAlert(int index, String text, String texto) {
        switch (index) {
            case 0:
                return true;
            case 1:
                return !"좋음".equals(text) || !"좋음".equals(texto);
            case 2:
                return "나쁨".equals(text) || "나쁨".equals(texto) || "매우나쁨".equals(text) || "매우나쁨".equals(texto);
            case 3:
                return "매우나쁨".equals(text) || "매우나쁨".equals(texto);
        }
        return false;
    }

    /**
     * If neither source gives a dong, no task is started and nothing is fetched.
     */
    void fetchDust() {

        Context context = getApplicationContext();

        // 자동검색을 한 경우
        DongInfo autoSearchDong = loadAutoSearchDong(context);

        if (autoSearchDong == null) {
            autoSearchDong = getDongFromList(context);
        }

        if (autoSearchDong != null) {
            // Passes this service as the listener, so the fetched values come back to its callback
            // methods.
            DustFetchTask fetchtask = new DustFetchTask(getApplicationContext(), this, true, autoSearchDong);
            fetchtask.execute();
        }
    }

    /**
     * Raw result lists are not used here; the notification is driven only by
     * updateDustNotification.
     */
    @Override
    public void onDustDataLoaded(ArrayList<HashMap<String, String>> result) {
    }


    /**
     * The index comes from mPosition, default 0. If it is past the end of the list the first entry
     * is used: with 3 saved dongs and position 5, index 0 is returned.
     */
    public DongInfo getDongFromList(Context context) {

        // 자동검색 정보가 없으면, shared preference에서 mPosition을 찾아본다
        SharedPreferences pref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        int position = pref.getInt("mPosition", 0);
        ArrayList<DongInfo> dongList = DataStore.getInstance().readList(this, "dongFileName.obj");

        if (dongList == null || dongList.isEmpty()) {
            return null;
        }

        if (dongList.size() > position) {
            DongInfo d = dongList.get(position);
            Log.d("kimi", "알람 동이름입니다 >> " + d.name);
            return d;
        } else {
            DongInfo d = dongList.get(0);
            Log.d("kimi", "알람 동이름입니다 >> " + d.name);
            return d;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("kimi", "더스트알람 서비스의 onBind 실행됨");
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("kimi", "더스트알람 서비스의 oncreate 실행됨");

    }

    /**
     * Every start request rebuilds the views and builder and begins a new fetch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("kimi", "더스트알람 서비스의 onStartCommand 실행됨");

        startForegroundAlarm();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void updateDustNotification(DongInfo dongInfo, ArrayList<String> dustDataList) {
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        // With no saved choice the threshold is 2, so the alert fires only at "나쁨" or worse.
        int dustKind = pref.getInt("dustIndex", 2);

        //  정부 기준 사용량 불러오기
        SharedPreferences pref1 = context.getSharedPreferences("weatherImageSetting", Context.MODE_PRIVATE);
        // Read from a separate preference file and passed as the grading option for each of the
        // two values.
        Boolean korDustRef = pref1.getBoolean("korDustRef", true);

        DustGrader dustGrader = new DustGrader();
        // Stays true only if the second value parses and grades; without it no alert is shown
        // whatever the threshold.
        boolean cho = true;
        String text = "-";
        String texto = "-";
        String textoRaw = " ";
        String textRaw = " ";

        // 코리아도 약간 특이로운(?) 등급을 인식해야 할때
        try {
            // Any failure here, such as an empty list or a non-numeric string, falls to the catch
            // and shows the server-not-provided label. For "35", the parsed 35.0 is graded with
            // option 0.
            textRaw = dustDataList.get(0);
            float misedustTempF = Float.parseFloat(textRaw);
            dustGrader.setOption(0, korDustRef);
            text = dustGrader.toGrade(misedustTempF);

        } catch (Exception e) {
            textRaw = " ";
            text = "서버 미제공";
        }

        if (remoteViews == null) remoteViews = new RemoteViews(getPackageName(), R.layout.service_pour_forground_alarm);

        // 배경색 설정
        remoteViews.setInt(R.id.alarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
        remoteViews.setTextViewText(R.id.foreground_dong_name, dongInfo.name);

        // 현재 시간 알아내기
        Calendar cal = Calendar.getInstance();
        // Formats an AM/PM marker before the hour in the Korean locale; 14:05 becomes "오후 2:05".
        SimpleDateFormat dateFormat = new SimpleDateFormat("a h:mm", Locale.KOREA);
        String currentDate = dateFormat.format(cal.getTime());
        remoteViews.setTextViewText(R.id.pub_date, currentDate);

        // Shows the raw value, two spaces, then the grade, e.g. "35  보통".
        remoteViews.setTextViewText(R.id.misedust0, textRaw + "  " + text);

        // Only the four known grades get a color; other labels keep the layout's own text color.
        if ("좋음".equals(text))
            remoteViews.setTextColor(R.id.misedust0, Color.parseColor("#36B1C0"));
        else if ("보통".equals(text)) {
            remoteViews.setTextColor(R.id.misedust0, Color.parseColor("#87B000"));
        } else if ("나쁨".equals(text)) {
            remoteViews.setTextColor(R.id.misedust0, Color.parseColor("#E9B841"));
        } else if ("매우나쁨".equals(text)) {
            remoteViews.setTextColor(R.id.misedust0, Color.parseColor("#E9002B"));
        }

        // On failure texto keeps "-" and the views show a blank value with that dash.
        try {
            textoRaw = dustDataList.get(1);
            float misedustTempO = Float.parseFloat(textoRaw);
            dustGrader.setOption(1, korDustRef);
            texto = dustGrader.toGrade(misedustTempO);
            remoteViews.setTextViewText(R.id.chomisedust0, textoRaw + "  " + texto);


            if ("좋음".equals(texto))
                remoteViews.setTextColor(R.id.chomisedust0, Color.parseColor("#36B1C0"));
            else if ("보통".equals(texto)) {
                remoteViews.setTextColor(R.id.chomisedust0, Color.parseColor("#87B000"));
            } else if ("나쁨".equals(texto)) {
                remoteViews.setTextColor(R.id.chomisedust0, Color.parseColor("#E9B841"));
            } else if ("매우나쁨".equals(texto)) {
                remoteViews.setTextColor(R.id.chomisedust0, Color.parseColor("#E9002B"));
            }

        } catch (Exception e) {
            cho = false;
            textoRaw = " ";
            remoteViews.setTextViewText(R.id.chomisedust0, textoRaw + "  " + texto);


        }

        // The threshold compares both grades; the alert path also requires cho.
        boolean needToAlert = shouldAlert(dustKind, text, texto);
        if (cho && needToAlert) {
            Log.d("kimi", "더스트 알람 울림 >> " + cho + "/" + needToAlert);
            showForegroundNotification();
            // Detaching keeps the notification on screen after the service leaves the foreground;
            // stopForeground(false) keeps it on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //안드로이드 버전이 오레오 이상인가 아닌가를 구분해서
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
            }
        } else {
            Log.d("kimi", "더스트 알람 울리지 않음 >> " + cho + "/" + needToAlert);
            // Removes the foreground notification, and the cancel clears id 10 as well.
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }


    }

    /**
     * Uses the shared builder and the current remoteViews. Request code 0 keeps this PendingIntent
     * apart from codes 1 and 2 in the other alarm services.
     */
    void showForegroundNotification() {
        //포그라운드 서비스 실행과 노티피케이션
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(R.drawable.dust_icon);
        builder.setContent(remoteViews);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        // Reusing the same id replaces the notification posted earlier instead of adding a second
        // one.
        startForeground(notificationId, notification);

    }

    /**
     * Order matters: views and channel come first, then the builder that
     * showForegroundNotification needs, then the fetch. The notification is posted right after the
     * fetch starts so startForeground is called during this start request.
     */
    void startForegroundAlarm() {
        remoteViews = new RemoteViews(getPackageName(), R.layout.service_pour_forground_alarm);
        String CHANNEL_ID = "foreground_dust_alarm";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //안드로이드 버전이 오레오 이상인가 아닌가를 구분해서

            // Low importance; creating a channel that already exists leaves its user-changed
            // settings in place.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "foreground dust alarm",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        fetchDust();
        showForegroundNotification();

    }
}
