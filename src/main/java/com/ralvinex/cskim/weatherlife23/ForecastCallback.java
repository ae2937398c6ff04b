package com.ralvinex.cskim.weatherlife23;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Receives a station's dust values and the dust forecast. It is Serializable for storage.
 */
public interface ForecastCallback extends Serializable {

     void onDustValuesLoaded(String stationName, ArrayList<String> dustValues);

     void onDataReceived(DustForecastTask.DustResult result);

}
