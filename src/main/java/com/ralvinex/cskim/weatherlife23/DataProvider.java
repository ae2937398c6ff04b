/*
 * Computes sun and moon figures from the suncalc library at a stored latitude and longitude:
 * sunrise and sunset, day length, how far the day has run, the moon's rise, set, position angle,
 * illumination, phase times and an age value. fetchByCoordinates parses the coordinates and calls
 * buildSunMoonInfo, which rebuilds the shared info object for the current moment. getMoonInfo
 * instead builds a separate result for any date and place through getMoonDetails and
 * findRiseSetDates. When given an activity, buildSunMoonInfo then checks location permission and
 * may start a worker thread. That thread and its listener overwrite latitude and longitude and
 * save them to shared preferences, so a new position only affects later calls.
 */
package com.ralvinex.cskim.weatherlife23;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonPhase;
import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunTimes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DataProvider {

    /**
     * Holds the application context, not the caller's, so keeping it does not keep an Activity
     * alive. It is null after the no-argument constructor, and the permission and location code
     * dereferences it.
     */
    Context context;
    /**
     * Written by fetchByCoordinates, the location worker and the listener, and read by
     * buildSunMoonInfo. A value of exactly 0.0 in either one is treated as unset and replaced by a
     * fallback pair.
     */
    double latitude, longitude;
    private LocationManager locationManager;
    /**
     * Set only by LocationUpdateListener. Once set, the worker prefers it over the providers'
     * last-known fixes.
     */
    private Location lastLocation = null;
    /**
     * Static, so the values are shared by every instance. buildSunMoonInfo stores decimal hours
     * here, e.g. 06:30 becomes 6.5.
     */
    static float sunriseHour, sunsetHour;
    /**
     * buildSunMoonInfo starts a new one on each call, appends to its lists and reads back indexes
     * 0 and 1.
     */
    SunMoonInfo info = new SunMoonInfo();

    /**
     * Leaves context null, so this instance must not reach checkLocationPermission or
     * startLocationFetch.
     */
    DataProvider() {
    }

    DataProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Slots: sunTimes and moonTimes are [rise HH:mm, set HH:mm, rise long form, set long
     * form]. moonPhaseTimes is [new, first quarter, full, last quarter]. moonAges is [phase
     * flag, age value]. moonAngle runs 0..180 while the moon is up and is 190 otherwise.
     */
    public static class SunMoonInfo {
        /**
         * Stays null when suncalc gives no sunrise or no sunset for the day.
         */
        String daylightText;
        ArrayList<String> sunTimes = new ArrayList<>();
        ArrayList<String> moonTimes = new ArrayList<>();
        ArrayList<String> moonPhaseTimes = new ArrayList<>();
        int[] moonAges = new int[2];
        /**
         * Rounded illumination, 0 to 100.
         */
        int moonPercent;
        /**
         * Percent of daylight elapsed, computed from decimal hours. It is below 0 before sunrise
         * and above 100 after sunset.
         */
        float sunPercent;
        float moonAngle;
    }

    /**
     * Appends the four phase times in slot order, then derives moonAges from info.moonPercent.
     * fillMoonPercent must therefore run first, as buildSunMoonInfo does.
     */
    private void fillMoonPhaseTimes(Date date) {
        // The pattern gives month, day, AM/PM marker, hour 1 to 12 and minute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M월 d일 a h시 m분", Locale.getDefault());

        // Each query returns the next time that phase is reached, searching forward from date.
        Date moonNewDate = MoonPhase.compute().phase(MoonPhase.Phase.NEW_MOON).on(date).execute().getTime();
        String nmStr = dateFormat.format(moonNewDate);
        info.moonPhaseTimes.add(nmStr);

        Date mqDate = MoonPhase.compute().phase(MoonPhase.Phase.FIRST_QUARTER).on(date).execute().getTime();
        String mqStr = dateFormat.format(mqDate);
        info.moonPhaseTimes.add(mqStr);

        Date moonFullDate = MoonPhase.compute().phase(MoonPhase.Phase.FULL_MOON).on(date).execute().getTime();
        String fmStr = dateFormat.format(moonFullDate);
        info.moonPhaseTimes.add(fmStr);

        Date moonLastQuarterDate = MoonPhase.compute().phase(MoonPhase.Phase.LAST_QUARTER).on(date).execute().getTime();
        String lqStr = dateFormat.format(moonLastQuarterDate);
        info.moonPhaseTimes.add(lqStr);

        int[] moonAgeAndPhase = new int[2];
        int moonAgeDay = 0;
        int moonPhase = 0;

        // The flag is 1 when the next new moon comes before the next full moon, meaning the moon
        // is between full and new. Otherwise it is 0.
        if (moonNewDate.before(moonFullDate)) {
            moonPhase = 1;
        }
        // The age value scales the percent by 1.4: 50 gives 70 and 100 gives 140. A percent of 99
        // is pinned to 138 instead of round(138.6) = 139.
        if (info.moonPercent == 99) {
            moonAgeDay = 138;
        } else {
            // The value depends on illumination alone, so two days with the same percent on either
            // side of full get the same value. The phase flag tells them apart.
            moonAgeDay = (int) Math.round((double) info.moonPercent * 1.4);
        }
        moonAgeAndPhase[0] = moonPhase;
        moonAgeAndPhase[1] = moonAgeDay;
        info.moonAges = moonAgeAndPhase;
    }

    private void fillMoonPercent(Date date) {
        double percent = MoonIllumination.compute()
                .on(date)
                .execute().getFraction();
        // getFraction is 0 to 1, e.g. 0.734 becomes 73.
        int moonPercent = (int) Math.round(percent * 100);
        info.moonPercent = moonPercent;
    }

    /**
     * Applies the same flag and age rules as fillMoonPhaseTimes and fillMoonPercent but touches no
     * field. It returns [flag, age, percent].
     */
    private int[] getMoonDetails(Date date) {
        int[] moonAgeAndPhase = new int[3];
        int moonAgeDay = 0;
        int moonPhase = 0;

        Date moonNewDate = MoonPhase.compute().phase(
                MoonPhase.Phase.NEW_MOON
        ).on(date).execute().getTime();
        Date moonFullDate = MoonPhase.compute().phase(
                MoonPhase.Phase.FULL_MOON
        ).on(date).execute().getTime();
        if (moonNewDate.before(moonFullDate)) {
            moonPhase = 1;
        }

        double percent = MoonIllumination.compute()
                .on(date)
                .execute().getFraction();
        int moonPercent = (int) Math.round(percent * 100);
        if (moonPercent == 99) {
            moonAgeDay = 138;
        } else {
            moonAgeDay = (int) Math.round(moonPercent * 1.4);
        }

        moonAgeAndPhase[0] = moonPhase;
        moonAgeAndPhase[1] = moonAgeDay;
        moonAgeAndPhase[2] = moonPercent;

        return moonAgeAndPhase;
    }

    private SunMoonInfo buildSunMoonInfo(Activity activity, boolean isWidgetProvider) {
        // A fresh object each call keeps the lists from growing across calls. On any exception the
        // catch below returns whatever was filled so far, so lists can hold fewer than four
        // entries.
        info = new SunMoonInfo();
        try {

            // Either coordinate being exactly 0.0 switches to the fixed fallback pair.
            if (0.0 == latitude || 0.0 == longitude) {
                latitude = 37.56668;
                longitude = 126.97843;
            }

            Calendar calendar = Calendar.getInstance(java.util.Locale.getDefault());
            Date mToday = calendar.getTime();
            // Current time as decimal hours, e.g. 14:45 becomes 14.75. It is taken before the
            // calendar hour is moved.
            float mCurrentHour = (float) (calendar.get(Calendar.HOUR_OF_DAY)) + ((float) (calendar.get(Calendar.MINUTE)) / 60);
            // SunTimes searches forward from the given time. Starting at 03:00 today rather than
            // now keeps today's sunrise even after it has passed.
            calendar.set(Calendar.HOUR_OF_DAY, 3);
            Date now = calendar.getTime();

            SunTimes sunRiseSet = SunTimes.compute().on(now)
                    .at(latitude, longitude)
                    .execute();
            Date sunriseDate = sunRiseSet.getRise();
            Date sunsetDate = sunRiseSet.getSet();

            // With no rise or no set, daylightText is skipped. The format calls below then throw
            // on null, and the catch ends the build with sunTimes empty and the moon fields unset.
            if (sunriseDate != null && sunsetDate != null) {
                // Example: rise 05:40 and set 19:10 give 48600 s, which is 13 h and 30 min.
                long seconds = (sunsetDate.getTime() - sunriseDate.getTime()) / 1000;

                long hour = seconds / 3600;
                long minutes = (seconds / 60) - hour * 60;
                info.daylightText = hour + "시간 " + minutes + "분";
            }


            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            info.sunTimes.add(timeFormat.format(sunriseDate));
            info.sunTimes.add(timeFormat.format(sunsetDate));


            SimpleDateFormat dateFormat = new SimpleDateFormat("M월 d일 a h시 m분", Locale.getDefault());
            info.sunTimes.add(dateFormat.format(sunriseDate));
            info.sunTimes.add(dateFormat.format(sunsetDate));


            // Re-reads the HH:mm strings as decimal hours, so seconds are dropped.
            String[] sunRisings = info.sunTimes.get(0).split(":");
            String[] sunSettings = info.sunTimes.get(1).split(":");

            float sunriseHour = Integer.parseInt(sunRisings[0]) + ((float) (Integer.parseInt(sunRisings[1])) / (float) 60);
            float sunsetHour = Integer.parseInt(sunSettings[0]) + ((float) (Integer.parseInt(sunSettings[1])) / (float) 60);
            // The locals above shadow these statics, so they are copied here explicitly.
            DataProvider.sunriseHour = sunriseHour;
            DataProvider.sunsetHour = sunsetHour;
            // Example: sunrise 6.0, sunset 18.0 and now 9.0 give (3 × 100) / 12 = 25.
            info.sunPercent = (
                    (mCurrentHour - sunriseHour) * 100 / (sunsetHour - sunriseHour)
            );

            /* 달 */
            calendar = Calendar.getInstance();
            Date now2 = calendar.getTime();


            // This search starts at the beginning of today, not now. It supplies a rise or set
            // that the search from now misses.
            MoonTimes moonRiseSet0 = MoonTimes.compute().today()
                    .at(latitude, longitude)
                    .execute();

            MoonTimes moonRiseSet = MoonTimes.compute().on(now2)
                    .at(latitude, longitude)
                    .execute();

            Date moonRiseDate = moonRiseSet.getRise();
            Date moonSetDate = moonRiseSet.getSet();

            // Each missing time falls back in turn to the search from today's start, then to one
            // started 20 hours ago. It can still end null.
            if (moonSetDate == null) {
                moonSetDate = moonRiseSet0.getSet();
                if (moonSetDate == null) {
                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR_OF_DAY, -20);
                    Date todate = calendar.getTime();
                    moonSetDate = MoonTimes.compute().on(todate)
                            .at(latitude, longitude)
                            .execute().getSet();
                }
            }
            if (moonRiseDate == null) {
                moonRiseDate = moonRiseSet0.getRise();
                if (moonRiseDate == null) {
                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR_OF_DAY, -20);
                    Date todate = calendar.getTime();
                    moonRiseDate = MoonTimes.compute().on(todate)
                            .at(latitude, longitude)
                            .execute().getRise();
                }
            }


            // A set that comes before the next rise means the moon is up now. The rise is
            // therefore taken from a search 20 hours back, the one that began the current pass.
            if (moonSetDate != null && moonSetDate.before(moonRiseDate)) {
                calendar = Calendar.getInstance();
                calendar.add(Calendar.HOUR_OF_DAY, -20);
                Date todate = calendar.getTime();
                moonRiseSet = MoonTimes.compute().on(todate)
                        .at(latitude, longitude)
                        .execute();

                Date earlierRiseDate = moonRiseSet.getRise();

                if (earlierRiseDate != null) {
                    moonRiseDate = earlierRiseDate;
                }
            }

            // If either date is still null, the format calls below throw and the catch ends the
            // build.
            Date[] moonDates = new Date[]{moonRiseDate, moonSetDate};

            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            info.moonTimes.add(timeFormat.format(moonDates[0]));
            info.moonTimes.add(timeFormat.format(moonDates[1]));
            info.moonTimes.add(dateFormat.format(moonDates[0]));
            info.moonTimes.add(dateFormat.format(moonDates[1]));

            String[] riseSets = info.moonTimes.get(0).split(":");
            String[] setSets = info.moonTimes.get(1).split(":");

            float moonRiseHour = Integer.parseInt(riseSets[0]) + ((float) (Integer.parseInt(riseSets[1])) / (float) 60);
            float moonSetHour = Integer.parseInt(setSets[0]) + ((float) (Integer.parseInt(setSets[1])) / (float) 60);
            // 190 is the marker for "moon not up". Inside a pass the angle runs from 0 at rise to
            // 180 at set.
            float angle = (float) 190;

            // The pass lies within one day. Example: rise 10, set 22 and now 16 give 180 × 6 / 12
            // = 90.
            if (moonSetHour > moonRiseHour) {
                if (mCurrentHour > moonSetHour || mCurrentHour < moonRiseHour) {
                } else {
                    angle = ((float) 180 * (mCurrentHour - moonRiseHour)) / (moonSetHour - moonRiseHour);
                }
            } else {
                // The pass crosses midnight, so the set is counted as set + 24. Example: rise 20,
                // set 8 and now 23 give 180 × 3 / 12 = 45.
                if (mCurrentHour > moonRiseHour) { //밤     (현재 > 정각 )
                    angle = ((float) 180 * (mCurrentHour - moonRiseHour)) / ((24 + moonSetHour) - moonRiseHour);
                } else if (mCurrentHour < moonSetHour) { //밤   (현재 < 지는)
                    // After midnight the current hour is moved past 24 as well. Example: now 2
                    // becomes 26, giving 180 × 6 / 12 = 90.
                    mCurrentHour += 24; // 범위 확장
                    angle = ((float) 180 * (mCurrentHour - moonRiseHour)) / ((24 + moonSetHour) - moonRiseHour);
                }
            }

            info.moonAngle = angle;

            // 달 밝기와 위상 시각
            Date date = Calendar.getInstance(Locale.KOREA).getTime();
            fillMoonPercent(date);
            fillMoonPhaseTimes(date);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // The location fetch runs after the figures are built, so any new position only affects
        // later calls.
        if (null != activity) {
            checkLocationPermission(activity);
        }
        return info;
    }

    private void checkLocationPermission(Activity activity){
        // Only fine location is checked here. If it is denied, the permission dialog is requested
        // with code 10, which the activity's result callback receives.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // You can use the API that requires the permission.
            startLocationFetch();
        } else if (activity != null) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    10);
        }
    }

    /**
     * requestLocationUpdates without a Looper argument delivers callbacks on the calling thread's
     * Looper, so this thread prepares one. Looper.loop() then keeps the thread serving callbacks
     * until the first fix, or for a minute without one; with no provider enabled it ends at once.
     */
    private void startLocationFetch() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Thread locationWorkThread = new Thread(new Runnable() {
            public void run() {
                // A Looper must be prepared before the Handler, which binds to this thread's
                // looper. The posted body runs once Looper.loop() starts.
                Looper.prepare();
                android.os.Handler handler = new android.os.Handler();
                handler.post(new Runnable() {
                    public void run() {
                        final LocationListener listener = new LocationUpdateListener();

                        int hasFineLocationPermission = ContextCompat.checkSelfPermission(context,
                                Manifest.permission.ACCESS_FINE_LOCATION);
                        int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context,
                                Manifest.permission.ACCESS_COARSE_LOCATION);
                        boolean isGPSEnabled = false;
                        boolean isNetworkEnabled = false;
                        // Either permission is enough here. Each provider is registered only when
                        // it is enabled.
                        if (hasFineLocationPermission == PackageManager.PERMISSION_GRANTED
                                || hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            if (locationManager != null) {
                                isGPSEnabled
                                        = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                isNetworkEnabled
                                        = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            }

                            if (isGPSEnabled) {
                                locationManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        1000,
                                        0,
                                        listener);
                            }
                            if (isNetworkEnabled) {
                                locationManager.requestLocationUpdates(
                                        LocationManager.NETWORK_PROVIDER,
                                        1000,
                                        0,
                                        listener);
                            }
                        }


                        // 제일 최근에 수신한 위치정보 가져오기
                        try {
                            // The last-known lookups run even without permission. The
                            // SecurityException that can result is caught below.
                            Location lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                            // 위치정보는 gps 또는 network 방식 2가지로 받아지는데, 비교하여 더 최신 시간의 위치정보를 가져온다
                            long lastGpsLocationTime = 0;
                            long lastNetworkLocationTime = 0;
                            if (lastGpsLocation != null)
                                lastGpsLocationTime = lastGpsLocation.getTime();
                            if (lastNetworkLocation != null)
                                lastNetworkLocationTime = lastNetworkLocation.getTime();
                            // The network fix wins only when it is more than 10 s newer than the
                            // GPS fix. Example: network 5 s newer means GPS is used.
                            if (lastNetworkLocation != null && lastGpsLocation != null && lastNetworkLocationTime > lastGpsLocationTime + 1000 * 10) { // 10초
                                latitude = lastNetworkLocation.getLatitude();
                                longitude = lastNetworkLocation.getLongitude();
                            } else if (lastGpsLocation != null) {
                                latitude = lastGpsLocation.getLatitude();
                                longitude = lastGpsLocation.getLongitude();
                            } else if (lastNetworkLocation != null) {
                                latitude = lastNetworkLocation.getLatitude();
                                longitude = lastNetworkLocation.getLongitude();
                            }
                        } catch (SecurityException se) {
                            se.printStackTrace();
                        }


                        // A fix received earlier by the listener overrides the last-known
                        // positions.
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }

                        // If still unset, the saved pair is used, with the same fallback constants
                        // as defaults. A parse failure drops to those constants.
                        if (0.0 == latitude || 0.0 == longitude) {
                            try {
                                SharedPreferences pref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
                                latitude = Double.parseDouble(pref.getString("mLatitude", "37.56668"));
                                longitude = Double.parseDouble(pref.getString("mLongitude", "126.97843"));
                            } catch (Exception e) {
                                latitude = 37.56668;
                                longitude = 126.97843;
                            }
                        }

                        if (isGPSEnabled || isNetworkEnabled) {
                            // The updates are dropped after 60 s without a fix. If the listener
                            // quits the looper first, quit() discards this pending message.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    locationManager.removeUpdates(listener);
                                    Looper.myLooper().quit();
                                }
                            }, 60 * 1000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                });
                // Blocks this thread, serving the posted runnable and the listener callbacks,
                // until the looper quits.
                Looper.loop();
            }
        });
        locationWorkThread.start();
    }

    /**
     * Uses the calendar's instant unchanged and returns only the flag and age from getMoonDetails.
     */
    public int[] getMoonAges(Calendar calendar) {
        int[] moonAgeAndPhase = new int[2];
        int[] moonDetails = getMoonDetails(calendar.getTime());

        moonAgeAndPhase[0] = moonDetails[0];
        moonAgeAndPhase[1] = moonDetails[1];

        return moonAgeAndPhase;
    }

    /**
     * Works for any date and place without touching info. It changes the caller's calendar hour
     * (3, 23, then 1, 5, 12 or 23). HH:mm slots are "-", as is a missing rise or set, and
     * sunPercent and moonAngle stay unset.
     */
    public SunMoonInfo getMoonInfo(Calendar calendar, double latitude, double longitude) {

        // Works on a new object, so the shared info field is left as it was.
        SunMoonInfo infoToReturn = new SunMoonInfo();

        // 일출, 일몰 정보 생성 (일조시간, 일출일몰 시각)
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        Date startDate = calendar.getTime();

        SunTimes sunRiseSet = SunTimes.compute().on(startDate)
                .at(latitude, longitude)
                .execute();
        Date riseDate = sunRiseSet.getRise();
        Date setDate = sunRiseSet.getSet();

        if (riseDate != null && setDate != null) {
            long seconds = (setDate.getTime() - riseDate.getTime()) / 1000;

            long hour = seconds / 3600;
            long minutes = (seconds / 60) - hour * 60;
            String daylightText = hour + "시간 " + minutes + "분";
            infoToReturn.daylightText = daylightText;
        }

        // 달 위상, 나이, 밝기 정보 생성
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        // The phase flag, age and illumination are taken at 23:00 of the requested day.
        Date date23 = calendar.getTime();
        int[] moonDetails = getMoonDetails(date23);

        // 월출, 월몰 시각 생성
        Date[] moonDates;
        // The search moves the calendar's hour again, first back to 1.
        ArrayList<Date> riseSetDates = findRiseSetDates(calendar, latitude, longitude);
        moonDates = new Date[]{riseSetDates.get(0), riseSetDates.get(1)};


        SimpleDateFormat dateFormat = new SimpleDateFormat("M월 d일 a h시 m분", Locale.getDefault());
        // Only the long-form slots are filled here; the HH:mm slots are placeholders.
        infoToReturn.sunTimes.add("-");
        infoToReturn.sunTimes.add("-");
        infoToReturn.sunTimes.add(riseDate != null ? dateFormat.format(riseDate) : "-");
        infoToReturn.sunTimes.add(setDate != null ? dateFormat.format(setDate) : "-");

        infoToReturn.moonAges = new int[]{moonDetails[0], moonDetails[1]};

        infoToReturn.moonTimes.add("-");
        infoToReturn.moonTimes.add("-");
        infoToReturn.moonTimes.add(moonDates[0] != null ? dateFormat.format(moonDates[0]) : "-");
        infoToReturn.moonTimes.add(moonDates[1] != null ? dateFormat.format(moonDates[1]) : "-");

        infoToReturn.moonPercent = moonDetails[2];
        return infoToReturn;
    }

    /**
     * If parsing fails, the error is logged and the previous coordinates are kept. Zeros there
     * still lead to the fallback pair in buildSunMoonInfo.
     */
    public SunMoonInfo fetchByCoordinates(Activity activity, String latitudeStr, String longitudeStr, boolean isWidgetProvider) {
        try {
            latitude = Double.parseDouble(latitudeStr);
            longitude = Double.parseDouble(longitudeStr);
        } catch (Exception e) {
            Log.d("weatherlife", "스트링 좌표값을 더블로 변환에러 >> " + e.getMessage());
        }
        // isWidgetProvider is passed through unchanged.
        return buildSunMoonInfo(activity, isWidgetProvider);
    }

    /**
     * Searches from 01:00 of the calendar's day. A missing rise is retried from 05:00 and a
     * missing set from 12:00. If the rise still comes after the set, the set is searched again
     * from 23:00 so that it follows the rise. Either entry can remain null.
     */
    private ArrayList<Date> findRiseSetDates(Calendar calendar, double latitude, double longitude) {
        int timeHour = 1;
        calendar.set(Calendar.HOUR_OF_DAY, timeHour);
        Date startDate = calendar.getTime();

        MoonTimes moonRiseSet = MoonTimes.compute().on(startDate)
                .at(latitude, longitude)
                .execute();

        Date riseDate = moonRiseSet.getRise();
        Date setDate = moonRiseSet.getSet();

        if (riseDate == null) {
            calendar.set(Calendar.HOUR_OF_DAY, timeHour + 4);
            Date nextDate = calendar.getTime();
            MoonTimes moonRiseSet2 = MoonTimes.compute().on(nextDate)
                    .at(latitude, longitude)
                    .execute();
            riseDate = moonRiseSet2.getRise();
        }

        if (setDate == null) {
            calendar.set(Calendar.HOUR_OF_DAY, timeHour + 11);
            Date nextDate = calendar.getTime();
            MoonTimes moonRiseSet2 = MoonTimes.compute().on(nextDate)
                    .at(latitude, longitude)
                    .execute();
            setDate = moonRiseSet2.getSet();
        }


        if (riseDate != null && setDate != null && riseDate.after(setDate)) {
            calendar.set(Calendar.HOUR_OF_DAY, timeHour + 22);
            Date nextDate = calendar.getTime();
            MoonTimes moonRiseSet2 = MoonTimes.compute().on(nextDate)
                    .at(latitude, longitude)
                    .execute();
            setDate = moonRiseSet2.getSet();
        }
        ArrayList<Date> riseSetDates = new ArrayList<>();
        riseSetDates.add(riseDate);
        riseSetDates.add(setDate);
        return riseSetDates;
    }

    /**
     * Takes one fix: stores it, saves it when both coordinates are nonzero, then unregisters from
     * both providers, since they share this listener, and ends its thread's looper.
     */
    private class LocationUpdateListener implements LocationListener {
        /**
         * Captured at construction, which happens inside the posted runnable, so this is the
         * worker thread's looper.
         */
        private final Looper looper = Looper.myLooper();

        public void onLocationChanged(Location location) {
            lastLocation = location;
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();

            SharedPreferences pref = context.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
            // Zeros are not saved, matching the rule that 0.0 means unset.
            if (0.0 != latitude && 0.0 != longitude) {
                pref.edit()
                        .putString("mLatitude", String.valueOf(latitude))
                        .putString("mLongitude", String.valueOf(longitude))
                        .apply();
            }

            Log.d("weatherlife", "onLocationChanged_메소드_실행됨 >> " + longitude + "/" + latitude);
            // One fix is enough: both providers share this listener, so this removes both, and
            // quitting ends the worker's loop().
            locationManager.removeUpdates(this);
            looper.quit();
        }

        public void onProviderEnabled(String provider) {
            Log.d("weatherlife", "onProviderEnabled_메소드_실행됨 >> " + provider);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("weatherlife", "onStatusChanged_메소드_실행됨 >> " + provider);
        }

    }
}
