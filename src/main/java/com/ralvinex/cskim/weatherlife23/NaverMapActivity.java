/*
 * Finds the device's position, returns its sido, gu and dong names to the caller, then closes.
 * requestLocation starts location updates and picks the best last-known fix, falling back to saved
 * or fixed coordinates; it then starts ReverseGeocodeTask. That task asks Naver's reverse geocoder
 * first, then the platform Geocoder, then the last saved names, and its onPostExecute calls
 * finishWithAddress to set the result. The "prefFileName" preferences carry state between runs:
 * the location listener writes mLatitude and mLongitude, and the task writes sido, gu and dong.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class NaverMapActivity extends Activity {
    private Context context = null;
    LocationListener locationListener;
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.naver_mapview);
        TextView searchDisplay = findViewById(R.id.search_display);
        searchDisplay.setSelected(true);
        requestLocation();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fix may never have come, and the listener would outlive the activity.
        if(locationManager != null) locationManager.removeUpdates(locationListener);
    }
    public void requestLocation() {
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null) { // null일수도 있기때문에
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        double latitude=0;
        double longitude=0;

        // The listener stores the first fix it gets and then unregisters itself; onDestroy
        // unregisters it if none came.
        locationListener = new GpsLocationListener();

        try{
            if (isGPSEnabled) {
                // Updates are asked for every second with no minimum distance; a disabled provider
                // is never registered.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            }
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }
        }
        catch(SecurityException e){
            e.printStackTrace();
            Log.d("kimi","위치 정보 요청 실패");
        }

        try {
            Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            long gpsTime = 0, netTime = 0;
            if(gpsLoc != null) gpsTime = gpsLoc.getTime();
            if(networkLoc != null) netTime = networkLoc.getTime();
            // The network fix wins only when it is more than 10 seconds newer than the GPS fix.
            // GPS at 1,000,000 ms and network at 1,015,000 picks network, while network at
            // 1,005,000 keeps GPS. Otherwise GPS is used when present, and network only when GPS
            // is absent.
            if (networkLoc != null && gpsLoc != null && (netTime > gpsTime+10000)) {
                latitude = networkLoc.getLatitude();
                longitude = networkLoc.getLongitude();
            } else if (gpsLoc != null) {
                latitude = gpsLoc.getLatitude();
                longitude = gpsLoc.getLongitude();
            } else if (networkLoc != null) {
                latitude = networkLoc.getLatitude();
                longitude = networkLoc.getLongitude();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // A fix already delivered to the listener overrides the last-known ones.
        if(lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
        // Either coordinate being exactly 0 counts as no fix. The saved coordinates are used next,
        // then a fixed default pair when nothing is saved or the saved values fail to parse.
        if( (latitude == 0) || (longitude == 0) ) {
            // 시스템 데이터 연결이 안되어서 해당 좌표를 얻지 못하는 경우에 GPS 좌표를 보관한 값을 가져옵니다.
            try {
                SharedPreferences prefFileName = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
                latitude = Double.parseDouble(prefFileName.getString("mLatitude", "37.56668"));
                longitude = Double.parseDouble(prefFileName.getString("mLongitude", "126.97843"));
            } catch(Exception e) { latitude = 37.56668; longitude = 126.978430; }
        }
        Log.d("kimi","위도및 경도입니다 >> "+latitude+"/"+longitude);
        // The lookup runs off the main thread; the activity finishes only when the task's
        // onPostExecute runs.
        new ReverseGeocodeTask().execute(latitude, longitude);
    }
    /** {sido, gu, dong} of a point from Naver's reverse geocoder; throws when it has no answer.
     *  LocationResolver (auto search) asks the same way. */
    public static String[] naverAddress(double lat, double lng) throws Exception {
        //URL 만들기
        final String httpsUrlStr = "https://naveropenapi.apigw.ntruss.com/map-reversegeocode/v2/gc?request=coordsToaddr&coords="+lng+","+lat+"&sourcecrs=epsg:4326&output=json&orders=admcode&output=json";
        // The coordinates go in longitude,latitude order, and orders=admcode asks for
        // administrative area names. ignoreContentType lets Jsoup return the JSON body, which it
        // would otherwise reject as not HTML or XML.
        Connection connection = Jsoup.connect(httpsUrlStr)
                .header("X-NCP-APIGW-API-KEY-ID", "YOUR_NAVER_CLIENT_ID")
                .header("X-NCP-APIGW-API-KEY", "YOUR_NAVER_CLIENT_SECRET").ignoreContentType(true);
        String body = connection.execute().body();
        JSONObject naverJSON = new JSONObject(body);
        JSONArray addressArray = naverJSON.getJSONArray("results");
        // Only the first result is read; area1 to area3 become sido, gu and dong in that order.
        JSONObject results = addressArray.getJSONObject(0);
        JSONObject region = results.getJSONObject("region");
        JSONObject area1 = region.getJSONObject("area1");
        JSONObject area2 = region.getJSONObject("area2");
        JSONObject area3 = region.getJSONObject("area3");
        return new String[]{area1.getString("name"), area2.getString("name"), area3.getString("name")};
    }

    /** {sido, gu, dong} of a point from the platform Geocoder; any of the three may be null. */
    public static String[] geocoderAddress(Context context, double lat, double lng) {
        String[] names = new String[3];
        try {
            Geocoder geocoder = new Geocoder(context);
            // This call blocks while the lookup runs; ReverseGeocodeTask calls it from
            // doInBackground.
            List<Address> list = geocoder.getFromLocation(
                    lat, // 위도
                    lng, // 경도
                    1); // 얻어올 값의 개수
            // With no result, all three names stay null.
            if (list != null && list.size() > 0) {
                names[0] = list.get(0).getAdminArea();
                names[1] = list.get(0).getSubAdminArea();
                // Thoroughfare is used as the dong.
                names[2] = list.get(0).getThoroughfare();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return names;
    }

    private class ReverseGeocodeTask extends AsyncTask<Double, Void, Boolean> {
        String sido, gu, dong;
        @Override
        protected Boolean doInBackground(Double... params) {
            SharedPreferences prefFileName = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
            double lat = params[0];
            double lng = params[1];

            String[] names;
            try {
                names = naverAddress(lat, lng);
                // Only Naver answers are saved, so Geocoder answers never overwrite the saved
                // names.
                if( names[0] != null) {
                    prefFileName.edit().putString("sido" , names[0]).putString("gu", names[1]).putString("dong" , names[2]).apply();
                }
                Log.d("kimi","현재위치로 검색된 지역입니다 >> "+names[0]+"/"+names[1]+"/"+names[2]);
            } catch(Exception e) {
                // Any failure of the Naver request, including no network or an empty results
                // array, falls back to the platform Geocoder.
                names = geocoderAddress(NaverMapActivity.this, lat, lng);
            }
            sido = names[0];
            gu = names[1];
            dong = names[2];
            // All three saved names replace the lookup, including a gu that was found, and they
            // stay null if nothing was ever saved.
            if(sido == null || dong == null) { //null... 가져온 값이 없을때...
                sido = prefFileName.getString("sido" , null);
                gu = prefFileName.getString("gu" , null);
                dong = prefFileName.getString("dong" , null);
            }
            // onPostExecute does not use the returned value.
            return true;
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread, where the result is set and the activity finished.
            finishWithAddress(sido,gu,dong);
        }
    }
    private void finishWithAddress(String sido, String gu, String dong){
        try {
            Intent intent = new Intent();
            // Both sido and dong are required, while gu may be null in the result.
            if (sido != null && dong != null) {
                intent.putExtra("sido", sido);
                intent.putExtra("gu", gu);
                intent.putExtra("dongName", dong);
                setResult(RESULT_OK, intent);
            } else setResult(RESULT_CANCELED, intent);
            finish();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Set by the listener; requestLocation reads it when it chooses coordinates.
     */
    private Location lastLocation = null;
    private class GpsLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            lastLocation = location;
            Log.d("kimi","네이버맵 액티비티의 onLocationChanged 메소드 실행됨 ");
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            SharedPreferences prefFileName = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
            // A zero coordinate is not saved, which matches requestLocation's rule that 0 means no
            // fix.
            if(latitude != 0 && longitude != 0) {
                prefFileName.edit().putString("mLatitude", String.valueOf(latitude)).putString("mLongitude", String.valueOf(longitude)).apply();
            }
            // The same listener is registered for both providers, so removing it after the first
            // fix ends updates from both.
            if(locationManager != null) locationManager.removeUpdates(locationListener);
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {
            // Shown whenever either registered provider is switched on, not only GPS.
            if(!isFinishing()) Toast.makeText(NaverMapActivity.this, "GPS가 켜졌습니다", Toast.LENGTH_LONG).show();
        }
        public void onProviderDisabled(String provider) { }
    }
}
