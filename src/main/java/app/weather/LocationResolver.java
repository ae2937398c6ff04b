/*
 * Turns the device's last known position into a LocationInfo through three chained steps, any of
 * which can end the lookup: pick a fix, reverse-geocode it to names, then find those names in the
 * database. A missing piece or any thrown exception leaves the result null. The callback is
 * invoked exactly once per call, with the caller's id, either way.
 */
package app.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.ralvinex.cskim.weatherlife23.MainActivity;
import com.ralvinex.cskim.weatherlife23.NaverMapActivity;
import com.ralvinex.cskim.weatherlife23.WeatherCallback;

/**
 * Finds the dong the device is in, without a screen: one location fix, reverse-geocoded with
 * NaverMapActivity's lookups (Naver API, then the platform Geocoder), then looked up in dongcode.db's
 * "address" table by MainActivity.findDongInDatabase. It calls back
 * onLocationChanged(id, info), or onLocationChanged(id, null) on failure. It does network I/O on
 * the caller's thread, so callers are workers and job services.
 */
public class LocationResolver {
    private final Context context;
    private final WeatherCallback callback;

    public LocationResolver(Context context, WeatherCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The id is passed back untouched so the caller can match the callback to its request.
     */
    public void startLocationLookup(int id) {
        LocationInfo info = null;
        try {
            Location fix = lastFix();
            // Without a fix, geocoding is skipped; names stays null and the database lookup is
            // never attempted.
            String[] names = fix == null ? null : reverseGeocode(fix.getLatitude(), fix.getLongitude());
            if (names != null) {
                info = MainActivity.findDongInDatabase(context, names);
            }
        } catch (Exception e) {
            // This also catches the SecurityException lastFix declares when location permission is
            // missing, so the callback below is still reached.
            Log.d("wlog", "현재 위치 검색 실패 >> " + e);
        }
        callback.onLocationChanged(id, info);
    }

    /** The newest of the GPS and network fixes; network only when it is more than 10 s newer. */
    private Location lastFix() throws SecurityException {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No location service is treated the same as no fix.
        if (lm == null) return null;
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // Example: a GPS fix at 1 000 000 ms and a network fix at 1 015 000 ms gives the network
        // fix, since 1 015 000 > 1 010 000; with the network fix at 1 005 000 the GPS fix is kept.
        if (gps != null && net != null && net.getTime() > gps.getTime() + 10000) return net;
        return gps != null ? gps : net;
    }

    /** {sido, gu, dong} as NaverMapActivity finds them, or null when sido or dong is not found. */
    private String[] reverseGeocode(double lat, double lng) {
        String[] names;
        try {
            // If the Naver lookup throws, the platform Geocoder is used instead; an exception from
            // that one goes up to startLocationLookup's catch.
            names = NaverMapActivity.naverAddress(lat, lng);
        } catch (Exception e) {
            names = NaverMapActivity.geocoderAddress(context, lat, lng);
        }
        // Index 0 is the province and 2 the dong; a null district at index 1 still passes.
        return names[0] == null || names[2] == null ? null : names;
    }
}
