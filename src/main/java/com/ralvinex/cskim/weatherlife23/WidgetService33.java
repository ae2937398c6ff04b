/*
 * Drives one update of the 33-layout widget: fetchWeather starts a weather fetch and a dust fetch,
 * and their results fill the shared remoteViews. renderWeather loads sun and moon data, then sets
 * the place name, sky text, icons, temperature and dust grades, and remembers each widget's dust
 * strings in two maps. The dust callbacks, onDustValuesLoaded and showResults, fill the same dust
 * views and prefer those remembered numeric strings; a missing or non-numeric result can start one
 * DustTask retry per instance. applyBackground turns the stored color into textColor and draws the
 * arc gauge from circleScale, with the sunrise and sunset times.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import app.weather.ArcGaugeView;
import app.weather.LocationInfo;
import app.weather.ObjectFileStore;
import app.weather.SearchResultListener;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetService33 extends WidgetServiceAbs implements SearchResultListener {

	/**
	 * Widget id to the fine dust string from the last weather response; updateDustWidget shows it
	 * instead of the dust callback's value whenever it parses as a float.
	 */
	HashMap<Integer, String> fineDustByWidget = new HashMap<>();
	/**
	 * Same as fineDustByWidget, for the ultrafine dust string.
	 */
	HashMap<Integer, String> ultraFineDustByWidget = new HashMap<>();
	/**
	 * Color parsed in applyBackground and handed to the gauge in drawCircleBitmap.
	 */
	int textColor;
	/**
	 * Read by the moon icon checks in renderWeather and by the sunrise and sunset texts in
	 * drawCircleBitmap.
	 */
	DataProvider.SunMoonInfo sunMoonInfo;

	public WidgetService33(Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
	}

	@Override
	public String getPrefKey() {
		return WidgetHelper.backColor33Key;
	}

	@Override
	public void createRemoteViews() {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget33);
	}

	@Override
	public Intent createWidgetIntent() {
		return new Intent(context, WeatherLifeWidget33.class);
	}

	// sunMoon 데이터 로딩
	private void loadSunMoonInfo(Context context, int widgetId, LocationInfo locRegion) {
		DataProvider sunProvider = new DataProvider(context);
		// The result may be null. circleScale then keeps its previous value for this update.
		sunMoonInfo = sunProvider.fetchByCoordinates(null, locRegion.latitude, locRegion.longitude,
		false);

		if ( sunMoonInfo != null ){
			// sunPercent becomes the gauge fill that drawCircleBitmap passes to ArcGaugeView.
			circleScale = sunMoonInfo.sunPercent;
		}
	}

	@Override
	public void addExtraClickIntent(RemoteViews views, PendingIntent dustPendingIntent) {
		views.setOnClickPendingIntent(R.id.fine_dust, dustPendingIntent);
	}

	@Override
	public void onDustValuesLoaded(LocationInfo locInfo, ArrayList<String> airValues) {
		SharedPreferences prefShared = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
		// A missing key reads as true, so value replacement and the retry are on by default.
		boolean replaceSetting = prefShared.getBoolean("replaceSetting", true);

		// With fewer than two values the dust views stay as they are, and retryCount allows at
		// most one DustTask.
		if (airValues == null || airValues.size() < 2) {
			// 값 대체 설정이 켜진 경우
			if (replaceSetting) {
				if (retryCount == 0) {
					retryCount++;
					new DustTask(context,this).execute(true);
				}
			}
			return;
		}

		boolean isDustNaN = false;
		// Checks only entries 0 (fine dust) and 1 (ultrafine). A null or non-numeric entry throws,
		// marks the set invalid and, with replacement on, is swapped for the cached value at the
		// same index.
		for (int i = 0; i < 2; i++) {
			try {
				Float.parseFloat(airValues.get(i));
			} catch (Exception err) {
				isDustNaN = true;
				// 값 대체 설정이 켜진 경우
				if (replaceSetting) {
					String strNew = lookupDustValue(i, airValues.get(i), locInfo);
					airValues.set(i, strNew);
				}
			}
		}

		// Once dustValues holds two entries, applyDustValues skips for this update.
		dustValues = airValues;
		updateDustWidget(widgetId, airValues);

		// 값 대체 설정이 켜진 경우
		if ( isDustNaN && replaceSetting ) {
			if (retryCount == 0) {
				retryCount++;
				new DustTask(context,this).execute(true);
			}
		}
	}

	/**
	 * Reads row index of the cached dust table at the short region name of locInfo. No cache (the
	 * list stays empty, so get throws), a missing row or a null locInfo returns defaultValue, and
	 * a row without that region returns null.
	 */
	private String lookupDustValue(int index, String defaultValue, LocationInfo locInfo) {
		String strOut = defaultValue;
		try {
			ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
			DustTask.CacheData data = (DustTask.CacheData) ObjectFileStore.getInstance().loadObject(context, DustTask.cacheFileName);
			if (data != null) {
				dataList = data.rows;
			}

			if (locInfo != null) {
				WeatherFragment weatherFragment = new WeatherFragment();
				String regionShort = weatherFragment.toShortRegionName(locInfo.sidoName);
				strOut = dataList.get(index).get(regionShort);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		return strOut;
	}

	/**
	 * Example: airValues ["45", "20"] with a stored fine value "38" and no stored ultrafine value
	 * shows 38 and 20, because parseFloat(null) throws and keeps the callback value. With fewer
	 * than two values it only logs.
	 */
	private void updateDustWidget (int widgetId, ArrayList<String> airValues){
		if ( airValues != null && airValues.size() > 1 ){

			String airIndex2 = airValues.get(0);
			try {
				Float.parseFloat(fineDustByWidget.get(widgetId));
				airIndex2 = fineDustByWidget.get(widgetId);
			} catch (Exception err) {
			}

			String airIndex1 = airValues.get(1);
			try {
				Float.parseFloat(ultraFineDustByWidget.get(widgetId));
				airIndex1 = ultraFineDustByWidget.get(widgetId);
			} catch (Exception err) {
			}
			setDustTexts(remoteViews, airIndex2, airIndex1);
			finishLoading();
		}

		Log.d("devlog", "업데이트 더스트 위젯 동 마지막입니다 >> " + widgetId + " : " + remoteViews);
	}

	@Override
	public void showResults(ArrayList<HashMap<String, String>> airList) {

		// 실제 업데이트 수행
		Log.d("devlog", "dust 위젯_33 업데이트 실행되었습니다~" );
		if (airList == null || airList.isEmpty()) {return;}

		applyDustValues(airList);
	}

	/**
	 * Acts only while onDustValuesLoaded has not set two values. A region missing from a row gives
	 * null, which setDustTexts cannot parse, so that view stays unchanged.
	 */
	private void applyDustValues (ArrayList<HashMap<String, String>> airList) {
		ArrayList<String> airTextValues = new ArrayList<String>();

		// 먼지값이 없을 때만 실행
		if ( dustValues == null || dustValues.size() < 2 ){

			// 위젯 설정 지역의 값을 대체값으로 사용
			String region = widgetConfig.sidoName;
			WeatherFragment weatherFragment = new WeatherFragment();
			region = weatherFragment.toShortRegionName(region);

			airTextValues.add(airList.get(0).get(region));
			airTextValues.add(airList.get(1).get(region));
			updateDustWidget(widgetId, airTextValues);
		}
	}

	@Override
	public void fetchWeather(){
		new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(widgetConfig.regionName);

		new DustFetchTask(context, this, true, widgetConfig).execute();
	}

	@Override
	public void renderWeather(WeatherFetchTask.CurrentWeather weather) {

		// Must run first, because it sets sunMoonInfo, which the moon checks below read.
		loadSunMoonInfo(context, widgetId, widgetConfig);
		remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);

		// Index 5 holds the sky text; with five or fewer lines nothing below runs, finishLoading
		// included.
		if (weather.summaryLines.size() <= 5) {return;}

		String skyMode = weather.summaryLines.get(5);
		// A null sky text falls back to a fixed default, so the icon lookup and the equals calls
		// get a string.
		if (skyMode == null) {skyMode = "구름조금"; }

		// 음력 1일(새달)체크 - 아이콘들 설정을~~
		iconResolver.updateMoonIcon(context, sunMoonInfo.moonAges[1]);

		boolean isNight = iconResolver.isNight();
		WeatherHelper.IconSet iconSet = iconResolver.getIconSetFor(context, skyMode, isNight);
		int[] weatherIcon = iconSet.iconIds;

		// Two sky texts get longer display labels after the icon lookup, so icons are still chosen
		// from the raw text.
		if (skyMode.equals("박무")) {
			skyMode = "옅은 안개";
		} else if (skyMode.equals("연무")) {
			skyMode = "먼지 안개";
		}
		remoteViews.setTextViewText(R.id.weather_text, skyMode);


		// At night, when the icon set has useCurrent and moonAges[0] is 1, the first icon is drawn
		// as a rotated, scaled bitmap instead of the plain resource.
		if ( isNight && iconSet.useCurrent && sunMoonInfo.moonAges[0] == 1 ){
			Bitmap rotatedSun = rotateAndScaleBitmap(weatherIcon[0]);
			remoteViews.setImageViewBitmap(R.id.weather_image, rotatedSun);
		} else {
			remoteViews.setImageViewResource(R.id.weather_image, weatherIcon[0]);
		}

		remoteViews.setImageViewResource(R.id.weather_imageF, weatherIcon[1]);

		// 현재 온도
		if (weather.summaryLines.get(0) != null) {
			remoteViews.setTextViewText(R.id.temp, weather.summaryLines.get(0) + "°");
		}

		// 더스트
		fineDustByWidget.put(widgetId, weather.airIndex2);
		ultraFineDustByWidget.put(widgetId, weather.airIndex1);
		setDustTexts(remoteViews, weather.airIndex2, weather.airIndex1);

		setUpdateTime(remoteViews, 2);

		//위젯 업데이트 종료
		finishLoading();
	}



	@Override
	public void applyBackground(RemoteViews views) {
		// A missing key gives the default. A value whose hex digits fail to parse throws
		// NumberFormatException and also gets the default.
		String color = prefs.getString(getPrefKey(), "#88424242");
		int parsedColor;

		try {
			parsedColor = Color.parseColor(color);
		} catch (NumberFormatException e) {
			// fallback 색상
			parsedColor = Color.parseColor("#88424242");
		}
		textColor = parsedColor;
		drawCircleBitmap();
	}

	ArrayList<String> dustValues;
	/**
	 * Gauge fill taken from sunPercent.
	 */
	float circleScale;
	/**
	 * Per instance, starting at 0, so each worker run triggers at most one DustTask from
	 * onDustValuesLoaded.
	 */
	int retryCount;

	/**
	 * korDustRef (default true) selects the grading standard passed to getDustGrade. Each value is
	 * graded in its own try, so a null or non-numeric string leaves only its own view unchanged.
	 */
	private void setDustTexts (RemoteViews remoteViews, String airIndex2, String airIndex1) {
		SharedPreferences prefShared = getApplicationContext().getSharedPreferences("prefFileName",Context.MODE_PRIVATE);
		Boolean dustIndexRef = prefShared.getBoolean("korDustRef",true); //한국 미세먼지 기준


		// 0: 미세먼지 / 1:초미세먼지
		try {
			WidgetHelper.DustGradeInfo dustGradeInfo = WidgetHelper.getDustGrade(0, dustIndexRef, Float.parseFloat(airIndex2));
			remoteViews.setTextViewText(R.id.mise, airIndex2 + " " + dustGradeInfo.grade);
			remoteViews.setTextColor(R.id.mise, Color.parseColor(dustGradeInfo.color));

		} catch (Exception err) {
			err.printStackTrace();
		}
		try {
			WidgetHelper.DustGradeInfo dustGradeInfo = WidgetHelper.getDustGrade(1, dustIndexRef, Float.parseFloat(airIndex1));
			remoteViews.setTextViewText(R.id.chomise, airIndex1 + " " + dustGradeInfo.grade);
			remoteViews.setTextColor(R.id.chomise, Color.parseColor(dustGradeInfo.color));
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public void drawCircleBitmap() {
		// 원주 그리기
		ArcGaugeView gauge = new ArcGaugeView(context);
		gauge.setValue(circleScale, textColor);

		// 뷰 크기 강제 설정 후 배치
		int width = 500;
		int height = 500;
		gauge.layout(0, 0, width, height);

		gauge.setDrawingCacheEnabled(true);
		Bitmap bitmap = gauge.getDrawingCache();
		// 500 by 500 becomes 250 by 250. Height and width are passed in swapped order, which makes
		// no difference for this square size.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getHeight()/2, bitmap.getWidth()/2, true);

		remoteViews.setImageViewBitmap(R.id.circle33, scaled);

		// Index 0 is shown as sunrise and index 1 as sunset.
		if ( sunMoonInfo != null && sunMoonInfo.sunTimes != null && sunMoonInfo.sunTimes.size() > 1 ) {
			remoteViews.setTextViewText(R.id.sunrise_time, sunMoonInfo.sunTimes.get(0));
			remoteViews.setTextViewText(R.id.sunset_time, sunMoonInfo.sunTimes.get(1));
		}
	}

	@Override
	public void setIntentAction(Intent intent, int widgetId, String dongName) {
		// Gives each widget a distinct action, for example "X/7/33" for dong X and widget 7.
		intent.setAction(dongName + "/" + widgetId + "/33");
	}


}
