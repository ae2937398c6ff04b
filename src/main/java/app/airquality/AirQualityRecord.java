/*
 * Serializable snapshot of six pollutant concentrations taken at one time.
 */
package app.airquality;

import java.util.Date;

public class AirQualityRecord implements java.io.Serializable {

    public Date time;
    public float pm10, pm25, o3, co, no2, so2;

}
