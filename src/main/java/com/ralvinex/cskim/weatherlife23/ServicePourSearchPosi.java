/*
 * Runs as queued job work: onHandleWork starts a location lookup with this service as the
 * callback. When a location arrives, onLocationChanged starts a weather fetch and a dust fetch for
 * it. The weather and dust callbacks that follow have empty bodies, so this class does nothing
 * further with the fetched data.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.weather.LocationInfo;
import app.weather.LocationResolver;

import java.util.ArrayList;

public class ServicePourSearchPosi extends JobIntentService implements WeatherCallback, ForecastCallback {

   @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // 백그라운드 스레드에서 현재 위치 조회를 시작한다
        new LocationResolver(ServicePourSearchPosi.this, this).startLocationLookup(0);
    }

    @Override
    public void onLocationChanged(int errorCode, LocationInfo loc) {
        // A null location starts no fetch; errorCode is not examined.
        if(loc != null) {
            // 1-1) 조회한 지역에 대한 날씨 정보 가져오기
            new WeatherFetchTask(ServicePourSearchPosi.this, this, loc.dongCode, 1).execute(loc.regionName);
            // 1-2) 조회한 지역에 대한 미세먼지 정보 가져오기
            new DustFetchTask(ServicePourSearchPosi.this,this, true, false, loc).execute();
        }
    }

    @Override
    public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather currentWeather, WeatherFetchTask.ForecastData forecastData) {
    }

    @Override
    public void onDataReceived(DustForecastTask.DustResult dustResult) {

    }

    @Override
    public void onDustValuesLoaded(String warningStr, ArrayList<String> additionalInfos) {

    }

    @Override
    public void onDataReady() {
    }
}
