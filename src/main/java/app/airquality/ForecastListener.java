/*
 * A single callback through which a finished forecast load, or its null result, reaches whoever
 * asked for it.
 */
package app.airquality;

/**
 * Receives the air-pollution forecast that AqiFetchTask loaded (null when nothing could be read).
 */
public interface ForecastListener {
    void onForecastLoaded(AirQualityForecast forecast);
}
