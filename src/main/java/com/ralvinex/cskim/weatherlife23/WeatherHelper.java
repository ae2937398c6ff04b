/*
 * Maps weather text, numeric weather codes, moon age and air-quality grades to drawable resource
 * ids, colours and labels, and passes list updates to observers of one shared instance. Every
 * drawable is looked up by name at run time as iconPrefix plus a suffix, so the prefix that
 * loadInstance reads from preferences picks the icon set for all lookups. updateMoonIcon stores a
 * moon-phase drawable in moonIconResId. resolveIcons and getWeatherIcons put that id in the first
 * slot when their current flag is set, so updateMoonIcon should run before them. The day/night
 * checks read sunrise and sunset hours from DataProvider, and use fixed month-based hours when
 * sunrise is below 4.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;

import weather.LocationEntry;

/**
 * 날씨 상태에 맞는 아이콘과 색상을 정하고, 목록 변경을 옵저버에게 알리는 싱글턴
 */
public class WeatherHelper extends Observable {
    /**
     * Created when the class loads. loadInstance and getInstance return this same object, so
     * observers registered on it see every updateList call.
     */
    private static WeatherHelper instance = new WeatherHelper();
    /**
     * Static and shared by all callers. It stays 0 until updateMoonIcon sets it, so an icon slot
     * filled from it before then holds 0, which is no resource.
     */
    public static int moonIconResId;
    /**
     * Prefix for every drawable name looked up here. Lookups made before loadInstance runs use
     * this default set.
     */
    public static String iconPrefix = "weather1_";

    public static String weatherImageKey = "mWeatherImageString";

    private String[][] weatherTerms = {
            {"맑음", "달무리", "햇무리"},
            {"흐림"},
            {"구름 많음", "구름많음"},
            {"구름 조금", "구름조금"},
            {"비"},
            {"약한소나기"},
            {"눈"},
            {"약한눈단속"},
            {"약진눈깨비"},
            {"천둥번개", "뇌우", "뇌우,우박", "천둥", "번개", "마른 뇌전", "낙뢰", "낙뢰:1.0", "낙뢰:2.0", "낙뢰:3.0", "낙뢰:4.0"},
            {"안개", "박무", "안개변화무", "안개강해짐", "안개 끝", "안개엷어짐", "연무", "안개비", "낮은안개", "황사"}
    };

    /**
     * Re-reads the prefix on every call, so a changed preference takes effect on the next call. If
     * the key is absent, the default prefix is used.
     */
    public static WeatherHelper loadInstance(Context context) {
        // SharedPreferences에서 날씨 이미지 접두어를 읽음
        SharedPreferences prefs = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        iconPrefix = prefs.getString(weatherImageKey, "weather1_");

        return instance;
    }

    /**
     * setChanged must come first. Observable.notifyObservers only calls observers while the
     * changed flag is set, and it clears the flag afterwards, so each update needs its own
     * setChanged.
     */
    private void notifyListChanged(ArrayList<HashMap<String, String>> slList) {
        // 오직 자신만이 자신을 setChanged() 시키고 알림을 통지한다.
        setChanged(); // 이 객체의 상태가 변경됨을 알린다.
        notifyObservers(slList);
    }

    /**
     * Uses the device clock. When sunrise is 4 or later, the time is night if it is strictly
     * before sunrise or after sunset. A time exactly equal to either counts as day.
     */
    public boolean isNight() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // Minutes become a fraction of an hour, so 6:45 is compared as 6.75 against the sunrise
        // and sunset hours.
        float nowTime = hour + (float)minute / (float)60;;

        // 일출 시각이 4시 미만이면 월별로 정한 시간으로 판단한다.
        if (DataProvider.sunriseHour < 4) {
            // The fixed windows compare whole hours only. In April, 18:59 counts as day and 19:00
            // as night. From May to September night is before 5 or after 19, and in the other
            // months it is before 7 or after 17.
            if (month >= 4 && month <= 10) {
                if (month == 4 || month == 10) {
                    if (hour < 6 || hour > 18) return true;
                } else {
                    if (hour < 5 || hour > 19) return true;
                }
            } else {
                if (hour < 7 || hour > 17) return true;
            }
        } else if (nowTime < DataProvider.sunriseHour || nowTime > DataProvider.sunsetHour) return true;

        return false;
    }

    /**
     * Applies the same rule as isNight to a given hour in the current month. With sunrise 6 and
     * sunset 19, hours 6 and 19 are day and hour 20 is night.
     */
    public boolean isNightHour(int hourInput) {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;  // 1~12
        float sunriseHour = DataProvider.sunriseHour;
        float sunsetHour = DataProvider.sunsetHour;
        boolean night = false;

        if (sunriseHour < 4) {
            if (month >= 4 && month <= 10) {
                if (month == 4 || month == 10) {
                    if (hourInput < 6 || hourInput > 18) night = true;
                } else {
                    if (hourInput < 5 || hourInput > 19) night = true;
                }
            } else {
                if (hourInput < 7 || hourInput > 17) night = true;
            }
        } else {
            if (hourInput < sunriseHour || hourInput > sunsetHour) night = true;
        }

        return night;
    }

    /**
     * Each of the four grade labels gets a fixed colour, and any other text falls to light grey.
     * The argument must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    public int getStatusColor(String statusOfNext9) {
        int colorRed;
        switch (statusOfNext9) {
            case "나쁨":
                colorRed = Color.parseColor("#E9B841");// red:골드
                break;
            case "보통":
                colorRed = Color.parseColor("#87B000");// red:녹색
                break;
            case "좋음":
                colorRed = Color.parseColor("#36B1C0");// red:하늘색
                break;
            case "매우나쁨":
                colorRed = Color.parseColor("#E900EB");// red:매자트색
                break;
            default:
                colorRed = Color.parseColor("#E0E0E0");
        }
        return colorRed;
    }

    /**
     * Matching is by substring. Any text containing one of the listed fragments, such as a longer
     * word that includes 우 or 기, counts as rainy unless it ends in 끝.
     */
    public boolean isRainy(String todayRain) {
        // 날씨가 없는 경우는 상황이 없어서 무시~
        if (todayRain == null || todayRain.isEmpty()) return false;

        // Any text ending in "끝" counts as not rainy, whatever it contains.
        String lastIndex = todayRain.substring(todayRain.length() - 1);

        if (lastIndex.equals("끝")) {
            //이 경우 문제가 한가지 내재된다.
            //"비 끝"이런 경우와 "비끝" 이런 경우는 구분 되어야 할터인데, 이 함수에서는 구분하지 못한다.
            return false;
        }
        if (todayRain.contains("비")
                || todayRain.contains("빗")
                || todayRain.contains("눈")
                || todayRain.contains("우")
                || todayRain.contains("기")
                || todayRain.contains("천둥")
                || todayRain.contains("번개")
                || todayRain.contains("낙뢰")) {
            return true;
        }

        return false;
    }

    // 날씨 코드에 따라 두 아이콘과 상태 문자열을 정한다. current이면 맑은 하늘 자리에 현재 기온 아이콘을 쓴다.
    public LocationEntry getWeatherIcons(Context context, boolean current, int weatherId, String weatherCondition) {
        // The branches are tested in order, so earlier ones take precedence. Below 250 gets
        // thunder, 250–500 light rain and 501–549 heavy rain. 550–649 gets snow, except 600 and
        // 611–616. Then come 650–784, 800, 802–803 and 804. Anything else, such as 801 or 790,
        // falls to the last branch.
        int icon1Id;
        int icon2Id;
        if (weatherId < 250) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "rain_thunder", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
        } else if (weatherId < 501) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "rain_little", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
            weatherCondition = "약한 비";
        } else if (weatherId < 550) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "rain_heavy", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
            weatherCondition = "비";
        } else if (weatherId == 600) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "snow_little", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
        } else if (weatherId == 612 || weatherId == 615) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "rain_snow_little", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
        } else if (weatherId > 610 && weatherId < 617) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "rain_snow", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
        } else if (weatherId < 650) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "snow_heavy", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
        } else if (weatherId < 785) {
            // When current is set, the moon drawable replaces the sun. It is 0 if updateMoonIcon
            // has not run.
            icon1Id = current?
                    moonIconResId :
                    context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "smog", "drawable", context.getPackageName());
        } else if (weatherId == 800) {
            icon1Id = current?
                    moonIconResId :
                    context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "none", "drawable", context.getPackageName());
        } else if (weatherId == 802 || weatherId == 803) {
            icon1Id = current?
                    moonIconResId:
                    context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "cloud_max", "drawable", context.getPackageName());
            weatherCondition = "구름 많음";
        } else if (weatherId == 804) {
            icon1Id = context.getResources().getIdentifier(iconPrefix + "none", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "cloudy", "drawable", context.getPackageName());
            weatherCondition = "흐림";
        } else {
            icon1Id = current?
                    moonIconResId
                    : context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
            icon2Id = context.getResources().getIdentifier(iconPrefix + "cloud_min", "drawable", context.getPackageName());
            weatherCondition = "구름조금";
        }

        // The first icon goes into mainIcon and the second into subIcon.
        LocationEntry entry = new LocationEntry();
        entry.mainIcon = icon1Id;
        entry.subIcon = icon2Id;
        // For codes below 250, 550–784 and 800 this is still the caller's text, because only the
        // other branches overwrite it.
        entry.description = weatherCondition;

        return entry;
    }

    /**
     * Result of resolveIcons. resolveIcons replaces the array with its own and fills every field.
     */
    public static class IconSet {
        boolean useCurrent;
        /**
         * resolveIcons leaves this true only in the rain branch and the thunder branch. Every
         * other branch sets it to false.
         */
        boolean singleIcon;
        boolean showSpecial;
        int iconIds[] = new int[2];
        /**
         * resolveIcons sets 0 for the clear group, 1 for overcast or ended text, 2 for cloud_max,
         * 3 for cloud_min and the fallbacks, 4 for rain_heavy, 5 for rain_little, 6 for
         * snow_heavy, 7 for snow_little, 9 for thunder and 10 for smog. The rain-with-snow and
         * mixed branches keep the default 8.
         */
        int iconType;
    }

    // 날씨 상태 문자열에 맞는 아이콘 세트를 정한다.
    public IconSet resolveIcons(Context context, boolean current, String str) {
        IconSet iconSet = new IconSet();
        int iconIds[] = new int[2];
        boolean useCurrent = false, singleIcon = true, showSpecial = false;
        // These defaults (single icon, no moon, type 8) stay in place for every branch that does
        // not overwrite them.
        int iconType = 8;
        // A null condition gets the same sun/none pair and type 3 as the final fallback, and never
        // the moon icon.
        if (null == str) {
            iconType = 3;
            iconIds[0] = context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
            iconIds[1] = context.getResources().getIdentifier(iconPrefix + "none", "drawable", context.getPackageName());
            singleIcon = false;
        } else if (str.equals("맑음") || str.equals("달무리") || str.equals("햇무리")) {
            iconType = 0;
            // useCurrent is true only when slot 0 holds moonIconResId. moonIconResId is 0 until
            // updateMoonIcon has run.
            if (current) {
                iconIds[0] = moonIconResId;
                iconIds[1] = context.getResources().getIdentifier(iconPrefix + "none", "drawable", context.getPackageName());
                useCurrent = true;
            } else {
                iconIds[0] = context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
                iconIds[1] = context.getResources().getIdentifier(iconPrefix + "none", "drawable", context.getPackageName());
            }
            singleIcon = false;
        } else if (str.endsWith("끝") || str.contains("끝남") || str.equals("흐림")) {
            iconIds[0] = context.getResources().getIdentifier(iconPrefix + "none", "drawable", context.getPackageName());
            iconIds[1] = context.getResources().getIdentifier(iconPrefix + "cloudy", "drawable", context.getPackageName());
            iconType = 1;
            singleIcon = false;
        } else if (str.contains("구름") && !str.contains("구름많고")) {
            if (str.contains("많음")) {
                iconType = 2;
                if (current) {
                    iconIds[0] = moonIconResId;
                    useCurrent = true;
                } else {
                    iconIds[0] = context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
                }
                iconIds[1] = context.getResources().getIdentifier(iconPrefix + "cloud_max", "drawable", context.getPackageName());
            } else {
                iconType = 3;
                if (current) {
                    iconIds[0] = moonIconResId;
                    useCurrent = true;
                } else {
                    iconIds[0] = context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
                }
                iconIds[1] = context.getResources().getIdentifier(iconPrefix + "cloud_min", "drawable", context.getPackageName());
            }
            singleIcon = false;
        } else if ((str.contains("비") && !str.contains("눈")) || str.contains("빗") || str.contains("소나기")) {
            if (str.contains("눈")) {
                showSpecial = true;
                iconIds[0] = context.getResources().getIdentifier(iconPrefix + "rain_snow_little", "drawable", context.getPackageName());
                iconIds[1] = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
            } else {
                // 약한소나기 contains 약, so it gets rain_little and type 5. Plain 비 gets rain_heavy and
                // type 4.
                if (str.contains("약") || str.contains("빗")) {
                    iconType = 5;
                    iconIds[0] = context.getResources().getIdentifier(iconPrefix + "rain_little", "drawable", context.getPackageName());
                    iconIds[1] = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
                } else {
                    iconType = 4;
                    iconIds[0] = context.getResources().getIdentifier(iconPrefix + "rain_heavy", "drawable", context.getPackageName());
                    iconIds[1] = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
                }
            }

        } else if (str.contains("눈") && !str.contains("비") || str.contains("우박") || str.contains("얼음")) {
            if (str.contains("약") || str.contains("날림")) {
                iconType = 7;
                iconIds[0] = context.getResources().getIdentifier(iconPrefix + "snow_little", "drawable", context.getPackageName());
                iconIds[1] = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
            } else {
                iconType = 6;
                iconIds[0] = context.getResources().getIdentifier(iconPrefix + "snow_heavy", "drawable", context.getPackageName());
                iconIds[1] = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
            }
            showSpecial = true;
            singleIcon = false;
        } else if (str.contains("눈") || str.contains("비")) {
            showSpecial = true;
            singleIcon = false;
            iconIds[0] = context.getResources().getIdentifier(iconPrefix + "rain_snow", "drawable", context.getPackageName());
            iconIds[1] = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
        } else if (str.contains("천둥") || str.contains("번개") || str.contains("낙뢰") || str.contains("뇌우") || str.contains("뇌전")) {
            iconType = 9;
            iconIds[0] = context.getResources().getIdentifier(iconPrefix + "rain_thunder", "drawable", context.getPackageName());
            iconIds[1] = context.getResources().getIdentifier(iconPrefix + "rain_top", "drawable", context.getPackageName());
        } else if (str.contains("안개") || str.equals("박무") || str.equals("연무") || str.contains("황사")) {
            iconType = 10;
            if (current) {
                iconIds[0] = moonIconResId;
                useCurrent = true;
            } else {
                iconIds[0] = context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
            }
            iconIds[1] = context.getResources().getIdentifier(iconPrefix + "smog", "drawable", context.getPackageName());
            singleIcon = false;
        } else {
            // Unmatched text gets the same sun/none pair and type 3 as a null condition, and the
            // moon is never substituted.
            iconType = 3;
            iconIds[0] = context.getResources().getIdentifier(iconPrefix + "sun", "drawable", context.getPackageName());
            iconIds[1] = context.getResources().getIdentifier(iconPrefix + "none", "drawable", context.getPackageName());
            singleIcon = false;
        }

        iconSet.useCurrent = useCurrent;
        iconSet.singleIcon = singleIcon;
        iconSet.showSpecial = showSpecial;
        iconSet.iconIds = iconIds;
        iconSet.iconType = iconType;
        return iconSet;
    }

    public static WeatherHelper getInstance() {
        return instance;
    }

    /**
     * Starts with Sunday's label, so any value outside Calendar's day constants also returns it.
     */
    public String getDayLabel(int dayOfWeek) {
        String dayOfWeekString = "(일)";

        switch (dayOfWeek) {
            case Calendar.MONDAY:
                dayOfWeekString = "(월)";
                break;
            case Calendar.TUESDAY:
                dayOfWeekString = "(화)";
                break;
            case Calendar.WEDNESDAY:
                dayOfWeekString = "(수)";
                break;
            case Calendar.THURSDAY:
                dayOfWeekString = "(목)";
                break;
            case Calendar.FRIDAY:
                dayOfWeekString = "(금)";
                break;
            case Calendar.SATURDAY:
                dayOfWeekString = "(토)";
                break;
            case Calendar.SUNDAY:
                dayOfWeekString = "(일)";
                break;
        }
        return dayOfWeekString;
    }

    /**
     * Buckets moonAge into steps 0 to 14. For example, 30 is below 33, so it is step 3 and the
     * drawable looked up is iconPrefix + "m3". Negative ages give step 0, and ages of 140 or more
     * give step 14.
     */
    public int getMoonIcon(Context context, int moonAge) {
        int which_icon;
        if (moonAge < 1) {
            which_icon = 0;
        } else if (moonAge < 11) {
            which_icon = 1;
        } else if (moonAge < 22) {
            which_icon = 2;
        } else if (moonAge < 33) {
            which_icon = 3;
        } else if (moonAge < 44) {
            which_icon = 4;
        } else if (moonAge < 55) {
            which_icon = 5;
        } else if (moonAge < 65) {
            which_icon = 6;
        } else if (moonAge < 75) {
            which_icon = 7;
        } else if (moonAge < 85) {
            which_icon = 8;
        } else if (moonAge < 96) {
            which_icon = 9;
        } else if (moonAge < 107) {
            which_icon = 10;
        } else if (moonAge < 118) {
            which_icon = 11;
        } else if (moonAge < 129) {
            which_icon = 12;
        } else if (moonAge < 140) {
            which_icon = 13;
        } else {
            which_icon = 14;
        }

        // getIdentifier returns 0 when the package has no drawable with that name.
        int tempResId  = context.getResources().getIdentifier(iconPrefix + "m" + which_icon, "drawable", context.getPackageName());

        return tempResId;
    }

    // 아이콘 받아오기
    public IconSet getIconSetFor(Context context, String condition, boolean fromDirectLocation) {
        // The location flag becomes resolveIcons' current flag, so a directly located entry gets
        // the moon icon instead of the sun where a branch allows it.
        return resolveIcons(context, fromDirectLocation, condition);
    }

    public void updateList(ArrayList<HashMap<String, String>> slList) {
        // Observers receive this same list object as the notifyObservers argument.
        notifyListChanged(slList);
    }

    public void updateMoonIcon(Context context, int moonAge) {
        // Must run before icon resolution with current set. Otherwise those slots hold 0 or an
        // earlier phase.
        moonIconResId = getMoonIcon(context, moonAge);
    }
}
