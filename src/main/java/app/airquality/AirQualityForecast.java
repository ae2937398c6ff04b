/*
 * Serializable container for one location's hourly air-quality records, their daily summaries and
 * fetch time.
 */
package app.airquality;

import java.util.ArrayList;

public class AirQualityForecast implements java.io.Serializable {
    public long lastUpdatedMillis;
    public ArrayList<AirQualityRecord> records = new ArrayList<>();
    public ArrayList<DailySummary> summaries = new ArrayList<>();
}
