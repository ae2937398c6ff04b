/*
 * Runs a precipitation alarm as a started service. Each start saves the service as context,
 * creates the channel and builder, picks a dong and starts a RainFetchTask with the dong's grid
 * coordinates. The notification is posted at once. onRainDataLoaded grades the code at index 5
 * first. If that shows rain, snow or sleet, it says so directly. Otherwise it scans the hourly
 * precipitation types for the first hour with precipitation and builds a phrase from that hour's
 * day and AM/PM. If a grade below 3 is found the views are filled and the notification left
 * detached; otherwise it is removed. The dong and context fields are shared between the fetch, the
 * callback and the view update.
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

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ServicePourRainAlarm extends Service implements RainDataListener {

    NotificationCompat.Builder builder;
    int notificationId = 20;
    RemoteViews remoteViews;
    /**
     * Set by fetchRain, through getDongFromList when needed, and read by updateRemoteViews for the
     * place name.
     */
    DongInfo dong;
    /**
     * Set in onStartCommand; getRainGrade depends on it, so it is null until the first start.
     */
    Context context;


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

    /**
     * Tries the stored auto-search location first and then the saved list; with no dong, no task
     * is started.
     */
    void fetchRain() {

        // 자동검색을 한 경우
        dong = loadAutoSearchDong(this);

        if (dong == null) {
            dong = getDongFromList();
        }

        if (dong != null) {
            // The service is passed both as context and as listener. gridX and 2 go to the
            // constructor, and gridY goes to execute.
            RainFetchTask fetchtask = new RainFetchTask(this, this, dong.gridX, 2);
            fetchtask.execute(dong.gridY);
        }
    }

    @Override
    public void onDongChanged(int type, DongInfo dong) {

    }

    @Override
    public void onFetchFinished() {
    }

    /**
     * Also assigns the dong field. On an empty or missing list it returns the current field, which
     * is null when called from fetchRain. A position past the end falls back to index 0.
     */
    public DongInfo getDongFromList() {

        // 자동검색 정보가 없으면, shared preference에서 mPosition을 찾아본다
        SharedPreferences pref = getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        int position = pref.getInt("mPosition", 0);
        ArrayList<DongInfo> dongList = DataStore.getInstance().readList(this, "dongFileName.obj");

        if (dongList == null || dongList.isEmpty()) {
            return dong;
        }


        if (dongList.size() > position) {
            dong = dongList.get(position);
            Log.d("kimi", "알람 동이름입니다 >> " + dong.name);
        } else {
            dong = dongList.get(0);
            Log.d("kimi", "알람 동이름입니다 >> " + dong.name);
        }


        return dong;
    }

    @Override
    public void onRainDataLoaded(RainForecastData result, RainFetchError error) {

        // Grade 3 means no precipitation. It stays 3 when result is null or has 5 or fewer codes,
        // which leads to the removal path.
        int grade = 3;
        String rainText = null;
        // Index 0 is the main image and index 1 the second image in the layout; a forecast match
        // swaps only index 0.
        int[] imageId = {R.drawable.weather1_rain_heavy, R.drawable.weather1_rain_top};

        // Needs at least 6 codes, because the code at index 5 decides whether the text reports
        // present precipitation.
        if (result != null && result.codes.size() > 5) {
            grade = getRainGrade(result.codes.get(5));


            if (grade == 0) {
                rainText = "비가 옵니다";

            } else if (1 == grade) {
                rainText = "눈이 옵니다";

            } else if (2 == grade) {
                rainText = "눈/비가 옵니다";

            } else {
                // 시간대별 예보에서 처음 강수가 있는 시점을 찾는다
                String ampm = "오전에";
                int hourStart;

                // 시작시간
                try {
                    // A missing or non-numeric first hour counts as 0, so the scan starts in the
                    // morning.
                    hourStart = Integer.parseInt(result.hours.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                    hourStart = 0;
                }

                // 시작시간(am24)에 따라서 ampm 상태 변화
                if (hourStart < 12) ampm = "오전에";
                else ampm = "오후에";

                // 날씨 일자
                String day = null;

                // Walks the hours in order. A day entry of "-" keeps the last real day label. The
                // AM/PM label flips at exactly "12" (to PM) and "03" (to AM). Hours 09, 12, 15
                // starting at 9 read 오전에, then 오후에 from "12" on. It assumes days and pty are at
                // least as long as hours.
                for (int dataCount = 0; dataCount < result.hours.size(); dataCount++) {


                    if (!"-".equals(result.days.get(dataCount))) {
                        day = result.days.get(dataCount);
                    }

                    String hour = result.hours.get(dataCount);
                    // 분석중인 시간 자리의 ampm 변화시키기
                    if ("오전에".equals(ampm) && "12".equals(hour)) ampm = "오후에";
                    else if ("오후에".equals(ampm) && "03".equals(hour)) ampm = "오전에";

                    grade = getRainGrade(result.pty.get(dataCount));

                    // The first hour with precipitation wins because of break. If no hour matches,
                    // grade ends as 3 from the last entry and the notification is removed.
                    if (grade == 0) {
                        rainText = day + " " + ampm + " " + "비 예보가 있습니다";
                        imageId[0] = R.drawable.weather1_rain_little;
                        break;
                    } else if (1 == grade) {
                        rainText = day + " " + ampm + " " + "눈 예보가 있습니다";
                        imageId[0] = R.drawable.weather1_snow_little;
                        break;
                    } else if (2 == grade) {

                        rainText = day + " " + ampm + " " + "눈/비 예보가 있습니다";
                        imageId[0] = R.drawable.weather1_rain_snow;
                        break;
                    }

                }
            }

        }


        // When error is set the blank notification posted at start is removed.
        if (error != null) {
            stopForeground(true);
        } else {
            // Any exception while updating the views or posting is only printed, leaving the
            // earlier notification as it was.
            try {
                // Below 3 means precipitation was found either at index 5 or in the hourly scan.
                if (grade < 3) {
                    Log.d("kimi", "레인 알람 울림");
                    updateRemoteViews(rainText, imageId);
                    showNotification(R.drawable.weather1_cloudy);
                    // Detaching keeps the filled notification visible once the service leaves the
                    // foreground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //안드로이드 버전이 오레오 이상인가 아닌가를 구분해서
                        stopForeground(STOP_FOREGROUND_DETACH);
                    } else {
                        stopForeground(false);
                    }

                } else {
                    Log.d("kimi", "레인 알람 울리지 않음");
                    // Drops the foreground state and cancels id 20 in case the notification
                    // remains.
                    stopForeground(true);
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(notificationId);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    // 강수 형태 등급: 0 비, 1 눈, 2 눈/비, 3 없음
    private int getRainGrade(String result) {

        int iconNumber = ForecastProvider.getInstance(context).getRainForecast(context, result, false).code;


        if (iconNumber == 4 ||
                iconNumber == 5 ||
                iconNumber == 9) {
            return 0;
        } else if (iconNumber == 6 ||
                iconNumber == 7) {
            return 1;
        } else if (iconNumber == 8) {
            return 2;
        } else return 3;


    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("kimi", "레인알람 서비스의 onBind 메소드 실행됨 ");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("kimi", "레인알람 서비스의 onCreate 메소드 실행됨 ");
    }

    /**
     * Reads dong.name, so it must run only after a dong was found; the callback reaches it only
     * when a fetch was started for a dong.
     */
    void updateRemoteViews(String rainText, int[] imageId) {
        remoteViews.setInt(R.id.rainalarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
        remoteViews.setTextViewText(R.id.rainalarm_dong_name, dong.name);

        // 현재 시간 알아내기
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("a h:mm", Locale.KOREA);
        String currentDate = dateFormat.format(cal.getTime());
        remoteViews.setTextViewText(R.id.rainalarm_pub_date, currentDate);
        remoteViews.setImageViewResource(R.id.rain_image, imageId[0]);
        remoteViews.setImageViewResource(R.id.rain_imageF, imageId[1]);
        remoteViews.setTextViewText(R.id.rainalarm_text, rainText);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("kimi", "레인알람 서비스의 onStartCommand 메소드 실행됨 ");
        // Must be set before startForegroundAlarm, because grading the fetched data uses this
        // field.
        this.context = this;
        startForegroundAlarm();


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The small icon is passed in. Request code 1 keeps this PendingIntent apart from the dust and
     * forecast alarms.
     */
    void showNotification(int source) {
        //포그라운드 서비스 실행과 노티피케이션
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(source);
        builder.setContent(remoteViews);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        startForeground(notificationId, notification);
    }

    /**
     * The views and channel are set up first, then the builder that showNotification uses, and
     * only after that the fetch.
     */
    void startForegroundAlarm() {
        remoteViews = new RemoteViews(getPackageName(), R.layout.service_pour_rain_alarm);
        String CHANNEL_ID = "foreground_rain_alarm";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //안드로이드 버전이 오레오 이상인가 아닌가를 구분해서

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "forground rain channel",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Vibration is turned off only for this channel; the dust channels leave the default.
            channel.enableVibration(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        fetchRain();
        // The fetch is asynchronous. The notification is posted now and updated or removed in
        // onRainDataLoaded. With no dong nothing is fetched, so it is removed at once.
        showNotification(R.drawable.weather1_cloudy);
        if (dong == null) stopForeground(true);
    }
}
