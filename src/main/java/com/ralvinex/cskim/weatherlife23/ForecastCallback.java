package com.ralvinex.cskim.weatherlife23;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Receives warning lines for an area and dust results. It is Serializable for storage.
 */
public interface ForecastCallback extends Serializable {

     void onWarningsLoaded(String sAreaName, ArrayList<String> warnings);

     void onDataReceived(DustForecastTask.DustResult result);

}
