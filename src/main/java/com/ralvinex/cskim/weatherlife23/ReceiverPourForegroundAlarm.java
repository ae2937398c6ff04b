/*
 * After a reboot, reads four saved lists of alarm points from files and queues one delayed
 * WorkManager job for each point, so each alarm fires again at its clock time. onReceive acts only
 * on the boot broadcast and hands off to rescheduleAll. rescheduleAll walks the rain, dust, dust
 * forecast and special report lists in turn, passing each point to enqueueWorker with that list's
 * alarm number, key and worker class. enqueueWorker gets the delay from minutesUntilAlarm and
 * clears any job under the same tag before queueing.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import app.weather.ObjectFileStore;

// 부팅시 스케줄된 작업을 다시 예약하기 위해 사용하는 리시버


public class ReceiverPourForegroundAlarm extends BroadcastReceiver {

    /**
     * Each list holds the result of the last file load in rescheduleAll; a null load leaves the
     * field null, and that category queues nothing.
     */
    ArrayList<GridPoint> foregroundRainList;
    ArrayList<GridPoint> foregroundDustList;
    ArrayList<GridPoint> foregroundDustForecastList;
    ArrayList<GridPoint> foregroundSpecialReportList;

    // 현재 시간과 알람시간을 비교해 분으로 리턴
    private int minutesUntilAlarm(GridPoint mPoint) {
        // gridX is read as the alarm's hour and gridY as its minute. Midnight is moved to 24 so it
        // counts as the end of today: for 0:30 at 23:50 the alarm is 24*60+30 = 1470, now is 1430,
        // and the delay is 40 minutes.
        int hour = mPoint.gridX;
        int minute = mPoint.gridY;
        if (hour == 0) {
            hour = hour + 24;
        }
        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteNow = calendar.get(Calendar.MINUTE);
        int minuteAlarm = hour * 60 + minute;
        int minuteCurrent = hourOfDay * 60 + minuteNow;
        int result = minuteAlarm - minuteCurrent;
        // A time already past today wraps to tomorrow: alarm 7:00 at 8:00 gives 420 - 480 = -60,
        // plus 1440 = 1380 minutes. An alarm equal to the current minute gives 0 and runs at once.
        if (result < 0) {
            result += 60 * 24;
        }
        return result;
    }

    // 알람 시각까지 지연시킨 뒤 네트워크가 연결되었을 때 실행되는 작업을 등록합니다
    private void enqueueWorker(Context context, GridPoint mPoint, int alarmNo, String key, OneTimeWorkRequest.Builder builder){
        // The tag and input data are AlarmSettingActivity's, so its list cancels the entry and the
        // worker queues its next day itself.
        String tag = AlarmSettingActivity.buildAlarmTag(key, alarmNo, mPoint.gridX, mPoint.gridY);
            // The job waits out its delay and then also waits for a connected network before it
            // runs.
            Constraints myConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // The hour, minute and alarm number go into the input data so the worker can tell
            // which alarm it is serving.
            OneTimeWorkRequest updateWorkRequest =
                    builder
                            .setInitialDelay(minutesUntilAlarm(mPoint), TimeUnit.MINUTES)
                            .setConstraints(myConstraints)
                            .setInputData(new Data.Builder().putInt("hourS", mPoint.gridX).putInt("minuteS", mPoint.gridY).putInt("alarmNoS", alarmNo).build())
                            .addTag(tag)
                            .build();

            // Work WorkManager kept across the reboot under the same tag is replaced.
            WorkManager.getInstance(context).cancelAllWorkByTag(tag);
            WorkManager.getInstance(context).enqueue(updateWorkRequest);
    }

    // 저장된 알람 포인트마다 OneTimeWorkRequest를 다시 예약하기
    // tag: AlarmSettingActivity.buildAlarmTag
    public void rescheduleAll(Context context){
        // 파일에 저장된 알람 포인트 리스트를 가져옵니다
        ObjectFileStore objectFileStore = ObjectFileStore.getInstance();
        // 1-1) 비 알람 예약 포인트 가져오기
        if(foregroundRainList == null){
            foregroundRainList = new ArrayList<>();
        }
        foregroundRainList = (ArrayList<GridPoint>) objectFileStore.loadObject(context, "foregroundRain.obj");
        if(foregroundRainList != null) {

            for (GridPoint mPoint : foregroundRainList) {
                // Alarm number 0 marks the rain list; the dust, dust forecast and special report
                // lists pass 1, 2 and 3.
                enqueueWorker(context, mPoint, 0, WidgetHelper.rainKey, new OneTimeWorkRequest.Builder(WorkerRain.class));
            }
        }
        // 1-2) 일반 미세먼지 알람 예약 포인트 가져오기
        if(foregroundDustList == null){
            foregroundDustList = new ArrayList<>();
        }
        foregroundDustList = (ArrayList<GridPoint>) objectFileStore.loadObject(context, "foregroundDust.obj");
        if(foregroundDustList != null) {

            for (GridPoint mPoint : foregroundDustList) {
                enqueueWorker(context, mPoint, 1, WidgetHelper.dustKey, new OneTimeWorkRequest.Builder(WorkerDust.class));
            }
        }
        // 1-3) 미세먼지 예보 알람 예약 포인트 가져오기
        if(foregroundDustForecastList == null){
            foregroundDustForecastList = new ArrayList<>();
        }
        foregroundDustForecastList = (ArrayList<GridPoint>) objectFileStore.loadObject(context, "foregroundDustForecast.obj");
        if(foregroundDustForecastList != null) {

            for (GridPoint mPoint : foregroundDustForecastList) {
                enqueueWorker(context, mPoint, 2, WidgetHelper.dustFKey, new OneTimeWorkRequest.Builder(WorkerDustForecast.class));
            }
        }
        // 1-4) 기상특보 알람 예약 포인트 가져오기
        if(foregroundSpecialReportList == null){
            foregroundSpecialReportList = new ArrayList<>();
        }
        foregroundSpecialReportList = (ArrayList<GridPoint>) objectFileStore.loadObject(context, "foregroundSpecialReport.obj");
        if(foregroundSpecialReportList != null) {

            for (GridPoint mPoint : foregroundSpecialReportList) {
                enqueueWorker(context, mPoint, 3, WidgetHelper.reportKey, new OneTimeWorkRequest.Builder(WorkerSpecialReport.class));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("kimi", "포그라운드리시버의 인텐트입니다 >> " + intent.getAction());

        // Any other action is only logged; only the boot broadcast reschedules.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            rescheduleAll(context);
        }
    }
}
