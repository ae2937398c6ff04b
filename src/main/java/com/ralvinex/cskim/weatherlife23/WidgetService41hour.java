/*
 * Draws the hourly widget: fetchWeather starts only a weather fetch, and onWeatherDataLoaded
 * passes complete data to renderWeather. renderWeather sets the place name and the current icon
 * and temperature from the summary lines and sun and moon data, then fills five hour slots whose
 * views are looked up by names such as hour0 or temp4. The timeInterval preference picks the
 * slots: every third hour, or the first five hours. Each pass that gets past the guard ends with
 * the update time and finishLoading.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

public class WidgetService41hour extends WidgetServiceAbs {

	public WidgetService41hour(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public String getPrefKey() {
		return WidgetHelper.backColor41HourKey;
	}

	@Override
	public void createRemoteViews() {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget41hour);
	}

	@Override
	public Intent createWidgetIntent() {
		return new Intent(context, WeatherLifeWidget41Hour.class);
	}

	@Override
	public void setIntentAction(Intent intent, int widgetId, String dongName) {
		intent.setAction(dongName + "/" + widgetId + "/41hour");
	}


	@Override
	public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather weather, WeatherFetchTask.ForecastData forecast) {
		// Null weather, no views yet, or five or fewer summary lines stop here; only a refresh
		// finishes loading.
		if (weather == null || remoteViews == null || weather.summaryLines.size() <= 5) {
			if (isRefresh) {finishLoading();}
			return;
		}
		renderWeather(weather);
	}

	@Override
	public void fetchWeather(){
		new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(widgetConfig.regionName);
	}

	@Override
	public void renderWeather(WeatherFetchTask.CurrentWeather weather) {

		int slotIndex;
		// The same guard as onWeatherDataLoaded, but this path still stamps the update time and finishes
		// loading.
		if (weather.summaryLines.size() <= 5) {
			setUpdateTime(remoteViews, 0);
			finishLoading();
			return;
		}

		remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);

		DataProvider sunProvider = new DataProvider(context);
		// Fetched on every render for the widget's coordinates; moonAges feeds the moon icon and
		// the rotated-icon check for the current slot and each hour slot.
		DataProvider.SunMoonInfo sunMoonInfo = sunProvider.fetchByCoordinates(null, widgetConfig.latitude, widgetConfig.longitude,
				false);

		// 음력 1일(새달)체크 - 아이콘들 설정을~~
		iconResolver.updateMoonIcon(context, sunMoonInfo.moonAges[1]);

		boolean isNight = iconResolver.isNight();
		WeatherHelper.IconSet iconSet = iconResolver.getIconSetFor(context, weather.summaryLines.get(5), isNight);
		int[] weatherIcon = iconSet.iconIds;

		// At night, when the icon set has useCurrent and moonAges[0] is 1, the first icon is drawn
		// as a rotated, scaled bitmap.
		if ( isNight && iconSet.useCurrent && sunMoonInfo.moonAges[0] == 1 ){
			Bitmap rotatedSun = rotateAndScaleBitmap(weatherIcon[0]);
			remoteViews.setImageViewBitmap(R.id.weather_image_now, rotatedSun);
		} else {
			remoteViews.setImageViewResource(R.id.weather_image_now, weatherIcon[0]);
		}
		remoteViews.setImageViewResource(R.id.weather_image_nowF, weatherIcon[1]);

		// 현재 온도
		if (weather.summaryLines.get(0) != null) {
			remoteViews.setTextViewText(R.id.temp_now, weather.summaryLines.get(0) + "°");
		}


		// 3시간 단위일때
		int timeInterval = prefs.getInt("timeInterval", 3);  // 기본값은 3
		Log.d("devlog", "저장된 타임인터벌 >> " + timeInterval);
		if ( timeInterval == 3 ) {
			slotIndex = 0;
			// Keeps only hours divisible by 3: hours 14 to 18 put 15 in slot 0 and 18 in slot 1.
			// The break after slot 4 stops at five slots, and with fewer matches the later slots
			// keep their earlier content. hourNumbers and hourTempValues are read at skyTexts'
			// indexes, so they must be at least as long.
			for (int i = 0; i < weather.skyTexts.size(); i++) {
				int hour = weather.hourNumbers.get(i);
				if (hour % 3 != 0) continue; // 3의 배수 시간만 표시

				String hourId = "hour" + slotIndex;
				String weatherImageId = "weather_image" + slotIndex;
				String weatherImageIdF = "weather_imageF" + slotIndex;
				String tempId = "temp" + slotIndex;

				// Ids are looked up by name at run time, so the layout must define hour0 to hour4,
				// weather_image0 to 4, weather_imageF0 to 4 and temp0 to 4.
				int hourViewId = context.getResources().getIdentifier(hourId, "id", context.getPackageName());
				remoteViews.setTextViewText(hourViewId, hour + "시");

				int weatherImageViewId = context.getResources().getIdentifier(weatherImageId, "id", context.getPackageName());
				int weatherImageViewIdF = context.getResources().getIdentifier(weatherImageIdF, "id", context.getPackageName());

				boolean isNightHour = iconResolver.isNightHour(hour);
				WeatherHelper.IconSet iconSetH = iconResolver.getIconSetFor(context, weather.skyTexts.get(i), isNightHour);

				if ( isNightHour && iconSetH.useCurrent && sunMoonInfo.moonAges[0] == 1 ){
					Bitmap rotatedSun = rotateAndScaleBitmap(iconSetH.iconIds[0]);
					remoteViews.setImageViewBitmap(weatherImageViewId, rotatedSun);
				} else {
					remoteViews.setImageViewResource(weatherImageViewId, iconSetH.iconIds[0]);
				}
				remoteViews.setImageViewResource(weatherImageViewIdF, iconSetH.iconIds[1]);

				int tempViewId = context.getResources().getIdentifier(tempId, "id", context.getPackageName());
				remoteViews.setTextViewText(tempViewId, weather.hourTempValues.get(i) + "°");

				if (slotIndex == 4) break;  // 5개 채우면 종료
				slotIndex++;
			}
		} else {
			// 1시간 단위값일때
			if (weather.hourNumbers.size() >= 5) {
				for (int k = 0; k < 5; k++) {
					int hour = weather.hourNumbers.get(k);
					String hourId = "hour" + k;
					String weatherImageId = "weather_image" + k;
					String weatherImageIdF = "weather_imageF" + k;
					String tempId = "temp" + k;

					int hourViewId = context.getResources().getIdentifier(hourId, "id", context.getPackageName());
					remoteViews.setTextViewText(hourViewId, hour + "시");

					int weatherImageViewId = context.getResources().getIdentifier(weatherImageId, "id", context.getPackageName());
					int weatherImageViewIdF = context.getResources().getIdentifier(weatherImageIdF, "id", context.getPackageName());

					boolean isNightHour = iconResolver.isNightHour(hour);
					WeatherHelper.IconSet iconSetH = iconResolver.getIconSetFor(context, weather.skyTexts.get(k), isNightHour);

					if ( isNightHour && iconSetH.useCurrent && sunMoonInfo.moonAges[0] == 1 ){
						Bitmap rotatedSun = rotateAndScaleBitmap(iconSetH.iconIds[0]);
						remoteViews.setImageViewBitmap(weatherImageViewId, rotatedSun);
					} else {
						remoteViews.setImageViewResource(weatherImageViewId, iconSetH.iconIds[0]);
					}
					remoteViews.setImageViewResource(weatherImageViewIdF, iconSetH.iconIds[1]);

					int tempViewId = context.getResources().getIdentifier(tempId, "id", context.getPackageName());
					remoteViews.setTextViewText(tempViewId, weather.hourTempValues.get(k) + "°");
				}
			}
		}

		// Both branches reach this, so the time is stamped even when no slot changed.
		setUpdateTime(remoteViews, 0);

		//위젯 업데이트 종료
		finishLoading();
	}
}
