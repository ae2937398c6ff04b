package app.weather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.ralvinex.cskim.weatherlife23.MainActivity;
import com.ralvinex.cskim.weatherlife23.WeatherCallback;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import java.util.List;

/**
 * Finds the dong the device is in, without a screen: one location fix, reverse-geocoded the way
 * NaverMapActivity does (Naver API, then the platform Geocoder), then looked up in dongcode.db's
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

    public void startLocationLookup(int id) {
        LocationInfo info = null;
        try {
            Location fix = lastFix();
            String[] names = fix == null ? null : reverseGeocode(fix.getLatitude(), fix.getLongitude());
            if (names != null) {
                info = MainActivity.findDongInDatabase(context, names);
            }
        } catch (Exception e) {
            Log.d("wlog", "현재 위치 검색 실패 >> " + e);
        }
        callback.onLocationChanged(id, info);
    }

    /** The newest of the GPS and network fixes; network only when it is more than 10 s newer. */
    private Location lastFix() throws SecurityException {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps != null && net != null && net.getTime() > gps.getTime() + 10000) return net;
        return gps != null ? gps : net;
    }

    /** {sido, gu, dong}, or null when sido or dong is not found. */
    private String[] reverseGeocode(double lat, double lng) {
        String sido = null, gu = null, dong = null;
        try {
            String body = Jsoup.connect("https://naveropenapi.apigw.ntruss.com/map-reversegeocode/v2/gc?request=coordsToaddr&coords="
                            + lng + "," + lat + "&sourcecrs=epsg:4326&output=json&orders=admcode&output=json")
                    .header("X-NCP-APIGW-API-KEY-ID", "YOUR_NAVER_CLIENT_ID")
                    .header("X-NCP-APIGW-API-KEY", "YOUR_NAVER_CLIENT_SECRET")
                    .ignoreContentType(true).execute().body();
            JSONObject region = new JSONObject(body).getJSONArray("results").getJSONObject(0).getJSONObject("region");
            sido = region.getJSONObject("area1").getString("name");
            gu = region.getJSONObject("area2").getString("name");
            dong = region.getJSONObject("area3").getString("name");
        } catch (Exception e) {
            try {
                List<Address> list = new Geocoder(context).getFromLocation(lat, lng, 1);
                if (list != null && list.size() > 0) {
                    sido = list.get(0).getAdminArea();
                    gu = list.get(0).getSubAdminArea();
                    dong = list.get(0).getThoroughfare();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return sido == null || dong == null ? null : new String[]{sido, gu, dong};
    }
}
