/*
 * A plain serializable record of one forecast day: its date, temperatures, wind, precipitation,
 * humidity, pressure and weather codes, with public fields and no behaviour.
 */
package weather;

import java.io.Serializable;
import java.util.Date;

/**
 * One day of the 16-day forecast, written by Open16ForecastTask and cached inside CachedForecast.
 */
public class DailyForecast implements Serializable {
	public Date date;
	public float minTemp, maxTemp, windSpeed, rainAmount, snowAmount;
	public int feelsLikeDay, feelsLikeMorning, humidity, pressure, rainChance, windDirection, windGust, weatherCode;
	/** The weather description text. */
	public String subCode;
}
