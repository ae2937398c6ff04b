/*
 * Runs one widget update as a WorkManager job. doWork reads the widget id and refresh flag, and
 * initWidget builds shared state before updateWidget picks a location. An automatic lookup reports
 * back through onLocationChanged; otherwise the saved location is used directly. Subclasses supply
 * the layout, the fetch, the preference key and the intents. Their fetch callbacks render into the
 * shared remoteViews, and finishLoading pushes it to the widget.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.weather.LocationInfo;
import app.weather.LocationResolver;

public abstract class WidgetServiceAbs extends Worker implements WeatherCallback {
    public AppWidgetManager appWidgetManager;
    /**
     * The state below is filled in doWork and initWidget. Every render step edits the same
     * remoteViews, and each updateAppWidget call pushes it whole.
     */
    RemoteViews remoteViews;
    Context context;
    int widgetId;
    WeatherHelper iconResolver;
    LocationInfo widgetConfig;
    /**
     * Holds the most recent rotated and scaled bitmap; each call to rotateAndScaleBitmap replaces
     * it.
     */
    Bitmap bitmapBuffer;
    SharedPreferences prefs;
    boolean isRefresh;

    /**
     * Posted to the main looper so that the spinner change is published from the main thread.
     */
    public void showLoadingOnMainThread() {
        new Handler(Looper.getMainLooper()).post(() -> showLoading());
    }
    /**
     * Hides the refresh button, shows the progress view and pushes the widget at once.
     */
    private void showLoading() {
        remoteViews.setViewVisibility(R.id.refresh, View.GONE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }
    @Override
    public void onDataReady() {

    }

    public abstract void createRemoteViews();

    public abstract void fetchWeather();

    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather current, WeatherFetchTask.ForecastData weekly) {
        // Needs the sky text at index 5 before rendering. Without valid data, only a user refresh
        // pushes, to restore the refresh button.
        if(current != null && current.summaryLines.size() > 5 && remoteViews != null) {
            renderWeather(current);     //43에서 오버라이드
        } else {
            if(isRefresh) {
                finishLoading();            //날씨 데이터가 정상적으로 읽어 들여지지 않은 경우 기존 설정된 아이템 표시하도록
            }
        }
    }

    /**
     * Draws the location name, the sky text and icon, and the temperature, then pushes the widget.
     */
    public void renderWeather(WeatherFetchTask.CurrentWeather current) {
        int[] iconIds;
        if (current.summaryLines.size() > 5) {
            if (remoteViews != null) {

                remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);

                String sky = current.summaryLines.get(5);
                if (sky == null) {
                    sky = "구름조금";
                }

                DataProvider dataProvider=new DataProvider(context);
                DataProvider.SunMoonInfo sunMoonInfo = dataProvider.fetchByCoordinates(null, widgetConfig.latitude, widgetConfig.longitude,false);

                // The moon icon is updated from moonAges[1] before the night check and the icon
                // lookup below.
                iconResolver.updateMoonIcon(context, sunMoonInfo.moonAges[1]);
                boolean isNight = iconResolver.isNight();

                WeatherHelper.IconSet info = iconResolver.getIconSetFor(context, sky, isNight);
                iconIds = info.iconIds;

                if(sky.equals("박무")) {
                    sky = "옅은 안개";
                } else if(sky.equals("연무")) {
                    sky = "먼지 안개";
                }
                remoteViews.setTextViewText(R.id.weather_text, sky);

                //달 모양 아이콘 회전 처리
                if(isNight) {
                    if(info.useCurrent && sunMoonInfo.moonAges[0] == 1) {
                        remoteViews.setImageViewBitmap(R.id.weather_image, rotateAndScaleBitmap(iconIds[0]));
                    } else {
                        remoteViews.setImageViewResource(R.id.weather_image, iconIds[0]);
                    }
                } else {
                    remoteViews.setImageViewResource(R.id.weather_image, iconIds[0]);
                }

                remoteViews.setImageViewResource(R.id.weather_imageF, iconIds[1]);
                if (current.summaryLines.get(0) != null) {
                    remoteViews.setTextViewText(R.id.temp, current.summaryLines.get(0) + "°");
                }

            }
        }

        // Runs even when nothing was drawn, so the spinner is always replaced by the refresh
        // button.
        finishLoading();
    }

    public abstract String getPrefKey();

    @Override
    public void onLocationChanged(int appWidgetId, LocationInfo info) {
        if (info == null) {
            finishLoading();
        } else if(appWidgetId > 0) {
            widgetConfig = info;
            setupClickIntents(appWidgetId);
            if(isRefresh) {
                showLoadingOnMainThread();
            }

            fetchWeather();
        }
    }



    public abstract Intent createWidgetIntent();

    public void updateWidget() {
        // With auto location on, the lookup calls onLocationChanged later. Otherwise the saved
        // location for this widget is used, and nothing is fetched if none is saved.
        if (prefs.getBoolean(WidgetHelper.autoForWidgetKey, false)) {
            requestLocation();
        } else {
            widgetConfig = WidgetHelper.getWidgetLocation(context, widgetId);
            if (widgetConfig != null) {
                setupClickIntents(widgetId);
                // The spinner is shown only on a user refresh with a known location, and posted
                // before the fetch starts, so its results (posted later) always hide it again.
                if(isRefresh) {
                    showLoadingOnMainThread();                          //리모트뷰 로딩 표시는 메인 스레드에서 갱신
                }

                fetchWeather();
            }
        }
    }

    public abstract void setIntentAction(Intent intent, int appWidgetId, String dongName);

    /**
     * Binds click targets: refresh_1 broadcasts to the widget provider, the image, temperature and
     * ultrafine views open the main screen, and setting opens the widget settings. widgetConfig
     * must already be set, because its dongName is read.
     */
    public void setupClickIntents(int appWidgetId) {
        Intent intentUpdate = createWidgetIntent();
        intentUpdate.setAction("com.ralvinex.cskim.weatherlife23.ALARM_5");
        // Request code 1 is fixed, so the refresh intent is shared by every widget of the
        // provider.
        PendingIntent pendingUpdate = PendingIntent.getBroadcast(context,
                1, intentUpdate, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.refresh_1, pendingUpdate);

        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setComponent(new ComponentName(context, MainActivity.class));
        PendingIntent activityIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.weather_image_widget, activityIntent);
        remoteViews.setOnClickPendingIntent(R.id.temp_widget, activityIntent);

        // Subclasses can override this hook to attach the launch intent to further views; by
        // default it does nothing.
        addExtraClickIntent(remoteViews, activityIntent);

        remoteViews.setOnClickPendingIntent(R.id.ultrafine_dust, activityIntent);     //미세먼지 관련 클릭 이벤트 추가


        Intent intent = new Intent(context, WidgetSettingActivity.class);
        setIntentAction(intent, appWidgetId, widgetConfig.dongName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("dongName", widgetConfig.dongName);
        // The widget id serves as the request code, so each widget keeps its own settings
        // PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.setting, pi);

    }

    public void addExtraClickIntent(RemoteViews remoteViews, PendingIntent pi) {

    }

    /**
     * Reads the input data, then runs initWidget. Success is reported once initWidget returns, and
     * an exception thrown during setup is reported as failure.
     */
    @Override
    public ListenableWorker.Result doWork() {
        try {
            context = getApplicationContext();
            widgetId = getInputData().getInt("widgetIdS", -1);
            isRefresh = getInputData().getBoolean("isRefresh", false);

            // A missing id (default -1) or any id of 0 or less skips all work and still reports
            // success.
            if(widgetId >  0) {
                initWidget();
            }
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            return ListenableWorker.Result.failure();
        }

    }


    /**
     * Order matters: prefs must exist before updateWidget reads the auto-location flag, and
     * remoteViews must exist before click intents are attached.
     */
    public void initWidget() {
        appWidgetManager = AppWidgetManager.getInstance(context);
        iconResolver = WeatherHelper.loadInstance(context);
        prefs = context.getSharedPreferences("prefFile", 0);
        createRemoteViews();
        updateWidget();
    }

    /**
     * Turns the resource upside down by rotating it 180 degrees, then scales it to a quarter of
     * each side. For example, a 400x400 bitmap becomes 100x100.
     */
    public Bitmap rotateAndScaleBitmap(int resource) {
        Matrix matrix = new Matrix();
        matrix.postRotate(180);

        bitmapBuffer = BitmapFactory.decodeResource(context.getResources(), resource);
        bitmapBuffer = Bitmap.createBitmap(bitmapBuffer, 0, 0, bitmapBuffer.getWidth(), bitmapBuffer.getHeight(), matrix, true);
        bitmapBuffer = Bitmap.createScaledBitmap(bitmapBuffer, bitmapBuffer.getWidth() / 4, bitmapBuffer.getHeight() / 4, true);

        return bitmapBuffer;
    }

    public void requestLocation() {
        LocationResolver locationResolver = new LocationResolver(context, this);
        locationResolver.startLocationLookup(widgetId);

    }

    /**
     * Shows the refresh button, hides the spinner, reapplies the background and pushes the widget.
     * A failure, such as remoteViews being null, is only printed.
     */
    public void finishLoading() {
        try {
            remoteViews.setViewVisibility(R.id.refresh, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.progress, View.GONE);

            applyBackground(remoteViews);
            if(appWidgetManager != null) {
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void applyBackground(RemoteViews remoteViews) {
        // The color is read under the subclass's key. The default "#88424242" has alpha 0x88 =
        // 136, which setAlpha applies separately from the color filter.
        String colorString = prefs.getString(getPrefKey(), "#88424242");
        int color;
        try {
            color = Color.parseColor(colorString);
        } catch(NumberFormatException e) {
            color = Color.parseColor("#88424242");
        }
        //배경 이미지에 색상과 투명도 적용
        remoteViews.setImageViewResource(R.id.background, R.drawable.widget_background);
        remoteViews.setInt(R.id.background, "setColorFilter", color);
        remoteViews.setInt(R.id.background, "setAlpha", Color.alpha(color));
    }

    public WidgetServiceAbs(Context applicationContext, WorkerParameters params) {
        super(applicationContext, params);
    }

    /**
     * Converts with the display density. For example, 10 dp at density 2.0 gives 20 px. If that
     * fails, the dp value is returned unchanged.
     */
    public int dpToPx(int dp) {
        int px;

        try {		//dp 단위를 px 단위로 변환
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        } catch(Exception e) {
            e.printStackTrace();
            px = dp;
            Log.d("devlog", "dp to px 에러!!");
        }
        return px;
    }

    /**
     * style 0 appends the update suffix, 1 wraps the time in parentheses, and any other value
     * shows the bare "a h:mm" time in the Korean locale.
     */
    public void setUpdateTime(RemoteViews remoteViews,int style) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("a h:mm", Locale.KOREA);

        String currentTime = format.format(calendar.getTime());
        if(style==0){
            currentTime+=" 업데이트";
        }else if(style==1){
            currentTime="("+currentTime+")";
        }

        remoteViews.setTextViewText(R.id.updateTime, currentTime);
    }
}
