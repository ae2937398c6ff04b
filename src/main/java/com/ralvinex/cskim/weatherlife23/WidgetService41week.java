/*
 * Draws the weekly widget: fetchWeather starts a weather fetch, and onWeatherDataLoaded, given
 * complete current weather and a forecast, calls renderWeather and then updateForecast.
 * renderWeather sets the place name and the current icon and temperature. updateForecast fills six
 * day slots with date, icon and low/high temperatures, looking up views by names such as hour0 or
 * temp5. Both methods call finishLoading, so a complete pass calls it twice.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.work.WorkerParameters;

public class WidgetService41week extends WidgetServiceAbs {

	public WidgetService41week(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	public String getPrefKey() {
		return WidgetHelper.backColor41WeekKey;
	}

	@Override
	public void createRemoteViews() {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_life_widget41week);
	}

	@Override
	public Intent createWidgetIntent() {
		return new Intent(context, WeatherLifeWidget41Week.class);
	}

	@Override
	public void setIntentAction(Intent intent, int widgetId, String dongName) {
		intent.setAction(dongName + "/" + widgetId + "/41week");
	}


	@Override
	public void onWeatherDataLoaded(WeatherFetchTask.CurrentWeather weather, WeatherFetchTask.ForecastData forecast) {
		// A forecast is required too; without it nothing is drawn and only a refresh finishes
		// loading.
		if (weather == null || remoteViews == null || weather.summaryLines.size() <= 5 || forecast == null) {
			if (isRefresh) {finishLoading();}
			return;
		}
		renderWeather(weather);
		updateForecast(widgetId, remoteViews, forecast);
	}

	@Override
	public void fetchWeather(){
		new WeatherFetchTask(context, this, widgetConfig.dongCode, 3).execute(widgetConfig.regionName);
	}

	@Override
	public void renderWeather(WeatherFetchTask.CurrentWeather weather) {
		remoteViews.setTextViewText(R.id.dong_name, widgetConfig.dongName);

		DataProvider sunProvider = new DataProvider(context);
		// Sun and moon data for the widget's coordinates: moonAges[1] feeds the moon icon, and
		// moonAges[0] equal to 1 at night with useCurrent selects the rotated bitmap.
		DataProvider.SunMoonInfo sunMoonInfo = sunProvider.fetchByCoordinates(null, widgetConfig.latitude, widgetConfig.longitude,
				false);

		// 음력 1일(새달)체크 - 아이콘들 설정을~~
		iconResolver.updateMoonIcon(context, sunMoonInfo.moonAges[1]);

		boolean isNight = iconResolver.isNight();
		WeatherHelper.IconSet iconSet = iconResolver.getIconSetFor(context, weather.summaryLines.get(5), isNight);

		if ( isNight && iconSet.useCurrent && sunMoonInfo.moonAges[0] == 1 ){
			Bitmap rotatedSun = rotateAndScaleBitmap(iconSet.iconIds[0]);
			remoteViews.setImageViewBitmap(R.id.weather_image_present, rotatedSun);
		} else {
			remoteViews.setImageViewResource(R.id.weather_image_present, iconSet.iconIds[0]);
		}
		remoteViews.setImageViewResource(R.id.weather_image_presentF, iconSet.iconIds[1]);

		// 현재 온도
		if (weather.summaryLines.get(0) != null) {
			remoteViews.setTextViewText(R.id.temp_present, weather.summaryLines.get(0) + "°");
		}

		//위젯 업데이트 종료
		finishLoading();
	}

	public void updateForecast(int widgetId, RemoteViews remoteViews, WeatherFetchTask.ForecastData forecast) {

		// Needs at least six dates; with fewer, no slot changes but the update time and
		// finishLoading still run. minTemps, maxTemps and pmIcons are read at indexes 0 to 5 as
		// well.
		if (forecast.dates.size() > 5) {

			for (int i = 0; i < 6; i++) {
				// 날자/요일
				String hourId = "hour" + i;
				int hourViewId = context.getResources().getIdentifier(hourId, "id", context.getPackageName());

				String dateStr;
				try {
					// Shows the second slash-separated part, so "a/b" shows "b". A date without a
					// slash throws on parts[1], and the whole string is shown instead.
					String[] parts = forecast.dates.get(i).split("/");
					dateStr = parts[1];
				} catch ( Exception err ) {
					dateStr = forecast.dates.get(i);
					err.printStackTrace();
				}

				remoteViews.setTextViewText(hourViewId, dateStr);

				// 날씨 아이콘
				//오전에 비가 있으면 오전꺼를, 아니면 오후꺼를 쓴다.
				String strWeather = i < forecast.amIcons.size() && iconResolver.isRainy(forecast.amIcons.get(i))
						? forecast.amIcons.get(i)
						: forecast.pmIcons.get(i);

				String weatherImageId = "weather_image" + i;
				String weatherImageIdF = "weather_imageF" + i;
				int weatherImageViewId = context.getResources().getIdentifier(weatherImageId, "id", context.getPackageName());
				int weatherImageViewIdF = context.getResources().getIdentifier(weatherImageIdF, "id", context.getPackageName());

				// Day slots always get day icons and never the rotated bitmap.
				WeatherHelper.IconSet iconSet = iconResolver.getIconSetFor(context, strWeather, false);

				remoteViews.setImageViewResource(weatherImageViewId, iconSet.iconIds[0]);
				remoteViews.setImageViewResource(weatherImageViewIdF, iconSet.iconIds[1]);

				// 최저/최고 온도
				int minTemp = forecast.minTemps.get(i);
				int maxTemp = forecast.maxTemps.get(i);

				String tempId = "temp" + i;
				int tempViewId = context.getResources().getIdentifier(tempId, "id", context.getPackageName());
				// Example: 3 and 11 give "3°/11°".
				String tempDisplay = minTemp + "°/" + maxTemp + "°";
				remoteViews.setTextViewText(tempViewId, tempDisplay);
			}
		}

		setUpdateTime(remoteViews, 0);

		//위젯 업데이트 종료
		finishLoading();
	}

}
