/*
 * A plain serializable holder for one day's pollutant maxima and minima, with its weekday and date
 * labels as text.
 */
package app.airquality;

import java.io.Serializable;

/**
 * One day's pm10, pm2.5 and o3 ranges, built by AqiFetchTask from the hourly records.
 */
public class DailySummary implements Serializable {
    public float pm10Max, pm10Min, pm25Max, pm25Min, o3Max, o3Min;
    public String weekday;
    public String dateText;
}
