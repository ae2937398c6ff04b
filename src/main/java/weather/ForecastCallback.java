/*
 * Receives the daily forecast list once a background fetch finishes.
 */
package weather;

import java.util.ArrayList;

public interface ForecastCallback {
	public void onForecastsReady(ArrayList<DailyForecast> forecasts);
}
