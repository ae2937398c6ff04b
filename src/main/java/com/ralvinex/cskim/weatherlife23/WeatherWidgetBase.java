/*
 * Base widget provider that refreshes every placed widget of the concrete subclass on one custom
 * alarm broadcast and on three other broadcasts. On onUpdate it registers each widget's location
 * and schedules its alarm. Subclasses supply updateWidget and scheduleAlarm, and refreshWidgets
 * calls both for each id, using the interval stored in preferences (default 1). refreshWidgets
 * reads the context field, so onReceive or onUpdate must have set it first. Deleting widgets
 * removes their alarm keys from PrefsStore and their ids from the widget list.
 */
package com.ralvinex.cskim.weatherlife23;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import storage.PrefsStore;

public abstract class WeatherWidgetBase extends AppWidgetProvider {
    public Context context;
    String lastKey;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        String action = intent.getAction();
        Log.d("WeatherWidget" , "WeatherWidgetBase 위젯의 onReceive 실행됨. intent.getAction은 >> " + action);
        context = ctx; // 나중에 refresh 등에 사용하기 위해서 context만을 따로

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, getClass());
        // getClass() returns the concrete subclass, so only that widget type's ids are collected.
        int widgetIds[] = appWidgetManager.getAppWidgetIds(componentName);

        // The alarm action refreshes with isRefresh true and the other three actions with false.
        // Standard update and delete broadcasts are handled by super.onReceive, which dispatches
        // them to onUpdate and onDeleted.
        if ("com.ralvinex.cskim.weatherlife23.ALARM_5".equals(action)) {
            refreshWidgets(widgetIds, true);
        } else if ("com.ralvinex.cskim.weatherlife23.FromMain".equals(action)
                || "android.intent.action.BOOT_COMPLETED".equals(action)
                || "android.appwidget.action.APPWIDGET_UPDATE_OPTIONS".equals(action)) {
            refreshWidgets(widgetIds, false);
        }

    }

    public void refreshWidgets (int appWidgetIds[], boolean isRefresh) {
        SharedPreferences prefs;
        prefs = context.getSharedPreferences("prefFile", Context.MODE_PRIVATE);
        // If the preference is missing, the interval defaults to 1 and is passed unchanged to
        // scheduleAlarm.
        int refreshInterval = prefs.getInt("refreshIntervalInt",1);

        for (int appWidgetId: appWidgetIds){
            updateWidget(context, appWidgetId, isRefresh);
            scheduleAlarm(context, appWidgetId, refreshInterval);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d("WeatherWidget", "위젯의 onDeleted 호출됨");
        // 1.먼저 해당 위젯과 관련한 알람AppData 삭제해야한다.
        int appWidgetId;
        for (int i = 0; i < appWidgetIds.length; i++) {
            appWidgetId = appWidgetIds[i];

            // The key is built from the widget id, so each widget's alarm entry is removed
            // separately.
            lastKey = getAlarmKey(appWidgetId);
            PrefsStore.getInstance(context).remove( lastKey );

            // 2. 위젯 목록에서도 해당 위젯을 제거한다.
            WidgetHelper.removeWidgetId(context,appWidgetId);
        }
    }

    public String getOnetimeKey(int widgetId) {
        return "onetimelife23" + widgetId;
    }
    public String getAlarmKey(int widgetId) {
        return "weatherlife23" + widgetId;
    }

    abstract void updateWidget(Context context, int appWidgetId, boolean isRefresh);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d("WeatherWidget", "위젯의 onUpdate 실행됨 >> " + appWidgetIds.length);
        this.context = context;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences("prefFile", Context.MODE_PRIVATE);
        int refreshInterval = prefs.getInt("refreshIntervalInt", 1);

        // Each id is registered before its alarm is scheduled, but updateWidget is not called
        // here.
        for (int appWidgetId: appWidgetIds) {
            WidgetHelper.getOrCreateWidgetLocation(context, appWidgetId);
            scheduleAlarm(context, appWidgetId, refreshInterval);
        }
    }

    abstract void scheduleAlarm(Context context, int appWidgetId, int refreshInterval);

}
