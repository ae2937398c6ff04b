/*
 * Drives one update of the 41-layout widget: fetchWeather starts a weather fetch and a dust fetch,
 * and their results fill the shared remoteViews. onWeatherDataLoaded passes only complete weather
 * to renderWeather, which writes the feels-like temperature, wind and dust grades, stores each
 * widget's dust strings, stamps the update time and then calls the base renderWeather. The dust
 * callbacks fill the same two dust views and prefer the stored numeric strings; a missing dust
 * result starts at most one DustTask retry per instance.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

import app.weather.LocationInfo;
import app.weather.SearchResultListener;

import java.util.ArrayList;
import java.util.HashMap;

public class WidgetService41 extends WidgetServiceAbs implements SearchResultListener {

	/**
	 * Widget id to the fine dust string from the last weather response; wins over dust callback
	 * values when it parses as a float.
	 */
	HashMap<Integer, String> fineDustByWidget = new HashMap<>();
	HashMap<Integer, String> ultraFineDustByWidget = new HashMap<>();

	/**
	 * Starts at 0 per instance, so onDustValuesLoaded starts at most one DustTask.
	 */
	int retryCount;


	public WidgetService41(Context appContext, WorkerParameters workerParams) {
		super(appContext, workerParams);
	}

	@Override
	public String getPrefKey() {
		return WidgetHelper.backColor41Key;
	}

	@Override
	public void createRemoteViews() {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget41);
	}

	@Override
	public Intent createWidgetIntent() {
		return new Intent(context, WeatherLifeWidget41.class);
	}

	@Override
	public void setIntentAction(Intent intent, int widgetId, String dongName) {
		intent.setAction(dongName + "/" + widgetId + "/41");
	}

	@Override
	public void addExtraClickIntent(RemoteViews views, PendingIntent dustPendingIntent) {
		views.setOnClickPendingIntent(R.id.fine_dust, dustPendingIntent);
	}

	@Override
	public void onDustValuesLoaded(LocationInfo locInfo, ArrayList<String> airValues) {
		SharedPreferences prefShared = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
		boolean replaceSetting = prefShared.getBoolean("replaceSetting", true);

		// Fewer than two values leaves the views unchanged; with replaceSetting on (default true)
		// one retry is started.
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

		// Non-numeric entries are only logged, never replaced. Unless a stored numeric string
		// takes their place, setDustTexts cannot grade them and leaves that view unchanged.
		for (int i = 0; i < 2; i++) {
			try {
				Float.parseFloat(airValues.get(i));
			} catch (Exception err) {
				err.printStackTrace();
			}
		}

		// Per worker run: once it holds two entries, applyDustValues skips for this update only.
		dustValues = airValues;
		updateDustWidget(widgetId, airValues);
	}

	/**
	 * Needs two values. A stored per-widget string that parses replaces the matching value; a
	 * missing entry is null, parseFloat throws and the callback value stays.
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
		Log.d("devlog", "dust 위젯 업데이트 실행되었습니다~" );
		if (airList == null || airList.isEmpty()) {return;}

		applyDustValues(airList);
	}

	/**
	 * Runs only while onDustValuesLoaded has not supplied two values, and reads rows 0 and 1 at
	 * the configured region's short name.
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
	public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather weather, WeatherFetchTask.ForecastData forecast) {
		// Incomplete data leaves the views untouched; loading is finished only on a refresh.
		if (weather == null || remoteViews == null || weather.summaryLines.size() <= 5) {
			if (isRefresh) {finishLoading();}
			return;
		}
		renderWeather(weather);
	}

	@Override
	public void fetchWeather(){
		new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(widgetConfig.regionName);

		new DustFetchTask(context, this, true, widgetConfig).execute();
	}
	@Override
	public void renderWeather(WeatherFetchTask.CurrentWeather weather) {
		try {
			// 체감온도
			if ( weather.summaryLines.get(1) != null){
				String strChillTemp = "체감 " + weather.summaryLines.get(1) + "°";
				remoteViews.setTextViewText(R.id.chill_temp, strChillTemp);
				remoteViews.setViewVisibility(R.id.chill_temp, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.chill_temp, View.INVISIBLE);
			}

			// 바람 (humidity 뷰에 표시)
			try {
				// The km/h choice is read from a different preferences file than the dust
				// settings.
				boolean showKmPerHour = context.getSharedPreferences("prefTodaySetting", Context.MODE_PRIVATE)
						.getBoolean("isKmPerHour", false);

				String windText;
				if (showKmPerHour) {
					String rawText = weather.summaryLines.get(4); // 예: "남서 4.2"

					// Direction and m/s speed separated by a space: "남서 4.2" gives 4.2 × 3.6 =
					// 15.12, rounded to 15, shown as "남서 15㎞/h". A null line or a bad number
					// throws into the catch below and leaves the old text.
					if (rawText.contains(" ")) {
						String[] parts = rawText.split(" ");
						float m_s = Float.parseFloat(parts[1]);
						int km_h = Math.round(m_s * 3.6f);
						windText = parts[0] + " " + km_h + "㎞/h";
					} else {
						// fallback: 그대로 출력
						windText = rawText + "㎧";
					}
				} else {
					windText = weather.summaryLines.get(4) + "㎧"; // 기존 원본 출력
				}

				// The wind text goes into the view whose id is humidity.
				remoteViews.setTextViewText(R.id.humidity, "바람: " + windText);
			} catch (Exception err) {
				err.printStackTrace();
			}

			// 미세먼지
			fineDustByWidget.put(widgetId, weather.airIndex2);
			ultraFineDustByWidget.put(widgetId, weather.airIndex1);

			setDustTexts(remoteViews, weather.airIndex2, weather.airIndex1);

			setUpdateTime(remoteViews, 0);

			// Reached only when nothing above threw; the outer catch logs the error and skips this
			// call.
			super.renderWeather(weather);
		} catch (Exception err) {
			Log.d("devlog", "위젯서비스41의 float 변환에러 >> " + err.getMessage());
		}
	}
	ArrayList<String> dustValues;

	/**
	 * Writes to fine_dust and ultrafine_dust. Each value is graded in its own try, so one failure
	 * does not block the other.
	 */
	private void setDustTexts (RemoteViews remoteViews, String airIndex2, String airIndex1) {
		SharedPreferences prefShared = getApplicationContext().getSharedPreferences("prefFileName",Context.MODE_PRIVATE);
		Boolean dustIndexRef = prefShared.getBoolean("korDustRef",true); //한국 미세먼지 기준

		// 0: 미세먼지 / 1:초미세먼지
		try {
			WidgetHelper.DustGradeInfo dustGradeInfo = WidgetHelper.getDustGrade(0, dustIndexRef, Float.parseFloat(airIndex2));
			remoteViews.setTextViewText(R.id.fine_dust, airIndex2 + " " + dustGradeInfo.grade);
			remoteViews.setTextColor(R.id.fine_dust, Color.parseColor(dustGradeInfo.color));
		} catch (Exception err) {
			err.printStackTrace();
		}
		try {
			WidgetHelper.DustGradeInfo dustGradeInfo = WidgetHelper.getDustGrade(1, dustIndexRef, Float.parseFloat(airIndex1));
			remoteViews.setTextViewText(R.id.ultrafine_dust, airIndex1 + " " + dustGradeInfo.grade);
			remoteViews.setTextColor(R.id.ultrafine_dust, Color.parseColor(dustGradeInfo.color));
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
}
