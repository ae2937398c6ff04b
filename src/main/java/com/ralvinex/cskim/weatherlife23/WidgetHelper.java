/*
 * Static helpers shared by the widget and alarm code: preference key names, grade colors, lookup
 * of the selected location, dust grading, and a saved map from app widget id to that widget's
 * LocationInfo. The map is always read and written whole through ObjectFileStore under
 * "widgetIdFile". getDustThresholds sets the static dustLabelPrefix, and getDustGrade reads it
 * after calling that method, so grading depends on this call order.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

public class WidgetHelper {

    // 위젯의 배경 색 정보 저장을 도와줌

    public static String backColor11Key = "backColor11";

    public static String backColor21Key = "backColor21";
    public static String backColor22Key = "backColor22";

    public static String backColor33Key = "backColor33";

    public static String backColor41Key = "backColor41";
    public static String backColor41HourKey = "backColor41hour";
    public static String backColor41WeekKey = "backColor41week";

    public static String backColor42HourKey = "backColor42hour";
    public static String backColor42WeekKey = "backColor42week";
    public static String backColor42Week2Key = "backColor42week2";

    public static String backColor43Key = "backColor43";

    public static String backColorTimeKey = "backColorTime";
    public static String backColorTime2Key = "backColorTime2";

    public static String rainKey = "rain";
    public static String dustKey = "dust";

    public static String dustFKey = "dustF";

    public static String reportKey = "report";

    public static String autoForWidgetKey = "autoForWidget";

    /**
     * Colors for the grades good, normal, bad and very bad, copied into DustGradeInfo.color by
     * getDustGrade.
     */
    public static String goodColor = "#36B1C0";
    public static String normalColor = "#87B000";
    public static String badColor = "#E9B841";
    public static String veryBadColor = "#E900EB";

    public static String curDongDataKey = "curDongData";

    /**
     * Result of getDustGrade: grade label, hex color, progress on a 0 to 100 scale, drawable
     * resource and the pollutant's label prefix.
     */
    public static class DustGradeInfo {
        public String grade;
        public String color;
        public float progress;
        public int iconRes;
        public String prefix;
    }

    /**
     * Set by each getDustThresholds call for types 0 to 7; any other type leaves the value from
     * the previous call.
     */
    static String dustLabelPrefix;

    /**
     * Loads the whole map, drops this id and saves the map back; an unreadable map or an unknown
     * id makes this a no-op with no write.
     */
    public static void removeWidgetId(Context context, int mAppWidgetId) {
        HashMap<Integer, LocationInfo> widgetMap = loadWidgetIdMap(context);
        if (widgetMap == null || !widgetMap.containsKey(mAppWidgetId)) return;

        widgetMap.remove(mAppWidgetId);

        saveWidgetIdMap(context, widgetMap);
    }

    /**
     * Fixed fallback location in Seoul for when no saved selection is usable; it is built from
     * constants only.
     */
    public static LocationInfo createDefaultLocation() {
        LocationInfo location = new LocationInfo();

        location.sidoName = "서울특별시";
        location.sigunguName = "서초구";
        location.dongName = "반포1동";
        location.dongCode = "1165056000";

        location.sidoShortName = "서울";
        location.regionName = "서울";

        location.legalDongName = "반포동";
        location.legalSigunguName = "서초구";

        location.latitude = "37.566535";
        location.longitude = "126.977969";

        return location;
    }

    /**
     * Returns the dong the user has selected, found by the mPosition index from preferences in the
     * saved dong list.
     */
    public static LocationInfo loadCurrentLocation(Context context) {
        SharedPreferences pref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        int mPosition = pref.getInt("mPosition", 0);

        String mFileName = "dongFileName.obj";

        ArrayList<LocationInfo> dongList = ObjectFileStore.getInstance().loadList(context, mFileName);

        LocationInfo location = null;
        if (dongList != null && !dongList.isEmpty()) {
            // An index past the end falls back to the first entry; with three saved dongs and
            // mPosition 5, index 0 is used.
            location = dongList.get(dongList.size() > mPosition ? mPosition : 0);
        }

        // A missing or empty list, or a null entry, yields the default location, so this method
        // never returns null.
        if (location == null) {
            location = createDefaultLocation();
        }

        return location;
    }

    /**
     * Compares a reading against the four limits from getDustThresholds. Each grade takes one
     * quarter of the 0 to 100 progress scale, and the value is placed linearly inside its quarter.
     */
    public static DustGradeInfo getDustGrade(int type, Boolean twoLevel, float dustValue) {

        float[] dustThresholds = getDustThresholds(type, twoLevel);
        // 매우 좋음 ~ 좋음, 좋음 ~ 보통, 보통 ~ 나쁨, 나쁨 ~ 매우나쁨
        float maxGoodValue = dustThresholds[0];
        float maxNormalValue = dustThresholds[1];
        float maxBadValue = dustThresholds[2];
        float maxVeryBadValue = dustThresholds[3];
        // 매우 나쁨이 4개의 단계 중 가장 큰 값

        DustGradeInfo dgInfo = new DustGradeInfo();

        // Negative readings count as missing and get a gray "-" grade with zero progress.
        if (dustValue < 0) {
            // 잘못된 값일 경우(-1 등)

            dgInfo.grade = "-";
            dgInfo.color = "#E0E0E0";

            dgInfo.progress = 0.0f;
            dgInfo.iconRes = R.drawable.airvisual_blue;

        } else if (dustValue <= maxGoodValue) {
            // 좋음 기준 이하

            dgInfo.grade = "좋음";
            dgInfo.color = goodColor;

            // Good fills 0 to 25; type 0 with value 15 gives 15 / 30 * 25 = 12.5.
            dgInfo.progress = ((dustValue / maxGoodValue) * 25.0f);
            dgInfo.iconRes = R.drawable.airvisual_blue;

        } else if (dustValue <= maxNormalValue) {
            // 보통 기준 이하

            dgInfo.grade = "보통";
            dgInfo.color = normalColor;

            // Each later band is scaled within its own range and then offset; for type 0 and value
            // 40: (40 - 30) / (50 - 30) * 25 + 25 = 37.5.
            dgInfo.progress = ((dustValue - maxGoodValue) / (maxNormalValue - maxGoodValue)) * 25.0f + 25.0f ;
            dgInfo.iconRes = R.drawable.airvisual_green;
        } else if(dustValue <= maxBadValue) {
            // 나쁨 기준 이하

            dgInfo.grade = "나쁨";
            dgInfo.color = badColor;

            // Bad fills 50 to 75; for type 0 and value 75: (75 - 50) / (100 - 50) * 25 + 50 =
            // 62.5.
            dgInfo.progress = ((dustValue - maxNormalValue) / (maxBadValue - maxNormalValue)) * 25.0f + 50.0f ;
            dgInfo.iconRes = R.drawable.airvisual_orange;

        } else {
            // 나쁨 기준 초과

            dgInfo.grade = "매우나쁨";
            dgInfo.color = veryBadColor;

            // 100%를 초과할 수 없음
            float progress = (((dustValue - maxBadValue) / (maxVeryBadValue - maxBadValue)) * 25.0f) + 75.0f;
            // Readings above the top limit would pass 100: type 0 with value 500 gives (500 - 100)
            // / (300 - 100) * 25 + 75 = 125, which is stored as 100.
            dgInfo.progress = progress > 100.0f ? 100.0f : progress;

            dgInfo.iconRes = R.drawable.airvisual_red;
        }

        // Taken from the static field that getDustThresholds set at the start of this call.
        dgInfo.prefix = dustLabelPrefix;

        return dgInfo;
    }

    /**
     * Returns the good, normal, bad and very bad upper limits, in ascending order, for pollutant
     * types 0 to 7, and sets dustLabelPrefix to that type's label.
     */
    public static float[] getDustThresholds(int type, boolean twoLevel) {
        // 미세먼지 등급 별 기준값 불러오기

        float maxVeryBadValue, maxBadValue, maxNormalValue, maxGoodValue;
        // 매우 나쁨이 4개의 단계 중 가장 큰 값

        switch (type) {
            case 0: {

                dustLabelPrefix = "미세먼지 : ";

                maxGoodValue = 30f;
                maxNormalValue = 50f;

                maxBadValue = 100f;
                maxVeryBadValue = 300f;

                // twoLevel changes only the two middle limits, and only for types 0 and 1; type 0
                // then becomes 30, 80, 150, 300.
                if (twoLevel) {
                    maxNormalValue = 80f;
                    maxBadValue = 150f;
                }

                break;
            }
            case 1: {

                dustLabelPrefix = "초미세먼지 : ";

                maxGoodValue = 15f;
                maxNormalValue = 25f;

                maxBadValue = 50f;
                maxVeryBadValue = 125f;

                if (twoLevel) {
                    maxNormalValue = 35f;
                    maxBadValue = 75f;
                }

                break;
            }
            case 2: {

                dustLabelPrefix = "오존 : ";

                maxGoodValue = 0.03f;
                maxNormalValue = 0.09f;
                maxBadValue = 0.15f;
                maxVeryBadValue = 0.3f;

                break;
            }
            case 3: {

                dustLabelPrefix = "이산화질소 : ";

                maxGoodValue = 0.03f;
                maxNormalValue = 0.06f;
                maxBadValue = 0.2f;
                maxVeryBadValue = 0.7f;

                break;
            }
            case 4: {

                dustLabelPrefix = "일산화탄소 : ";

                maxGoodValue = 2f;
                maxNormalValue = 9f;
                maxBadValue = 15f;
                maxVeryBadValue = 30.01f;

                break;
            }
            case 5: {

                dustLabelPrefix = "아황산가스 : ";

                maxGoodValue = 0.02f;
                maxNormalValue = 0.05f;
                maxBadValue = 0.15f;
                maxVeryBadValue = 0.45f;

                break;
            }
            case 6: {

                dustLabelPrefix = "자외선 지수 : ";

                maxGoodValue = 2.5f;
                maxNormalValue = 5.5f;
                maxBadValue = 7.5f;
                maxVeryBadValue = 11f;

                break;
            }
            case 7: {

                dustLabelPrefix = "불쾌 지수 : ";

                maxGoodValue = 67f;
                maxNormalValue = 74f;
                maxBadValue = 79f;
                maxVeryBadValue = 85f;

                break;
            }
            // Unknown types get all-zero limits and leave dustLabelPrefix unchanged.
            default:
                maxGoodValue = 0f;
                maxNormalValue = 0f;
                maxBadValue = 0f;
                maxVeryBadValue = 0f;
                break;
        }

        return new float[]{maxGoodValue, maxNormalValue, maxBadValue, maxVeryBadValue};
    }

    /**
     * Returns null for a widget id that has no saved location, or when the map cannot be loaded.
     */
    public static LocationInfo getWidgetLocation(Context context, int widgetId) {
        HashMap<Integer, LocationInfo> mapData = loadWidgetIdMap(context);

        // 등록되지 않은 위젯임
        if (mapData == null || !mapData.containsKey(widgetId)) {
            return null;
        }

        return mapData.get(widgetId);
    }

    /**
     * Returns the widget's saved location. Otherwise it binds the widget to the currently selected
     * location and saves the map, so later calls return that same location even after the
     * selection changes.
     */
    public static LocationInfo getOrCreateWidgetLocation(Context context, int widgetId) {
        HashMap<Integer, LocationInfo> mapData = loadWidgetIdMap(context);

        // 저장된 위젯임
        if (mapData != null && mapData.containsKey(widgetId)) {
            return mapData.get(widgetId);
        }

        // 현재 선택된 지역
        LocationInfo currentLocation = loadCurrentLocation(context);

        // A missing or unreadable map is replaced by a new one holding only this widget.
        if (mapData == null) {
            mapData = new HashMap<>();
        }

        // 현재 메인 액티비티에서 설정된 지역으로 위젯 설정
        mapData.put(widgetId, currentLocation);

        String mFileName = "widgetIdFile";
        ObjectFileStore.getInstance().saveObject(context, mapData, mFileName);

        return currentLocation;
    }

    /**
     * Reads the map saved under "widgetIdFile". The generic types are not checked, and any
     * exception while loading or casting returns null, which the callers here treat as no saved
     * widgets.
     */
    public static HashMap<Integer, LocationInfo> loadWidgetIdMap(Context context) {

        HashMap<Integer, LocationInfo> mapData = null;

        try {
            String mFileName = "widgetIdFile";

            @SuppressWarnings("unchecked")
            HashMap<Integer, LocationInfo> loadedMap = (HashMap<Integer, LocationInfo> )
                    ObjectFileStore.getInstance().loadObject(context, mFileName);
            mapData = loadedMap;

        } catch (Exception e) {
            mapData = null;
        }

        return mapData;
    }

    /**
     * Overwrites the saved map with the one given, so callers must pass the whole map and not just
     * a change.
     */
    public static void saveWidgetIdMap(Context context, HashMap<Integer, LocationInfo> map) {
        String mFileName = "widgetIdFile";
        ObjectFileStore.getInstance().saveObject(context, map, mFileName);
    }

}
