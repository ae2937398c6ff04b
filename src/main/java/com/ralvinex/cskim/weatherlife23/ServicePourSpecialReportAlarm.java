/*
 * A started service that reads a weather warning page in the background, keeps only the warnings
 * that mention the user's province, and shows them in a custom notification. onStartCommand calls
 * initNotification, which prepares the shared remoteViews and builder fields, starts
 * SpecialReportTask and posts a blank foreground notification at once. The task finishes later on
 * the main thread and passes its pieces to updateAlarm. updateAlarm finds a location, filters the
 * pieces, then either reposts the filled notification and detaches it or removes it. The fields
 * must be set before the task returns, which the order in initNotification ensures.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

public class ServicePourSpecialReportAlarm extends Service {
    RemoteViews remoteViews;
    NotificationCompat.Builder builder;

    /**
     * startForeground and manager.cancel both use this id, so the result replaces or removes the
     * placeholder rather than adding a second notification.
     */
    int notificationId = 40;

    /**
     * The page is fetched off the main thread; onPostExecute runs on the main thread only after
     * initNotification has returned.
     */
    private class SpecialReportTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... voids) {
            String[] specialReportArr = null;
            try {
                // http 커넥션 맺습니다
                final String url = "http://www.kma.go.kr/weather/warning/status.jsp";
                Document doc = Jsoup.connect(url).get();
                // get(0) throws if no matching element exists, and the Throwable catch turns that
                // or a network error into a null result.
                Element bodyElement = doc.select("dl.special_report_list2").get(0);
                String requestResult = bodyElement.select("dd").text();
                // The text is cut at every lowercase "o", and updateAlarm treats each piece as one
                // warning entry.
                specialReportArr = requestResult.split("o");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return specialReportArr;
        }

        @Override
        protected void onPostExecute(String[] specialReportArr) {
            super.onPostExecute(specialReportArr);
            if(specialReportArr != null){
                updateAlarm(specialReportArr);
            } else {
                // The fetch failed: the blank notification posted at start is removed.
                stopForeground(true);
            }
        }
    }

    /**
     * Only entries that contain the location's full or short province name are kept. For example,
     * with sidoName "경기도" the short name is "경기", so any entry containing "경기" adds the text
     * before its first colon.
     */
    private void updateAlarm(String[] specialReportArr){
        String specialReportString = "";
        String dongName = "";
        Context context = getApplicationContext();
        LocationInfo dongInfo = getDongData(context);

        // This fallback runs when auto search is off or no location object was stored; the saved
        // list and position are used instead.
        if(dongInfo == null) {
            ArrayList<LocationInfo> dongInfoList = ObjectFileStore.getInstance().loadList(context, "dongFileName.obj");
            SharedPreferences prefs = context.getSharedPreferences("prefFileName", MODE_PRIVATE);
            int position = prefs.getInt("mPosition", 0);

            if(dongInfoList != null && !dongInfoList.isEmpty()){
                // A position past the end of the list falls back to the first entry, so position 3
                // with 2 saved entries uses index 0.
                if(dongInfoList.size() <= position)
                    dongInfo = dongInfoList.get(0);
                else
                    dongInfo = dongInfoList.get(position);
            }
        }

        if(dongInfo != null){
            String siName = dongInfo.sidoName;
            dongName = dongInfo.dongName;
            String shortSiName = getShortRegionName(siName);

            if(specialReportArr != null && specialReportArr.length > 0){
                int cnt = 0;
                for(String report : specialReportArr){
                    if(report != null){
                        if(report.contains(siName) || report.contains(shortSiName)){
                            // An entry without a colon is kept whole.
                            String warning = report.split(":")[0];
                            // A newline goes only between entries, so two matches give "A\nB" with
                            // no trailing newline.
                            if(cnt > 0)
                                specialReportString += "\n";
                            specialReportString += warning;
                            cnt++;
                        }
                    }
                }
            }
        }

        // The string stays empty when no location was found or no entry matched; in that case the
        // else branch runs.
        if(!"".equals(specialReportString) && !specialReportString.isEmpty()) {
            Log.d("kimi", "기상특보 알람 울림");
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("a h:mm", Locale.KOREA);
            String pubDate = dateFormat.format(cal.getTime());

            remoteViews.setInt(R.id.specialreport_alarm_layout, "setBackgroundColor", Color.parseColor("#ECEFF1"));
            remoteViews.setTextViewText(R.id.dong_name, dongName);
            remoteViews.setTextViewText(R.id.dust_forecastalarm_pub_date, pubDate);
            remoteViews.setTextViewText(R.id.dust_forecast_alarm_text, specialReportString);

            // The filled view is reposted under the same id. Detaching then ends the foreground
            // state but leaves the notification on screen, and autoCancel removes it when tapped.
            startForegroundNotification();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
            }
        } else{
            Log.d("kimi", "기상특보 알람 울리지 않음");
            // This drops the foreground state together with the placeholder. cancel also removes a
            // notification left from an earlier detached run.
            stopForeground(true);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
    }

    /**
     * Returns null unless "autoSearch" is true. The stored "dongData" object is cast to
     * LocationInfo.
     */
    public LocationInfo getDongData(Context context) {

        SharedPreferences appPref = context.getSharedPreferences("prefFileName", MODE_PRIVATE);

        boolean autoSearch = appPref.getBoolean("autoSearch", false);

        if (autoSearch) {
            ObjectFileStore dataStore = ObjectFileStore.getInstance();
            LocationInfo dongInfo = (LocationInfo) dataStore.loadObject(context, "dongData");
            return dongInfo;
        }
        else
            return null;
    }

    /**
     * A new task is created on each call because an AsyncTask instance can be executed only once.
     */
    void fetchSpecialReport(){
        new SpecialReportTask().execute();
    }


    /**
     * A null or unknown name is returned as it is. The map is rebuilt on every call.
     */
    public String getShortRegionName(String siName) {
        // Double-brace initialisation creates an anonymous Hashtable subclass that is filled in
        // its instance initializer.
        final Map<String, String> siAliasName = new Hashtable<String, String>() {{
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
        }};

        String shortSiName = siName;

        if(siName != null){
            if(siAliasName.containsKey(siName)){
                shortSiName = siAliasName.get(siName);
            }
        }

        return shortSiName;
    }

    /**
     * The current contents of remoteViews are shown. On the first call from initNotification that
     * is the still-empty layout.
     */
    void startForegroundNotification() {

        // 상단바를 드래그 했을때 나오는 부분을 클릭시 메인화면으로 이동할 수 있게 하는 Intent이다.
        Intent intent = new Intent(this, MainActivity.class);
        // With request code 3 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // refresh its intent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 3, intent,
                PendingIntent.FLAG_UPDATE_CURRENT); // 클릭 이벤트를 위한 PendingIntent를 생성한다.

        // 상단바에 표시될 icon을 설정한다.
        builder.setSmallIcon(R.drawable.ic_warning);

        // 상단바에 표시될 View를 builder에 설정한다. 위에서 생성한 RemoteViews를 입력하면 된다.
        builder.setContent(remoteViews);

        // 클릭이벤트를 builder에 등록한다.
        builder.setContentIntent(pIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        startForeground(notificationId, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 알림 View와 채널, Builder를 준비하고 기상특보 조회를 시작한다.
    void initNotification() {
        // 상단바에 표시될 View를 정의하기 위해 RemoteViews 객체를 생성한다.
        remoteViews = new RemoteViews(getPackageName(), R.layout.service_pour_specialreport_alarm);

        // Oreo 버전 이후부터는 NotificationChannel을 생성해 주어야한다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "foreground_specialreport_alarm";
            String CHANNEL_NAME = "forground specialreport channel";

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // On Oreo and later the channel's low importance decides how the notification alerts,
            // not the builder's PRIORITY_HIGH. Creating a channel that already has this id does
            // not reset its importance.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // 상단바에 표시될 Notification Builder를 생성한다.
        builder = new NotificationCompat.Builder(this, "foreground_specialreport_alarm");

        fetchSpecialReport();
        // The foreground notification is posted before the fetch result arrives, so the service is
        // already in the foreground when updateAlarm later reposts or removes it.
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command rebuilds the view and builder and launches another fetch.
        initNotification();

        // The default start mode from Service is returned unchanged.
        return super.onStartCommand(intent, flags, startId);
    }
}
