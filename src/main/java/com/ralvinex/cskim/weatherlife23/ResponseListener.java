/*
 * Serializable callback receiving current weather and forecast data in one call.
 */
package com.ralvinex.cskim.weatherlife23;

import java.io.Serializable;

public interface ResponseListener extends Serializable {

    public void onResponse(WeatherFetchTask.CurrentWeather currentWeather, WeatherFetchTask.ForecastData forecastData);

}
