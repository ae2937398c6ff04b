/*
 * Callbacks that weather tasks use to deliver current and forecast results, signal ready data and
 * report location changes.
 */
package com.ralvinex.cskim.weatherlife23;

import app.weather.LocationInfo;

import java.io.Serializable;

public interface WeatherCallback extends Serializable  {

    void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather result, WeatherFetchTask.ForecastData forecastResult) ;
    void onDataReady();
    void onLocationChanged(int location, LocationInfo info) ;

}
