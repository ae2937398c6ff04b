package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.weather.LocationInfo;
import app.weather.ProgressLineView;
import app.weather.SearchResultListener;

//타임 위젯 4*1 서비스
public class WidgetServiceTime2 extends WidgetServiceAbs implements SearchResultListener {
    /**
     * This update's values. Only onDustValuesLoaded fills it, and once it holds two or more values,
     * applyDustData stops applying search results for this update.
     */
    ArrayList<String> dustValues;
    // 먼지 검색 작업을 한 번만 실행하기 위한 카운터.
    int retryCount;
    // 위젯 아이디별 미세먼지 값
    HashMap<Integer, String> fineDustByWidget = new HashMap<>();
    // 위젯 아이디별 초미세먼지 값
    HashMap<Integer, String> ultraFineDustByWidget = new HashMap<>();

    // 컨텍스트와 작업자 설정을 상위 클래스에 위임합니다.
    public WidgetServiceTime2(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * 저장된 먼지 수치가 있으면 그 값으로, 없으면 전달된 값으로 위젯의 먼지 표시를 갱신합니다.
     */
    private void refreshWidget(int widgetId, ArrayList<String> dustValues) {
        // With fewer than two values nothing is drawn and finishLoading is not called. Only the
        // log line below runs.
        if (dustValues != null && dustValues.size() > 1) {
            String fineDust;
            String ultraFineDust;

            // A value stored by renderWeather wins when it parses as a number. A missing entry
            // makes parseFloat throw on null, so the passed list supplies the value instead.
            try {
                Float.parseFloat(fineDustByWidget.get(widgetId));
                fineDust = fineDustByWidget.get(widgetId);
            } catch (Exception e) {
                fineDust = dustValues.get(0);
            }
            try {
                Float.parseFloat(ultraFineDustByWidget.get(widgetId));
                ultraFineDust = ultraFineDustByWidget.get(widgetId);
            } catch (Exception e) {
                ultraFineDust = dustValues.get(1);
            }

            updateDustViews(remoteViews, fineDust, ultraFineDust);

            finishLoading();
        }

        Log.d("devlog", "업데이트 더스트 위젯 동 마지막입니다 >> " + widgetId + " : " + remoteViews);
    }


    // 날씨와 미세먼지 데이터 다운로드를 시작합니다.
    @Override
    public void fetchWeather() {
        new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(widgetConfig.regionName);
        new DustFetchTask(context, this, true, widgetConfig).execute();
    }

    /**
     * 제공된 날씨 데이터를 위젯의 지정된 뷰에 렌더링합니다.
     */
    @Override
    public void renderWeather(WeatherFetchTask.CurrentWeather weather) {
        setUpdateTime(remoteViews, 0);

        updateTimeViews();

        //최고/최저 기온
        if (weather.highTemp != null) {
            String highLow = weather.highTemp + "/" + weather.lowTemp;
            remoteViews.setTextViewText(R.id.tempMaxMin, highLow);
        }

        //먼지 관련
        fineDustByWidget.put(widgetId, weather.airIndex2);
        ultraFineDustByWidget.put(widgetId, weather.airIndex1);

        updateDustViews(remoteViews, weather.airIndex2, weather.airIndex1);

        super.renderWeather(weather);
    }


    /**
     * 먼지 검색 결과를 받아 위젯에 반영합니다.
     */
    @Override
    public void showResults(ArrayList<HashMap<String, String>> resultList) {

        Log.d("devlog", "dust 위젯 업데이트 실행되었습니다~");
        if (resultList != null && !resultList.isEmpty()) {
            applyDustData(resultList);
        }
    }

    /**
     * 받은 더스트 데이터를 처리하고 위젯에 반영합니다.
     */
    private void applyDustData(ArrayList<HashMap<String, String>> resultList) {
        // This local list hides the field of the same name, and the check below reads the field.
        ArrayList<String> dustValues = new ArrayList<>();
        if (this.dustValues == null || this.dustValues.size() < 2) {

            String region = new WeatherFragment().toShortRegionName(widgetConfig.sidoName);
            // The first result map holds fine dust and the second ultra-fine dust, both keyed by
            // short region name. A missing key adds null, which refreshWidget replaces with a
            // stored value when one parses.
            dustValues.add(resultList.get(0).get(region));
            dustValues.add(resultList.get(1).get(region));
            refreshWidget(widgetId, dustValues);
        }
    }


    // 마지막 새로 고침 시간을 저장하고 오늘 날짜를 표시합니다.
    private void updateTimeViews() {
        long lastUpdateTime = System.currentTimeMillis();
        SharedPreferences timePref = context.getSharedPreferences("prefTime", 0);
        timePref.edit().putLong("refreshTime41time2" , lastUpdateTime).apply();

        Calendar cal = Calendar.getInstance();
        // E with the Korean locale gives the one-character weekday, so the literal 요일 completes
        // it. Month and day have no leading zero.
        String strCurDate = new SimpleDateFormat("M월 d일 E요일", Locale.KOREA).format(cal.getTime());

        remoteViews.setTextViewText(R.id.day_of_week, strCurDate);

    }

    // 먼지 등급에 맞는 진행 막대 이미지를 만듭니다.
    private Bitmap createGaugeBitmap(float progress, String color) {
        int parsedColor = Color.parseColor(color);
        ProgressLineView gaugeView = new ProgressLineView(context);
        gaugeView.setProgress(progress, parsedColor);
        // Laying out at a fixed 100dp by 5dp gives the view a size without a parent, which the
        // drawing cache needs.
        gaugeView.layout(0, 0, dpToPx(100), dpToPx(5));
        gaugeView.setDrawingCacheEnabled(true);
        return gaugeView.getDrawingCache();
    }

    // 지정된 미세먼지 및 초미세먼지 수치를 위젯에 렌더링합니다.
    private void updateDustViews(RemoteViews remoteViews, String fineDustValue, String ultraDustValue) {

        SharedPreferences pref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        Boolean korRef = pref.getBoolean("korDustRef",true);//한국기준

        // Each value is parsed separately, so a non-numeric fine dust value does not stop the
        // ultra-fine views from updating. On failure the earlier text and gauge stay.
        try {
            WidgetHelper.DustGradeInfo gradeInfo = WidgetHelper.getDustGrade(0, korRef, Float.parseFloat(fineDustValue));
            String miseText = "미세  " + fineDustValue + " " + gradeInfo.grade;
            remoteViews.setTextViewText(R.id.fine_dust, miseText);
            this.bitmapBuffer = createGaugeBitmap(gradeInfo.progress, gradeInfo.color);
            remoteViews.setImageViewBitmap(R.id.mise_color, bitmapBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WidgetHelper.DustGradeInfo gradeInfo = WidgetHelper.getDustGrade(1,korRef, Float.parseFloat(ultraDustValue));
            String chomiseText ="초미세  " + ultraDustValue + " " + gradeInfo.grade ;
            remoteViews.setTextViewText(R.id.ultrafine_dust,chomiseText);
            this.bitmapBuffer = createGaugeBitmap(gradeInfo.progress, gradeInfo.color);
            remoteViews.setImageViewBitmap(R.id.chomise_color, bitmapBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDustValuesLoaded(LocationInfo mInfo, ArrayList<String> dustArray) {
        SharedPreferences replacePref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        boolean isReplace = replacePref.getBoolean("replaceSetting", true);
        if (dustArray != null && dustArray.size() >= 2) {
            // 미세먼지 값이 유효한지 확인하고 위젯 업데이트
            for (int i = 0; i < 2; i++) {
                String dustValue = dustArray.get(i);
                try {
                    Float.parseFloat(dustValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.dustValues = dustArray;
            refreshWidget(widgetId, dustArray);
        } else if (isReplace) {
            // retryCount makes the DustTask fallback run at most once per instance. It runs only
            // when fewer than two values arrived and replaceSetting is on, which is the default.
            if (retryCount == 0) {
                retryCount++;
                new DustTask(context, this).execute(true);
            }
        }
    }


    @Override
    public void createRemoteViews() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget41_time2);
    }

    @Override
    public String getPrefKey() {
        return WidgetHelper.backColorTime2Key;
    }

    @Override
    public Intent createWidgetIntent() {
        return new Intent(context, WeatherLifeWidget41Time2.class);

    }

    @Override
    public void setIntentAction(Intent intent, int widgetId, String dongName) {
        // Putting the widget id in the action keeps each widget's intent distinct. For dong name
        // "c" and id 42 the action is "c/42/Time2", which splits on "/" into three parts, the last
        // being the type WidgetSettingActivity switches on.
        intent.setAction(dongName + "/" + widgetId + "/Time2");
    }


}
