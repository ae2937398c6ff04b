/*
 * Fetches a 16-day daily forecast for one location from the OpenWeatherMap daily forecast API in
 * the background and hands it to a ForecastCallback. doInBackground first tries a copy cached by
 * ObjectFileStore. Only when that copy is missing or older than 30 minutes does fetchForecast
 * download the JSON, with parseDailyList filling the shared forecasts field, which is then saved.
 * onPostExecute passes that field to the callback, which may get null or a partly filled list when
 * the fetch fails.
 */
package weather;

import android.content.Context;
import android.util.Log;

import com.ralvinex.cskim.weatherlife23.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import app.weather.BackgroundTask;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

public class Open16ForecastTask extends BackgroundTask<Void, Boolean> {
	private final Context context;

	private final LocationInfo request;

	/**
	 * Shared result: filled by parseDailyList or copied from the cache in doInBackground, then
	 * read by onPostExecute.
	 */
	ArrayList<DailyForecast> forecasts;

	ForecastCallback callback;
	
	String lat;
	String lon;
	String apiKey;

	public Open16ForecastTask(Context context, ForecastCallback callback, LocationInfo request) {
		this.context = context;
		this.callback = callback;
		this.request = request;
		
		lat = request.latitude;
		lon = request.longitude;
		apiKey = context.getString(R.string.open_weather_api);
	}

	// Parses the "list" array of the daily forecast response.
	 private boolean parseDailyList(JSONArray dailyList)
	 {
		 try{
			 // The list is replaced before parsing, so an error partway through leaves only the
			 // days parsed so far.
			 forecasts = new ArrayList<>();

			 int length = dailyList.length();
			 
			 for(int i = 0 ; i < length; i ++)
			 {
				 JSONObject dObj = dailyList.getJSONObject(i);
				 
				 DailyForecast forecast = new DailyForecast();
				 // dt is in seconds since the epoch, and toDate scales it to milliseconds.
				 forecast.date = toDate(dObj.getLong("dt"));
				 
				 JSONObject temp = dObj.getJSONObject("temp");
				 forecast.minTemp = (float)temp.getDouble("min");
				 forecast.maxTemp = (float)temp.getDouble("max");
				 
				 JSONObject feelsLike = dObj.getJSONObject("feels_like");
				 // Rounded to whole degrees, so 21.5 becomes 22 and -1.5 becomes -1.
				 forecast.feelsLikeDay = (int)Math.round(feelsLike.getDouble("day"));
				 forecast.feelsLikeMorning = (int)Math.round(feelsLike.getDouble("morn"));
				 
				 forecast.humidity = dObj.getInt("humidity");
				 forecast.pressure = dObj.getInt("pressure");

				 // pop is a probability from 0 to 1, so 0.2 becomes 20 percent.
				 forecast.rainChance = (int)Math.round(dObj.getDouble("pop") * 100);
				 
				 forecast.windSpeed = (float)dObj.getDouble("speed");
				 forecast.windDirection = dObj.getInt("deg");
				 // A missing key such as gust makes the org.json getter throw, which ends the
				 // whole parse with false.
				 forecast.windGust = (int)Math.round(dObj.getDouble("gust"));
				 
				 // Only the first weather entry is used.
				 JSONObject weather = dObj.getJSONArray("weather").getJSONObject(0);
				 forecast.weatherCode = weather.getInt("id");
				 forecast.subCode = weather.getString("description");

				 // A rain chance from 1 to 49 percent replaces the reported code with 804, while 0
				 // or 50 and above keeps the API code.
				 if(forecast.rainChance > 0 && forecast.rainChance < 50) forecast.weatherCode = 804;
				 
				 // rain and snow are optional, so they are read only when present.
				 if(dObj.has("rain")) forecast.rainAmount = (float)dObj.getDouble("rain");
				 if(dObj.has("snow")) forecast.snowAmount = (float)dObj.getDouble("snow");
				 
				 forecasts.add(forecast);
			 }
		 }
		 catch(Exception e)
		 {
			  Log.d("weatherdbg","open 16의 일별 날씨 가져오기 에러 !!! >> " + e.getMessage());
			  return false;
		 }
		 
		 return true;
	 }
	 
	 /**
	  * Returns false after logging any network or JSON error, and true once forecasts is filled.
	  */
	 private boolean fetchForecast() {
		    try {
		        String query = String.format(Locale.getDefault()
		        		, "https://api.openweathermap.org/data/2.5/forecast/daily?lat=%s&lon=%s&cnt=16&appid=%s&lang=kr&units=metric"
		        		, lat, lon, apiKey);
		        // Jsoup serves as the HTTP client here: ignoreContentType lets it accept the JSON
		        // body, and it waits at most 5000 ms.
		        Element weatherdata = Jsoup.connect(query)
						.timeout(5000).ignoreContentType(true).get();

		        // The document's text is parsed as the JSON response.
		        JSONObject result = new JSONObject(weatherdata.text());

		        JSONArray dailyList = result.getJSONArray("list");
		        if(parseDailyList(dailyList) == false) return false;
		        

		    } catch (Exception e) {
		        Log.d("weatherdbg", "Parse Open 16 에러 >> " + e.getMessage());
		        return false;
		    }

		    return true;
		}

	    @Override
	    protected Boolean doInBackground(Void param) {
	        try {
	            // Each location gets its own cache entry; for example, id 7 gives the key open167.
	            String cacheFileKey = "open16" + request.id;

	            ObjectFileStore store = ObjectFileStore.getInstance();
	            CachedForecast forecast = null;
	            
	            try {
	                // A missing or unreadable cache only prints a trace and leaves forecast null,
	                // which forces a fetch.
	                forecast = (CachedForecast) store.loadObject(context, cacheFileKey);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }

	            // 30분 이상경과한 경우 새롭게 업데이트
	            long currentMillis = Calendar.getInstance().getTimeInMillis();
	            boolean expired = false;
	            // A zero timestamp or an age above 1,800,000 ms (30 minutes) counts as expired.
	            if (forecast == null || 0 == forecast.timestamp || currentMillis - forecast.timestamp > 30 * 60 * 1000) {
	                expired = true;
	            }

	            if (expired) {
	                // If the fetch fails, nothing is saved and forecasts is not taken from the old
	                // cache.
	                if (fetchForecast()) {
	                    forecast = new CachedForecast();
	                    forecast.forecasts = forecasts;
	                    forecast.timestamp = currentMillis;

	                    store.saveObject(context, forecast, cacheFileKey);
	                }
	            } else {
	                // A fresh cache hit skips the network entirely.
	                this.forecasts = forecast.forecasts;
	            }
	        } catch (Exception e) {
	            Log.d("weatherdbg", "Parse Open 16 doing 에러 >> " + e.getMessage());
	            e.printStackTrace();
	        }

	        // The result is true on every path, so failure shows only in the forecasts passed on.
	        return true;
	    }

	 private Date toDate(long ts) {

		 ts *= 1000;
		 return new Date(ts);
	 }
	 
	@Override
	protected void onPostExecute(Boolean result) {
		// With a null callback the result is dropped.
		if (callback != null)
			callback.onForecastsReady(forecasts);
	}
	
    /**
     * Stored whole through ObjectFileStore; timestamp holds the fetch time in epoch milliseconds,
     * which doInBackground checks against the 30-minute limit.
     */
    static class CachedForecast implements Serializable{
        long timestamp;

        ArrayList<DailyForecast> forecasts = new ArrayList<>();
    }
}
