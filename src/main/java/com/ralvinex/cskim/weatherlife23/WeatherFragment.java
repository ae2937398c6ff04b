package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import app.weather.LocationInfo;
import app.weather.SensibleTempCalculator;
import app.weather.TemperatureColorEvaluator;

public class WeatherFragment extends Fragment implements RadioGroup.OnCheckedChangeListener{
    /**
     * Preferences from the file "prefFileName", reassigned by restoreRadioSelection,
     * updateCurrentWeather and updateDustViews; onCheckedChanged writes through it and so depends
     * on one of those having run first.
     */
    SharedPreferences prefs;
    /**
     * Set by updateHourlyView to the number of columns filled: the day label count, capped at 103,
     * or at 5 or 6 when horizontal scrolling is off. The same count is handed to DrawLineView.
     */
    private int hourlyCount; //표시할 시간별 날씨 개수
    /**
     * This flag and the next two are flipped by onViewClicked, which itself redraws nothing; they
     * take effect when the next hourly, weekly or dust update reads them.
     */
    boolean hourlyScrollable = true;
    /**
     * When false, updateHourlyView hides the humidity and wind rows and widens the two rain rows
     * to fill the space.
     */
    boolean rainDetailVisible = true;
    boolean weeklyScrollable = true;
    /**
     * Cleared in updateDustViews when the first pollutant value fails to parse; the shown code
     * never sets it back to true.
     */
    boolean dustValid = true;
    /**
     * Discomfort index set by updateCurrentWeather when the current temperature is above 24.9,
     * otherwise -1; updateDustViews shows it as gauge row 7 and hides that row on -1.
     */
    private int feelsLikeTemp;
    /**
     * When true, wind speeds given in m/s are multiplied by 3.6 and shown in km/h, in both the
     * current panel and the hourly strip.
     */
    boolean windKmhMode = false;
    /**
     * Static, so the value parsed from the first summary line survives across instances and stays
     * at its last value when a later update brings no summary lines.
     */
    static float currentTemp;
    boolean isBigFont;
    /**
     * True while dustPopup is showing, set and cleared by its click and dismiss listeners;
     * updateDustViews reads it to decide whether the first gauge's legend shows on large screens.
     */
    static boolean isExtend;
    /**
     * Static and created by setupImagePopup; showImagePopup and onCheckedChanged act on whichever
     * popup was created last.
     */
    static PopupWindow weatherPopup;
    /**
     * columnWidth is 60 dp in pixels, the width of one hourly column, reset on each hourly update.
     * weekCount is the number of weekly rows shown, and updateWeeklyDust uses twice that as its
     * number of dust slots.
     */
    int columnWidth, weekCount;
    /**
     * sectionOffsets, sectionLabels and sectionViews are parallel lists: one index describes one
     * day boundary in the hourly strip, giving its pixel offset, its label and the cell showing
     * it. All three are cleared and rebuilt together in updateHourlyView.
     */
    public ArrayList<Integer> sectionOffsets = new ArrayList<>(); //누적 width값저장
    public ArrayList<String> sectionLabels = new ArrayList<>();  //누적 레이블값저장
    /**
     * Sticky day label beside the hourly strip; updateSectionLabel swaps its text as the strip
     * scrolls.
     */
    public TextView refLabel;
    ArrayList<TextView> sectionViews = new ArrayList<>();
    /**
     * Prefix of the chosen icon image set, set to one of three prefixes in onCheckedChanged and
     * read back from preferences in updateCurrentWeather.
     */
    static String weatherImage;
    LinearLayout fontSizeLayout;
    RelativeLayout contentLayout;
    SwipeRefreshLayout refayout;
    /**
     * Sun and moon data; moonAges[1] selects the moon icon, and moonAges[0] equal to 1, together
     * with the icon's useCurrent flag, turns the current sky icon upside down.
     */
    static DataProvider.SunMoonInfo sunMoon;
    WeatherHelper weatherIconLoader;
    WeatherFetchTask.ForecastData weekData;
    /**
     * Cycles 0, 1, 2, 0 on taps of the temperature header. Mode 2 shows hourly temperatures as
     * coloured numbers and hides the chart; modes 0 and 1 show the chart, and the mode is passed
     * on to DrawLineView.
     */
    int tempMode;
    /**
     * Index 0 to 2 of the chosen icon style, stored under "mRadioBtnSelectedState" and turned back
     * into the id "weather_image_type_btn" plus the index.
     */
    int RadioCheckedNum;
    /**
     * When set, the image popup does not open, the rain layout block of updateHourlyView is
     * skipped, and the toggles and hook noted on onViewClicked are limited.
     */
    boolean overseasMode;
    /**
     * Day-of-month suffix such as "/15", matched with contains against dust date labels to find
     * the first day shown.
     */
    String targetDate;
    /**
     * Upper bounds of the four grades for the gauge row being drawn, loaded by setDustThresholds
     * and read by updateDustViews and getDustGrade; they only describe the last row loaded.
     */
    float good, normal, bad, veryBad;
    String dustName;
    /**
     * Static; true selects the domestic dust limits and false the WHO limits. It is read from
     * "korDustRef" in updateDustViews and also used by updateDustChart.
     */
    static boolean krValue;
    /**
     * 0 shows the legend labels, 1 keeps the legend row but hides its labels, 2 shrinks the legend
     * row and makes it invisible; read from "setLegend".
     */
    int legendState;
    PopupWindow dustPopup;
    /**
     * Upper bound in pixels for the dust scroll area height set by adjustDustHeight.
     */
    static int maxScrollHeight;
    /**
     * Static tables per pollutant: indexes 0 to 5 each map a short region name to a value string,
     * read by loadDustForRegion.
     */
    static ArrayList<HashMap<String,String>> dustRecords;

    /**
     * Picks a colour for thistemp on the gradient spanning mintemp to maxtemp. A null evaluator or
     * gradient is built here, so callers may pass null for a one-off colour or reuse both across a
     * loop.
     */
    private int interpolatedColor(TemperatureColorEvaluator evaluator, int[] gradient, int maxtemp, int mintemp, int thistemp) {
        if (evaluator == null) {
            evaluator = new TemperatureColorEvaluator();
        }
        if (gradient == null) {
            gradient = evaluator.gradientColors(maxtemp, mintemp);
        }
        // Position of the temperature within the range, clamped to 0..1 below. For max 20, min 10
        // and 15 the ratio is 0.5; 25 clamps to 1, giving gradient[0], and 5 clamps to 0, giving
        // gradient[1].
        float ratio = (float) (thistemp - mintemp) / (float) (maxtemp - mintemp);
        if (ratio > 1) ratio = 1;
        if (ratio < 0) ratio = 0;
        return (int) evaluator.evaluate(ratio, gradient[1], gradient[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * These hooks have empty bodies here, so the calls made to them from this class do nothing
     * unless a subclass overrides them.
     */
    public void onContentClick(View v){}
    void onTempClick(View v){}
    void onFontSettingClick(ImageView v){}
    void onRefSettingClick(TextView v){}
    void onLegendClick(TextView v){}
    void reloadAfterImageChange(){}
    void updateRainState(boolean singleIcon, boolean showSpecial){}

    /**
     * Builds the focusable icon-style popup from inflLayout and restores the saved radio
     * selection. The width and height passed to the constructor are replaced right away by a fixed
     * 300 by 150 dp.
     */
    public void setupImagePopup(View popupLayout, View inflLayout) {
        weatherPopup = new PopupWindow(inflLayout, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        weatherPopup.setWidth(dpToPx(300));
        weatherPopup.setHeight(dpToPx(150));
        weatherPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#212121")));

        final RadioGroup radioGroup = (RadioGroup) inflLayout.findViewById(R.id.weather_image_type_btn);
        // Registered before restoreRadioSelection calls setChecked, so restoring a button other
        // than the checked one fires onCheckedChanged; prefs is assigned inside
        // restoreRadioSelection before that call, which onCheckedChanged needs.
        radioGroup.setOnCheckedChangeListener(this);

        restoreRadioSelection(inflLayout);
    }
    /**
     * Does nothing while overseasMode is set. The popup is offset 100 px to the right of the anchor.
     */
    private void showImagePopup(View popupLayout) {
        if(!overseasMode) {
            weatherPopup.setAnimationStyle(R.style.Animation); //나타날때 애니메이션
            weatherPopup.showAsDropDown(popupLayout, 100, 0);
        }
    }

    /**
     * Reads the group's checked id rather than checkedId. An id outside the three cases leaves the
     * previous index and prefix, which are still saved. After saving, it reloads icons, refreshes
     * the cached theme view when one exists, refreshes national data when it has been loaded, and
     * closes the popup.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, final int checkedId) {
        switch (group.getCheckedRadioButtonId()) {
            case R.id.weather_image_type_btn0:
                RadioCheckedNum = 0;
                weatherImage = "weather1_";
                break;
            case R.id.weather_image_type_btn1:
                RadioCheckedNum = 1;
                weatherImage = "weathera_";
                break;
            case R.id.weather_image_type_btn2:
                RadioCheckedNum = 2;
                weatherImage = "weatherb_";
                break;
        }
        // Both values are persisted: the index restores the radio button, and the prefix is read
        // back with default "weather1_" in updateCurrentWeather.
        prefs.edit()
                .putInt("mRadioBtnSelectedState", RadioCheckedNum)
                .putString(WeatherHelper.weatherImageKey, weatherImage)
                .apply();

        reloadAfterImageChange();
        if (ThemeWeatherFragment.viewCache.get("view") != null)
            refreshWeatherViews();
        // onNationalDataUpdated is called on a newly constructed NationalWeatherFragment whenever
        // NationalWeatherTask holds current data.
        if (NationalWeatherTask.currentInfo != null) {
            NationalWeatherFragment fg = new NationalWeatherFragment();
            fg.onNationalDataUpdated();
        }
        // Runs on every change, including one fired during setup while the popup has not been
        // shown yet.
        weatherPopup.dismiss(); //팝업을 종료한다.
    }
    void refreshWeatherViews() {}

    /**
     * Loads prefs and checks the saved button; an index of 0 to 2 resolves to one of the three ids
     * handled in onCheckedChanged, with 0 as the default when nothing is saved.
     */
    private void restoreRadioSelection(View inflLayout) {
        Context ac = MainActivity.getAppContext();
        prefs = ac.getSharedPreferences("prefFileName", 0);
        RadioCheckedNum = prefs.getInt("mRadioBtnSelectedState", 0);

        RadioButton tempRadioBtn = (RadioButton) inflLayout.findViewById(ac.getResources().getIdentifier("weather_image_type_btn" + RadioCheckedNum, "id", ac.getPackageName()));
        tempRadioBtn.setChecked(true);
    }

    /**
     * Forwards clicks to onViewClicked; updateHourlyView and updateWeeklyView attach a new
     * instance to each header view on every update.
     */
    public class ViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onViewClicked(v);
        }
    }

    /**
     * Most toggles are ignored while overseasMode is set. The wind unit and the weekly scroll toggle
     * flip regardless, and onContentClick still runs only when not busy.
     */
    public void onViewClicked(View v) {
        // Only flips state; the hourly and weekly views show the new setting at their next update.
        // Ids not listed fall to default and still reach onContentClick.
        switch (v.getId()) {
            case R.id.dayTv_twb:
            case R.id.timeTv_twb:
                if(!overseasMode) {
                    hourlyScrollable = !hourlyScrollable;
                    if (hourlyScrollable) {
                        Toast.makeText(MainActivity.getAppContext(), "시간별 날씨 스크롤 가능", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.getAppContext(), "좌우 스크롤 고정", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.tempTv_twb:
                if(!overseasMode) {
                    // The branches form a cycle: 0 to 1, 1 to 2, and any other value, including 2,
                    // back to 0.
                    if (tempMode == 0) {
                        tempMode = 1;
                    } else if (tempMode == 1) {
                        tempMode = 2;
                    } else {
                        tempMode = 0;
                    }
                }
                break;
            case R.id.humidityTv_twb:
            case R.id.windTv_twb:
                // Humidity and wind headers share the unit toggle, and it flips even in
                // overseasMode.
                windKmhMode = !windKmhMode;
                break;
            case R.id.rainfallProbTv_twb:
            case R.id.rainfallAmountTv_twb:
                if (!overseasMode) {
                    rainDetailVisible = !rainDetailVisible;
                }
                break;
            case R.id.weekDAyBtn:
                // The toast names the new weekly scroll state; the scroll view picks it up through
                // setEnableScrolling in updateWeeklyView.
                weeklyScrollable = !weeklyScrollable;
                if (weeklyScrollable) {
                    Toast.makeText(MainActivity.getAppContext(), "주간날씨 스크롤 가능", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.getAppContext(), "좌우 스크롤 고정", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
        // Runs for every clicked view, matched or not, as long as overseasMode is off.
        if(!overseasMode) onContentClick(v);
    }

    /**
     * Rebuilds the hourly strip. It sets header click handlers, decides how many columns to show,
     * sets row weights from tempMode and rainDetailVisible, fills each column, hides unused
     * columns, then shows either numeric temperatures or the chart. It also records day boundaries
     * for updateSectionLabel and resets the scroll position; maxtemp and mintemp bound the
     * temperature colours.
     */
    public void updateHourlyView(View view, WeatherFetchTask.CurrentWeather info, int maxtemp, int mintemp) {
        ImageView iconView, iconFrontView;
        Context ac = MainActivity.getAppContext();
        // Loaded once and kept, so later calls reuse the same icon helper.
        if (weatherIconLoader == null) weatherIconLoader = WeatherHelper.loadInstance(ac);
        DataProvider moon = new DataProvider();
        Calendar calendar = Calendar.getInstance();
        // Between 12:00 and 19:59 the calendar is moved to 20:00 before the moon ages are
        // computed, so the moon icon shown from noon onward follows the coming evening.
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        if(h>11 && h<20) {
            calendar.set(Calendar.HOUR_OF_DAY, 20);
        }
        int[] moons = moon.getMoonAges(calendar);
        weatherIconLoader.updateMoonIcon(ac, moons[1]);
        // The hour is then fixed at 23, so moon updates inside the loop are computed for late
        // evening, moving forward a day once tomorrow's labels begin.
        calendar.set(Calendar.HOUR_OF_DAY, 23); //적용전 23시를 디폴트값으로 세팅한다.

        ////////////////////////////////////////////////
        refLabel = (TextView) view.findViewById(R.id.day_ref1);

        TextView weatherDay = (TextView) view.findViewById(R.id.dayTv_twb);
        TextView weatherTime = (TextView) view.findViewById(R.id.timeTv_twb);
        TextView weatherState = (TextView) view.findViewById(R.id.weatherStateTv_twb);
        LinearLayout weatherbtnLayout = (LinearLayout) view.findViewById(R.id.temp_layout_btn);
        TextView weatherTemp = (TextView) view.findViewById(R.id.tempTv_twb);
        TextView rainFallProb = (TextView) view.findViewById(R.id.rainfallProbTv_twb);
        TextView rainFallAmount = (TextView) view.findViewById(R.id.rainfallAmountTv_twb);
        TextView weatherHumidity = (TextView) view.findViewById(R.id.humidityTv_twb);
        TextView weatherWind = (TextView) view.findViewById(R.id.windTv_twb);

        weatherDay.setOnClickListener(new ViewClickListener());
        weatherTime.setOnClickListener(new ViewClickListener());
        // Tapping the sky text opens the icon-style popup instead of toggling anything.
        weatherState.setOnClickListener(view1 -> showImagePopup(view1));
        weatherTemp.setOnClickListener(new ViewClickListener());

        rainFallProb.setOnClickListener(new ViewClickListener());
        rainFallAmount.setOnClickListener(new ViewClickListener());
        weatherHumidity.setOnClickListener(new ViewClickListener());
        weatherWind.setOnClickListener(new ViewClickListener());
        ////////////////////////////////////////////
        hourlyCount = 0;

        // Without day labels the count stays 0 and no column is filled.
        if (info.dayLabels != null && !info.dayLabels.isEmpty())
            hourlyCount = info.dayLabels.size();
        // Example: with 30 labels and scrolling off, a wide screen shows 6 columns and others 5;
        // with 120 labels and scrolling on, 103. With scrolling off and 6 or fewer labels the
        // count is unchanged.
        if (hourlyScrollable == false && hourlyCount > 6) {
            if (MainActivity.isWideScreen)
                hourlyCount = 6;
            else
                hourlyCount = 5;
        }
        else if (hourlyCount > 103)  //최대 103칸까지 표시
            hourlyCount = 103;

        ////////////////////////////////
        View twbLayout[] = new View[9];
        // Rows by index, as used below: 0 day, 1 hour, 2 icon, 3 sky text, 4 temperature, 5 rain
        // chance, 6 rain amount, 7 humidity, 8 wind. Row 2 holds image containers, so text lookups
        // skip it.
        RelativeLayout twblrLayout[] = new RelativeLayout[9];
        for (int i = 0; i < 9; i++) {
            twbLayout[i] = view.findViewById(ac.getResources().getIdentifier("twbLayout" + i, "id", ac.getPackageName()));
        }
        LinearLayout.LayoutParams tempTextParam = (LinearLayout.LayoutParams) twbLayout[4].getLayoutParams();
        LinearLayout.LayoutParams rainProbTextParam = (LinearLayout.LayoutParams) twbLayout[5].getLayoutParams();
        LinearLayout.LayoutParams rainAmountTextParam = (LinearLayout.LayoutParams) twbLayout[6].getLayoutParams();
        LinearLayout.LayoutParams humidityTextParam = (LinearLayout.LayoutParams) twbLayout[7].getLayoutParams();
        LinearLayout.LayoutParams windTextParam = (LinearLayout.LayoutParams) twbLayout[8].getLayoutParams();
        // Weights of the data rows. In mode 2 the temperature row gets 25 and the rest 15 or 20;
        // otherwise only humidity and wind are set here, and the rain rows get theirs in the block
        // below.
        if (tempMode==2) {
            tempTextParam.weight = 25;
            rainProbTextParam.weight = 15;
            rainAmountTextParam.weight = 15;
            humidityTextParam.weight = 15;
            windTextParam.weight = 20;
        }else{
            humidityTextParam.weight = 10;
            windTextParam.weight = 10;
        }
        twbLayout[4].setLayoutParams(tempTextParam);
        twbLayout[5].setLayoutParams(rainProbTextParam);
        twbLayout[6].setLayoutParams(rainAmountTextParam);
        twbLayout[7].setLayoutParams(humidityTextParam);
        twbLayout[8].setLayoutParams(windTextParam);

        // Left null so interpolatedColor builds them on demand; they are prepared once below only
        // when rain details are visible in mode 2.
        int[] tempGradient = null;  //기온값 색상을 그리기위한 gradient array변수선언
        TemperatureColorEvaluator tempColorEval = null;

        LinearLayout.LayoutParams weatherbtnParam = (LinearLayout.LayoutParams) weatherbtnLayout.getLayoutParams();
        LinearLayout.LayoutParams rainProbParam = (LinearLayout.LayoutParams) rainFallProb.getLayoutParams();
        LinearLayout.LayoutParams rainAmountParam = (LinearLayout.LayoutParams) rainFallAmount.getLayoutParams();
        LinearLayout.LayoutParams humidityParam = (LinearLayout.LayoutParams) weatherHumidity.getLayoutParams();
        LinearLayout.LayoutParams windParam = (LinearLayout.LayoutParams) weatherWind.getLayoutParams();
        // Header weights mirror the data rows: in mode 2 the temperature header takes 25,
        // otherwise 50, as it spans the chart area.
        if (tempMode==2) {
            weatherbtnParam.weight = 25;
            rainProbParam.weight = 15;
            rainAmountParam.weight = 15;
            humidityParam.weight = 15;
            windParam.weight = 20;
        }else{
            weatherbtnParam.weight = 50;
            rainProbParam.weight = 10;
            rainAmountParam.weight = 10;
            humidityParam.weight = 10;
            windParam.weight = 10;
        }
        weatherbtnLayout.setLayoutParams(weatherbtnParam);
        rainFallProb.setLayoutParams(rainProbParam);
        rainFallAmount.setLayoutParams(rainAmountParam);
        weatherHumidity.setLayoutParams(humidityParam);
        weatherWind.setLayoutParams(windParam);
        //////////////////////////////////
        if(!overseasMode) {
            // With details visible, humidity and wind rows are shown and each rain column gets 15
            // in mode 2 or 10 otherwise, in both header and data rows.
            if (rainDetailVisible) {
                twbLayout[7].setVisibility(LinearLayout.VISIBLE);
                twbLayout[8].setVisibility(LinearLayout.VISIBLE);
                weatherHumidity.setVisibility(LinearLayout.VISIBLE);
                weatherWind.setVisibility(LinearLayout.VISIBLE);
                if (tempMode==2) {
                    rainProbParam.weight = 15;
                    rainAmountParam.weight = 15;
                    rainProbTextParam.weight = 15;
                    rainAmountTextParam.weight = 15;
                    TemperatureColorEvaluator customEval = new TemperatureColorEvaluator();
                    tempColorEval = customEval;
                    tempGradient = customEval.gradientColors(maxtemp, mintemp);
                }else{
                    rainProbParam.weight = 10;
                    rainAmountParam.weight = 10;
                    rainProbTextParam.weight = 10;
                    rainAmountTextParam.weight = 10;
                }
                rainFallProb.setLayoutParams(rainProbParam);
                rainFallAmount.setLayoutParams(rainAmountParam);
                twbLayout[5].setLayoutParams(rainProbTextParam);
                twbLayout[6].setLayoutParams(rainAmountTextParam);
            }
            else {
                twbLayout[7].setVisibility(LinearLayout.GONE);
                twbLayout[8].setVisibility(LinearLayout.GONE);
                weatherHumidity.setVisibility(LinearLayout.GONE);
                weatherWind.setVisibility(LinearLayout.GONE);

                rainProbParam.weight = 20;
                rainAmountParam.weight = 20;
                rainFallProb.setLayoutParams(rainProbParam);
                rainFallAmount.setLayoutParams(rainAmountParam);
                rainProbTextParam.weight = 20;
                rainAmountTextParam.weight = 20;
                twbLayout[5].setLayoutParams(rainProbTextParam);
                twbLayout[6].setLayoutParams(rainAmountTextParam);
            }
        }

        ///////////////////////////////////////////////////////
        TextView twbTv[] = new TextView[9];
        // Each list is sized separately because any may be shorter than the day labels; a cell is
        // filled only while k is below its list's size, and otherwise keeps its previous text.
        int hourSize = info.hourNumbers.size();
        int hourTempSize = info.hourTempValues.size();
        int skySize = info.skyTexts.size();
        int rainAmountSize = info.rainAmounts.size();
        int rainProbSize = info.rainChances.size();
        int windSize = info.windSpeeds.size();
        int humiditySize = info.humidities.size();
        // Cleared here and refilled in the loop, so updateSectionLabel never mixes boundaries from
        // an earlier update.
        sectionOffsets.clear();
        sectionLabels.clear();
        sectionViews.clear();
        columnWidth = dpToPx(60); //시간 1칸 == 60dp
        String windUnit = "";
        int h0 = 0;
        boolean isAddDay = false;
        for (int k = 0; k < hourlyCount; k++) {
            // Text cells of column k share the id "twb"+k inside each row layout; "twbi"+k is the
            // foreground icon inside the icon row.
            int twbName = ac.getResources().getIdentifier("twb" + k, "id", ac.getPackageName());
            int twbimage = ac.getResources().getIdentifier("twbi" + k, "id", ac.getPackageName());
            for (int r = 0; r < 9; r++) {
                if (r != 2) {
                    twbTv[r] = (TextView) twbLayout[r].findViewById(twbName);
                    continue;
                }
                // Row 2 contains ImageViews, so its text slot stays null and is never used as a
                // TextView.
                twbTv[r] = null;
            }

            String dayLabel = info.dayLabels.get(k);

            // 날짜 추가
                if (dayLabel.contains("-")) {
                    twbTv[0].setText("");
                } else {
                    // The first day's label goes to refLabel rather than its cell when refLabel
                    // exists, since the sticky label already shows it.
                    if(k==0) {
                        twbTv[0].setText("");
                        if(refLabel!= null) refLabel.setText(dayLabel);
                        else
                        twbTv[0].setText(dayLabel);
                    }else twbTv[0].setText(dayLabel);
                    // Example: with columnWidth 165 px and new days at k 0 and 9, offsets 0 and
                    // 1485 are stored with their labels and cells.
                    sectionOffsets.add(columnWidth * k);  //시간구간값마다 좌표배열에 저장
                    sectionLabels.add(dayLabel); //시간구간값마다 날짜값배열에 저장
                    sectionViews.add(twbTv[0]);
                }

                // Latches once, at the first label containing "내일", and stays set for the rest of
                // the loop.
                if (!isAddDay && dayLabel.contains("내일")) {
                    isAddDay = true; //한번만더하기 위해
                }

                // 시간 추가
                if (k < hourSize) h0 = info.hourNumbers.get(k);
                // At each noon column the moon icon is recomputed; once tomorrow has started, the
                // calendar first advances one day, so each later noon lands on the next date.
                if (h0 == 12) {
                    if (isAddDay) calendar.add(Calendar.DAY_OF_MONTH, 1);
                    moons = moon.getMoonAges(calendar);
                    weatherIconLoader.updateMoonIcon(ac, moons[1]); //정오가 지나면 달 icon업데이트
                }
                String hour = (h0 + "시");
                twbTv[1].setText(hour);

                // 날씨 아이콘 추가
                boolean isNight = weatherIconLoader.isNightHour(h0);
                if (k < skySize) {
                    WeatherHelper.IconSet weatherResult;
                    weatherResult = weatherIconLoader.getIconSetFor(ac, info.skyTexts.get(k), isNight);
                    int[] weatherIDs;
                    weatherIDs = weatherResult.iconIds;

                    iconView = (ImageView) twbLayout[2].findViewById(twbName);
                    iconFrontView = (ImageView) twbLayout[2].findViewById(twbimage);

                    // Reset to 0 in the other case, since reused views may hold an earlier
                    // rotation.
                    if(weatherResult.useCurrent && moons[0]==1) iconView.setRotation(180);
                    else iconView.setRotation(0);
                    iconView.setImageResource(weatherIDs[0]);
                    iconFrontView.setImageResource(weatherIDs[1]);

                    twbTv[3].setText(info.skyTexts.get(k)); //날씨값표시
                    // Sky texts longer than 5 characters get 9 dp text to fit the column; shorter
                    // ones 12 dp.
                    if(info.skyTexts.get(k).length()>5) twbTv[3].setTextSize(TypedValue.COMPLEX_UNIT_DIP,9f);
                    else twbTv[3].setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                }

                // 강수확률
                if (k < rainProbSize) {
                    twbTv[5].setText(info.rainChances.get(k));
                    twbTv[5].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                    twbTv[5].setTextColor(Color.parseColor("#f4ff81"));
                }
                // 강수값
                if (k < rainAmountSize) {
                    twbTv[6].setText(info.rainAmounts.get(k));
                    twbTv[6].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
                }
                // 습도값
                if (k < humiditySize) {
                    twbTv[7].setText(info.humidities.get(k));
                    twbTv[7].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                }
                // 바람값
                if (k < windSize) {
                    // Example: "3.5" becomes 3.5 times 3.6 = 12.6, shown as 13 km/h. A value that
                    // does not parse keeps its original text with the m/s unit.
                    if (windKmhMode) { //m/s ---> km/h 단위변환 (* 3.6)
                        try {
                            float kmh = Float.parseFloat(info.windSpeeds.get(k));
                            windUnit = Math.round(kmh * 3.6f) + "㎞/h";
                        } catch (Exception e) {
                            windUnit = info.windSpeeds.get(k) + "㎧";
                        }
                    } else {
                        windUnit = info.windSpeeds.get(k) + "㎧";
                    }
                    // The direction comes from windDirections at the same index, followed by the
                    // speed text built above.
                    String windDisplay = info.windDirections.get(k) + " " + windUnit;
                    twbTv[8].setText(windDisplay);
                    twbTv[8].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
                }

                /////////////////한줄 보기 //////////////////
                if (tempMode==2) {
                    // 온도 추가
                    if (k < hourTempSize) {
                        // In mode 2 each temperature is tinted by its place in the day's range
                        // through interpolatedColor, and the rain, humidity and wind cells use
                        // larger text, with wind split over two lines.
                        String temp = (info.hourTempValues.get(k)) + "°";

                        int tintColor = interpolatedColor(tempColorEval, tempGradient, maxtemp, mintemp, info.hourTempValues.get(k));

                        twbTv[4].setText(temp);
                        twbTv[4].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                        twbTv[4].setTextColor(tintColor);
                    }
                    // These sizes apply even to cells whose lists were shorter than the columns.
                    twbTv[5].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    twbTv[6].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                    twbTv[7].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                    if (k < windSize) {
                        String windDisplay =info.windDirections.get(k)+"\n"+windUnit;
                        twbTv[8].setText(windDisplay);
                        twbTv[8].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                    }
                }
                // Hidden details leave the two rain cells wider, so their text grows to 16 dp,
                // overriding sizes set above.
                if (!rainDetailVisible) {
                    twbTv[5].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    twbTv[6].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                }
            }

            ////////남은 칸 숨기기 ////////////////
            for (int m = hourlyCount; m < 103; m++) {
                // Columns from hourlyCount to 102 are hidden in every row; the icon row hides its
                // "twblr" container instead of a text cell.
                int twbNameM = ac.getResources().getIdentifier("twb" + m, "id", ac.getPackageName());
                int twblrLayoutM = ac.getResources().getIdentifier("twblr" + m, "id", ac.getPackageName());

                for (int p = 0; p < 9; p++) {
                    if (p != 2) {
                        twbTv[p] = (TextView) twbLayout[p].findViewById(twbNameM);
                        twbTv[p].setVisibility(LinearLayout.GONE);
                        continue;
                    }
                    twblrLayout[p] = (RelativeLayout) twbLayout[p].findViewById(twblrLayoutM);
                    twblrLayout[p].setVisibility(LinearLayout.GONE);
                }
            }
            ////////// 한줄 보기용 ///////////
            if (hourlyScrollable) {
                // When scrolling is on, columns from 5 up to hourlyCount are shown again, undoing
                // the hiding done by an earlier pass with scrolling off, which capped the count at
                // 5 or 6.
                for (int fiveLater = 5; fiveLater < hourlyCount; fiveLater++) {
                    int twbNameMl = ac.getResources().getIdentifier("twb" + fiveLater, "id", ac.getPackageName());
                    int twbImagelrLayout = ac.getResources().getIdentifier("twblr" + fiveLater, "id", ac.getPackageName());

                    for (int p = 0; p < 9; p++) {
                        if (p != 2) {
                            twbTv[p] = (TextView) twbLayout[p].findViewById(twbNameMl);
                            twbTv[p].setVisibility(LinearLayout.VISIBLE);
                            continue;
                        }
                        twblrLayout[p] = (RelativeLayout) twbLayout[p].findViewById(twbImagelrLayout);
                        twblrLayout[p].setVisibility(LinearLayout.VISIBLE);
                    }
                }

            }

        LinearLayout tempChartLayout = (LinearLayout) view.findViewById(R.id.tempChartContainer);
        // Mode 2 shows the numeric row and hides the chart container; other modes do the reverse
        // and redraw the chart.
        if(tempMode==2) {
                twbLayout[4].setVisibility(View.VISIBLE);
                tempChartLayout.setVisibility(View.GONE);
        }
        else{
            twbLayout[4].setVisibility(View.GONE);
            tempChartLayout.setVisibility(View.VISIBLE);
            drawLineChart(view, info); //차트표시
        }
        HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.scrollView);
        // Returns to the start so the sticky label matches the first day, then tracks scrolling
        // through updateSectionLabel.
        scrollView.scrollTo(0,0);
        scrollView.setOnScrollChangeListener(this::updateSectionLabel);
    }

    /**
     * Draws only when at least 7 hourly temperatures exist; otherwise the chart keeps what it
     * showed before.
     */
    private void drawLineChart(View view, WeatherFetchTask.CurrentWeather info) {
        if(info.hourTempValues == null || info.hourTempValues.size()<7) return;
        DrawLineView lt = (DrawLineView) view.findViewById(R.id.draw_line_view);
        lt.setData(info, hourlyCount,tempMode);
    }

    /**
     * Chooses the sticky label text for scroll offset x from the recorded boundaries, and needs at
     * least one of them. Before the last boundary it walks forward: within 0.8 of a column width
     * before a boundary the label is blanked, so the approaching day cell shows instead; otherwise
     * it shows the previous day's label and hides that day's cell, which the sticky label now
     * covers.
     */
    public void updateSectionLabel(View view, int x, int y, int oldx, int oldy) {
        if (x < sectionOffsets.get(sectionOffsets.size() - 1)) {
            for (int index = 1; index < sectionOffsets.size(); index++) {
                sectionViews.get(index).setVisibility(TextView.VISIBLE);
                // Example: offsets 0, 1500 and 3000 with columnWidth 150. At x 1000 the bound 1380
                // is not passed, so the first label shows and the first cell hides; at x 1400 the
                // label is blanked; at x 3200 the else branch shows the last label.
                if (x < sectionOffsets.get(index) && x > (sectionOffsets.get(index) - columnWidth * 0.8f)) {
                    refLabel.setText("");
                    return;
                } else if (x < sectionOffsets.get(index)) {
                    refLabel.setText(sectionLabels.get(index - 1));
                    sectionViews.get(index - 1).setVisibility(TextView.INVISIBLE); //설정텍스트와 겹치는 날짜값은 표시하지 않는다
                    return;
                }
            }
        } else {
            sectionViews.get(sectionViews.size() - 1).setVisibility(TextView.INVISIBLE);
            refLabel.setText(sectionLabels.get(sectionLabels.size() - 1));
        }
    }

    /**
     * Fills the current-conditions panel from summaryLines, then rebuilds the hourly strip with
     * the day's temperature range. The summary is read by position: 0 temperature, 1 feels-like
     * text, 2 precipitation, 3 humidity, 4 wind as direction and speed separated by a space, 5 sky
     * text, 6 issue time. Fewer than 6 lines skip the panel but still update the hourly strip.
     */
    public void updateCurrentWeather(View view, WeatherFetchTask.CurrentWeather info) {
        Context ac = MainActivity.getAppContext();
        weatherIconLoader = WeatherHelper.loadInstance(ac);
        // Reuses sun and moon data from TodayWeatherFragment when present; otherwise fetches it
        // for the selected location, and on any failure for fixed fallback coordinates.
        sunMoon = TodayWeatherFragment.sunMoonResult;
        if (sunMoon == null) {
            try {
                LocationInfo current = MainActivity.dongList.get(MainActivity.dongPosition);
                sunMoon = new DataProvider(ac).fetchByCoordinates(null, current.latitude, current.longitude, false);
            } catch (Exception e) {  //sun&moon 정보 얻지 못한경우는 서울좌표로 대체한다.
                sunMoon = new DataProvider(ac).fetchByCoordinates(null, "37.56668", "126.97843", false);
            }
        }
        weatherIconLoader.updateMoonIcon(ac, sunMoon.moonAges[1]);

        //////weather icon을 선택한 디자인 이미지결정////////
        prefs = ac.getSharedPreferences("prefFileName", 0);
        weatherImage = prefs.getString(WeatherHelper.weatherImageKey, "weather1_");

        TextView tTemp = (TextView) view.findViewById(R.id.tempBtn);
        ImageView skyView = (ImageView) view.findViewById(R.id.cloudImageBtn);
        ImageView skyViewF = (ImageView) view.findViewById(R.id.cloudImageBtnF);
        TextView skyTextBtn = (TextView) view.findViewById(R.id.cloudBtn);
        TextView windSpeedBtn = (TextView) view.findViewById(R.id.windBtn);
        TextView humidityBtn = (TextView) view.findViewById(R.id.humidityBtn);
        TextView rainfallAmount = (TextView) view.findViewById(R.id.rainfallBtn);
        TextView feelTemp = (TextView) view.findViewById(R.id.wind_chill_tempBtn);
        TextView castTime = (TextView) view.findViewById(R.id.castTimeBtn);

        updateCurrentDetails(view, info);
        // Defaults used when there are no hourly temperatures; they set the colour range for the
        // current temperature and for the hourly row.
        int maxtemp = 15, mintemp = 0;
        int s = 0;
        if (info.hourTempValues != null && !info.hourTempValues.isEmpty()) {
            maxtemp = (Collections.max(info.hourTempValues));
            mintemp = (Collections.min(info.hourTempValues));
        }
        if (info.summaryLines != null && !info.summaryLines.isEmpty()) {
            s = info.summaryLines.size();
            try{
                // A summary that does not parse sets 15; with no summary lines currentTemp keeps
                // its previous static value.
                currentTemp = Float.parseFloat(info.summaryLines.get(0));
            }catch( Exception ex){
                currentTemp = 15.0f;
                ex.printStackTrace();
            }
        }
        if (s > 5) {
            // With exactly 6 lines the issue time is built from the clock: the hour with "시"
            // before minute 30, or ":30" from minute 30, and midnight shown as 24. Example: 14:45
            // gives 14:30 after the date, followed by the agency name.
            if(s>6) {
                castTime.setText(info.summaryLines.get(6)); //발표시간
            }
            else{
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR); // 현재 년도
                int month = calendar.get(Calendar.MONTH)+1; // 현재 월 (0부터 시작하므로 +1)
                int day = calendar.get(Calendar.DAY_OF_MONTH); // 현재 날짜
                int h0 = calendar.get(Calendar.HOUR_OF_DAY);  // 현재 시간 (24시간 형식)
                if(h0==0) h0 = 24;
                int m0 = calendar.get(Calendar.MINUTE);      //현재 분
                String r0 = (m0<30?"시":":30");
                castTime.setText(year+". "+month+". "+day+".  "+h0+r0+",  기상청");
            }
            // Coloured by the rounded current temperature within the hourly range; the null
            // arguments make interpolatedColor build its own evaluator and gradient.
            tTemp.setTextColor(interpolatedColor(null, null, maxtemp, mintemp, Math.round(currentTemp)));
            tTemp.setText(info.summaryLines.get(0) + "°");

            String weatherSky = info.summaryLines.get(5);
            if(weatherSky==null || weatherSky.isEmpty())weatherSky = "구름조금"; //값이 없으면 "구름조금"으로 대체
            boolean isNight = weatherIconLoader.isNight();
            WeatherHelper.IconSet weatherResult = weatherIconLoader.getIconSetFor(ac, weatherSky, isNight);
            int[] weatherIDs = weatherResult.iconIds;
            Animation anim;
            // The front icon first gets an animation that does not move it, replacing any earlier
            // one; only icon type 1 then gives it a side-to-side animation. The back icon always
            // gets the animation chosen below.
            Animation stopAnim = AnimationUtils.loadAnimation(ac, R.anim.stop_anim);  //왼쪽,오른쪽으로 이동하지 않는 animation
            skyViewF.startAnimation(stopAnim);
            // Branch order matters: singleIcon is checked before showSpecial, and iconType decides
            // only when neither is set. Example: a single icon of type 4 runs the rain effect
            // linearly for 1 s; other single icons run 1.5 s after a 2 s delay.
            if (weatherResult.singleIcon) {
                anim = AnimationUtils.loadAnimation(ac, R.anim.rain_effect);
                if(weatherResult.iconType==4) {
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(1000);
                }else {
                    anim.setDuration(1500);
                    anim.setStartOffset(2000);
                }
            }
            else if(weatherResult.showSpecial) {
                // Special icons run the rain effect too: type 6 for 4 s, type 7 for 6 s, others
                // for 3 s after a 2 s delay.
                anim = AnimationUtils.loadAnimation(ac, R.anim.rain_effect);
                if(weatherResult.iconType == 6) anim.setDuration(4000);
                else if(weatherResult.iconType == 7){
                    anim.setDuration(6000);
                }else {
                    anim.setDuration(3000);
                    anim.setStartOffset(2000);
                }
            }
            else if(weatherResult.iconType==0) {
                // For icon type 0 the night icon expands after 3 s and the day icon rotates after
                // 1 s.
                if(isNight) {//night icon animation
                    anim = AnimationUtils.loadAnimation(ac, R.anim.expand_anim);
                    anim.setStartOffset(3000);
                    anim.setDuration(2000);}
                else{
                    anim = AnimationUtils.loadAnimation(ac, R.anim.rotate_anim);
                    anim.setStartOffset(1000);
                    anim.setDuration(5000);
                }
            }
            else if(weatherResult.iconType==1) {
                // Type 1 animates both icons: the front moves side to side, and the back gets this
                // same animation below.
                anim = AnimationUtils.loadAnimation(ac, R.anim.move_left_right);
                anim.setDuration(2000);
                skyViewF.startAnimation(anim);
            }
            else{     //기본 animation
                anim = AnimationUtils.loadAnimation(ac, R.anim.bounce_effect);
            }
            skyView.startAnimation(anim);
            // Two haze terms are replaced by longer wording for the text only; the icon was
            // already chosen from the original term.
            if (weatherSky.equals("박무")) weatherSky = "옅은 안개";
            else if (weatherSky.equals("연무")) weatherSky = "먼지 안개";
            skyTextBtn.setText(weatherSky);

            if(weatherResult.useCurrent && sunMoon.moonAges[0]==1) skyView.setRotation(180);
            else skyView.setRotation(0);
            skyView.setImageResource(weatherIDs[0]);
            skyViewF.setImageResource(weatherIDs[1]);

            updateRainState(weatherResult.singleIcon,weatherResult.showSpecial);
            String precipitation = info.summaryLines.get(2);
            // Precipitation is hidden when missing, a dash, containing "0.0", or containing a
            // non-breaking space.
            if (precipitation == null || precipitation.contains("-")||precipitation.contains("0.0")||precipitation.contains("\u00a0")) {
                rainfallAmount.setVisibility(TextView.GONE);
            } else {
                rainfallAmount.setVisibility(TextView.VISIBLE);
                rainfallAmount.setText(precipitation);
            }

            try{
                // Above 24.9 degrees the discomfort index is computed from the humidity text
                // before "%", so "65%" gives "65"; otherwise -1 marks it absent and
                // updateDustViews hides that gauge.
                if(currentTemp>24.9) {
                    SensibleTempCalculator dCalc = new SensibleTempCalculator();
                    String[] humidTxt = info.summaryLines.get(3).split("%");
                    feelsLikeTemp = dCalc.computeDiscomfortIndex(humidTxt[0],currentTemp);
                }else {
                    feelsLikeTemp = -1;
                }
                String realTemp = info.summaryLines.get(1);
                // A missing feels-like text, or a lone non-breaking space, is computed from the
                // wind speed, the second word of the wind line, and the current temperature. Any
                // exception in this block hides the feels-like view.
                if (realTemp == null||realTemp.equals("\u00a0")) {
                    String[] tempsx = info.summaryLines.get(4).split(" ");
                    SensibleTempCalculator tempCalculator = new SensibleTempCalculator();
                    realTemp = tempCalculator.getSensibleTempText(tempsx[1], currentTemp);
                }
                String feelingTemp = "체감  " + realTemp + "°";
                feelTemp.setText(feelingTemp);
                feelTemp.setVisibility(LinearLayout.VISIBLE);
            }catch (Exception ex){
                ex.printStackTrace();
                feelTemp.setVisibility(LinearLayout.GONE);
            }

            String gu = "";
            String windSpeed, windString;
            String winD = "";
            // The wind line is "direction speed". In km/h mode, "NW 2.5" gives 9.0, shown rounded
            // as 9 km/h; a km/h value of 0.9 or less is shown unrounded. A line that does not
            // split and parse is shown whole with the m/s unit.
            if (windKmhMode) {
                windString = info.summaryLines.get(4);
                try{
                    gu = windString.split(" ")[0];
                    winD = windString.split(" ")[1];
                    float sp = Float.parseFloat(winD);
                    sp = sp * 3.6f;
                    if(sp>0.9)
                        windSpeed = gu + " " + Math.round(sp) + "㎞/h";
                    else
                        windSpeed = gu + " " + sp + "㎞/h";
                } catch (Exception e) {
                    windSpeed = info.summaryLines.get(4) + "㎧";
                    gu = "";
                }
            } else {
                windString = info.summaryLines.get(4);
                windSpeed = windString + "㎧";
                gu = windSpeed.split(" ")[0];
            }
            windSpeed = "바람  " + windSpeed;
            windSpeedBtn.setText(windSpeed);

            String humidity = info.summaryLines.get(3);
            // Humidity without "%" shows a dash placeholder.
            if (humidity == null || !humidity.contains("%")) {
                humidity = "습도   -";
            }else{
                humidity = "습도  " + humidity;
            }
            humidityBtn.setText(humidity);
        }

        tTemp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onTempClick(v);
            }
        });

        // Runs even when the summary was too short, so the hourly strip always refreshes.
        updateHourlyView(view, info, maxtemp, mintemp);
    }

    /**
     * Fills up to 10 weekly rows with date, morning and afternoon icons, texts and labels, hides
     * the rest and draws the temperature bars. It keeps weekData and weekCount in fields, and
     * updateWeeklyDust reads both.
     */
    public void updateWeeklyView(View view, WeatherFetchTask.ForecastData weekData) {
        Context ac = MainActivity.getAppContext();
        this.weekData = weekData;

        TextView weekTv = (TextView) view.findViewById(R.id.weekDAyBtn);

        weekTv.setOnClickListener(new ViewClickListener());

        CustomScrollView weekScrollView = (CustomScrollView) view.findViewById(R.id.scrollViewWeek);
        // Scrolling follows weeklyScrollable, and the position is reset to 0,0.
        weekScrollView.setEnableScrolling(weeklyScrollable);
        weekScrollView.scrollTo(0,0);
        weekCount = weekData.dates.size();
        int amCount = weekData.amIcons.size();
        int amtCount = weekData.amLabels.size();
        int pmCount = weekData.pmIcons.size();
        int pmtCount = weekData.pmLabels.size();
        // Example: 12 dates show 10 rows when scrolling is on and 5 when off; 4 dates show 4
        // either way.
        if (!weeklyScrollable && weekCount > 5) weekCount = 5;
        else if (weekCount > 10) weekCount = 10;

        for (int i = 0; i < weekCount; i++) {
            // 날짜
            LinearLayout weekLayout = (LinearLayout) view.findViewById(ac.getResources().getIdentifier("wwbLayout" + i, "id", ac.getPackageName()));
            weekLayout.setVisibility(TextView.VISIBLE);
            LinearLayout wwbWeekLayout = weekLayout;

            TextView wweekTv = (TextView) wwbWeekLayout.findViewById(R.id.wwbBtn0);
            wweekTv.setText(weekData.dates.get(i));

            // 날씨아이콘
            ImageView weekIcon1 = (ImageView) wwbWeekLayout.findViewById(R.id.wwbBtn1);
            ImageView weekIcon1f = (ImageView) wwbWeekLayout.findViewById(R.id.wwbBtnF1);
            RelativeLayout wwbweatherlrLayout = (RelativeLayout) wwbWeekLayout.findViewById(R.id.wwbBtnLR1);
            TextView weekWeatherTv = (TextView) wwbWeekLayout.findViewById(R.id.wwbBtn2);
            TextView weekWeatherRain = (TextView) wwbWeekLayout.findViewById(R.id.wwbRainProb1);



            // Morning entries may be fewer than dates. With an entry, the icon pair, text and
            // label show and the spacer hides; without one, the icon and text hide and the spacer
            // shows instead.
            if (i < amCount) {
                boolean isNight = false;    //오전시간은 night아이콘이 사용되지 않아서 무조건 false처리함
                WeatherHelper.IconSet weatherResult = weatherIconLoader.getIconSetFor(ac, weekData.amIcons.get(i), isNight);
                int[] weatherIDs = weatherResult.iconIds;

                weekIcon1.setImageResource(weatherIDs[0]);
                weekIcon1f.setImageResource(weatherIDs[1]);
                weekWeatherTv.setVisibility(LinearLayout.VISIBLE);
                wwbweatherlrLayout.setVisibility(LinearLayout.VISIBLE);
                wwbWeekLayout.findViewById(R.id.wwbSpace3).setVisibility(LinearLayout.GONE);

                weekWeatherTv.setText(weekData.amIcons.get(i));
                // Morning texts longer than 5 characters get 9 dp text, the same rule as in the
                // hourly strip.
                if(i<amtCount) weekWeatherRain.setText(weekData.amLabels.get(i));
                if(weekData.amIcons.get(i).length()>5) weekWeatherTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9f);
                else weekWeatherTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            } else {
                weekWeatherTv.setVisibility(LinearLayout.GONE);
                wwbweatherlrLayout.setVisibility(LinearLayout.GONE);
                TextView dummyE = (TextView) wwbWeekLayout.findViewById(R.id.wwbSpace3);
                dummyE.setVisibility(LinearLayout.VISIBLE);
            }

            // pm
            ImageView weekIcon2 = (ImageView) wwbWeekLayout.findViewById(R.id.wwbBtn3);
            ImageView weekIcon2f = (ImageView) wwbWeekLayout.findViewById(R.id.wwbBtnF3);
            // Afternoon cells are only written when an entry exists; otherwise they keep what an
            // earlier update put there.
            if (i < pmCount) {
                boolean isNight = false;         //오후시간은 night아이콘이 사용되지 않아서 무조건 false처리함
                WeatherHelper.IconSet weatherResult = weatherIconLoader.getIconSetFor(ac, weekData.pmIcons.get(i), isNight);
                int[] weatherIDs = weatherResult.iconIds;

                weekIcon2.setImageResource(weatherIDs[0]);
                weekIcon2f.setImageResource(weatherIDs[1]);

                TextView weekWeatherTv2 = (TextView) wwbWeekLayout.findViewById(R.id.wwbBtn4);
                weekWeatherTv2.setText(weekData.pmIcons.get(i));
                if(weekData.pmIcons.get(i).length()>5) weekWeatherTv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,9f);
                else weekWeatherTv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            }
            TextView weekWeatherRain2 = (TextView) wwbWeekLayout.findViewById(R.id.wwbRainProb2);
            if(i<pmtCount) weekWeatherRain2.setText(weekData.pmLabels.get(i));
        }

        // Rows from weekCount to 9 are hidden, so a shorter list or the 5-row cap leaves no stale
        // rows.
        for (int m = weekCount; m < 10; m++) {
            LinearLayout twbLayoutm = (LinearLayout) view.findViewById(ac.getResources().getIdentifier("wwbLayout" + m, "id", ac.getPackageName()));
            twbLayoutm.setVisibility(LinearLayout.GONE);
        }

        //////////주간 일기온 차트만들기 /////////////
        try {
            // Wrapped so a failure in the bars, for example an empty temperature list making
            // Collections.max throw, only logs and leaves the rest of the weekly view drawn.
            drawTemperatureBars(ac,view, weekCount, weekData);
        } catch (Exception e) {
            Log.d("wlogx", "drawTemperatureBars 메소드 에러입니다");
        }
    }

    void initSettingViews(TextView ref0, ImageView font0, TextView legend0){}
    void updateCurrentDetails(View view, WeatherFetchTask.CurrentWeather info){ }

    /**
     * Draws one vertical bar per day on a shared scale from the week's highest high to its lowest
     * low. Each column is split into three weighted parts: the gap above the day's high, the
     * high-low span, and the gap below the low. The three parts of every column add up to maxTemp
     * minus minTemp, so all bars share one scale.
     */
    public void drawTemperatureBars(Context ac, View outer, int count, WeatherFetchTask.ForecastData weekData) {
        ArrayList<Integer> highTemps = weekData.maxTemps;

        ArrayList<Integer> lowTemps = weekData.minTemps;
        // Limited by the low list's length so the loop never reads past minTemps.
        count = Math.min(count, lowTemps.size());
        int maxTemp = Collections.max(highTemps);
        int minTemp = Collections.min(lowTemps);
        TemperatureColorEvaluator tempEval = new TemperatureColorEvaluator();

        for (int j = 0; j < count; j++) {
            // 각 날짜별 막대 레이아웃 가져오기
            TextView upperTv = (TextView) outer.findViewById(ac.getResources().getIdentifier("up_value"+j, "id", ac.getPackageName()));
            TextView upTempTv = (TextView) outer.findViewById(ac.getResources().getIdentifier("up_temp"+j, "id", ac.getPackageName()));
            TextView downLayout = (TextView) outer.findViewById(ac.getResources().getIdentifier("down_value"+j, "id", ac.getPackageName()));
            TextView downTempTv = (TextView) outer.findViewById(ac.getResources().getIdentifier("down_temp"+j, "id", ac.getPackageName()));
            ImageView midLayout = (ImageView) outer.findViewById(getResources().getIdentifier("mid_value"+j, "id", ac.getPackageName()));
            // 각 부분의 높이 계산
            float totalTemp, upperHeight, middleHeight, lowerHeight;

            // Example: week max 30, min 10, day high 25 and low 15 give weights 5/20, 10/20 and
            // 5/20, that is 0.25, 0.5 and 0.25, placing the bar in the middle half.
            upperHeight = maxTemp - highTemps.get(j);
            middleHeight = highTemps.get(j) - lowTemps.get(j);
            lowerHeight = lowTemps.get(j) - minTemp;

            totalTemp = upperHeight + middleHeight + lowerHeight;

            //온도값을 텍스트로 표시함
            upTempTv.setText(highTemps.get(j) + "º");
            downTempTv.setText(lowTemps.get(j) + "º");

            // 각 부분의 높이를 설정
            LinearLayout.LayoutParams upperLayout = (LinearLayout.LayoutParams) upperTv.getLayoutParams();
            LinearLayout.LayoutParams midleayout = (LinearLayout.LayoutParams) midLayout.getLayoutParams();
            LinearLayout.LayoutParams downerLayout = (LinearLayout.LayoutParams) downLayout.getLayoutParams();
            upperLayout.weight = upperHeight / totalTemp;
            upperTv.setLayoutParams(upperLayout);
            midleayout.weight = middleHeight / totalTemp;
            midLayout.setLayoutParams(midleayout);
            downerLayout.weight = lowerHeight / totalTemp;
            downLayout.setLayoutParams(downerLayout);

            // The bar runs top to bottom from the colour for the high to the colour for the low,
            // and the two labels take the matching end colours.
            int[] gradients = tempEval.gradientColors(highTemps.get(j),lowTemps.get(j));
            GradientDrawable dgd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradients[0], gradients[1]});
            dgd.setCornerRadius(dpToPx(5));
            midLayout.setBackground(dgd);
            upTempTv.setTextColor(gradients[0]);
            downTempTv.setTextColor(gradients[1]);
        }
    }

    /**
     * Converts dp to pixels with the fragment's display density, adding 0.5 to round to nearest.
     * Example: density 2.75 and 60 dp give 165.5, stored as 165. If the resources cannot be read,
     * as when the fragment is not attached, it logs and returns dp unchanged.
     */
    public int dpToPx(int dp) {
        float density = 0;
        try {
            MainActivity.getAppContext().getResources().getDisplayMetrics();
            density = this.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("wlog", "dp to px 에러!!");
            return dp;
        }
        return (int) ((float) dp * density + 0.5f);
    }
    ////////////////////////미세먼지 , 초미세먼지 분석부분 /////////////////////////

    public void updateDustChart(Context ac, View view, DustForecastTask.DustResult dustInfo, WeatherFetchTask.CurrentWeather weatherInfo, int currentDust) {
        int weHourCount = weatherInfo.hourNumbers.size();
        if (weHourCount > 103) {
            weHourCount = 103;
        }
        int daHourCount = dustInfo.hours.size();  //미세먼지 시간정보 개수

        // 3의 배수 날씨 시간과 처음 일치하는 미세먼지 시간의 인덱스
        int dustTimeAdjustment = 0;
        for (int i = 0; i < weHourCount; i++) {
            int currentHour = weatherInfo.hourNumbers.get(i);
            if (currentHour % 3 == 0) {
                boolean isMatch = false;
                for (int j = 0; j < daHourCount; j++) {
                    if (currentHour == dustInfo.hours.get(j)) {
                        dustTimeAdjustment = j;
                        isMatch = true;
                        break;
                    }
                }
                if (isMatch) break; // 매칭을 찾으면 루프 종료
            }
        }

        //미세먼지 적용분석을 위해 2개의 라인 적용 (color<-->dust)
        LinearLayout dustColorLayout = (LinearLayout) view.findViewById(R.id.miseColor);
        LinearLayout dustValueLayout = (LinearLayout) view.findViewById(R.id.miseValue);
        LinearLayout dustZeroLayout = (LinearLayout) view.findViewById(R.id.miseBack);

        //우리나라 기준인 경우와 WHO기준일때를 분류해서 고려한다.
        float firstLimit, secondLimit;
        // Limits separating the second and third bands, domestic or WHO depending on krValue.
        if (krValue) {
            firstLimit = 80f;
            secondLimit = 150f;
        } else {
            firstLimit = 50f;
            secondLimit = 100f;
        }
        float rHgh = currentDust;
        int scaledDust;
        // Maps the current reading onto a piecewise scale whose bands end at 50, 100 and 150. With
        // domestic limits 55 gives (55-30)*50/50+50 = 75; with WHO limits 55 gives
        // (55-50)*50/50+100 = 105. Above the second limit it is shifted so the limit lands on 150,
        // so 200 stays 200 with domestic limits.
        if (rHgh <= 30) {
            scaledDust = Math.round((currentDust * 50) / 30f);    // 0~30을 0~50에 비례하도록 수행
        } else if (rHgh <= firstLimit) {
            scaledDust = Math.round((rHgh - 30f) * 50f / (firstLimit - 30f) + 50f);  // 30~firstLimit을 50~100에 비례하도록 수행
        } else if (rHgh <= secondLimit) {
            scaledDust = Math.round((rHgh - firstLimit) * 50f / (secondLimit - firstLimit) + 100.0f);   // firstLimit~secondLimit을 100~150에 비례하도록 수행
        } else {
            scaledDust = Math.round(currentDust + 150 - secondLimit);
        }
        ArrayList<Integer> dustList = new ArrayList<>();
        ArrayList<Integer> remList = new ArrayList<>();
        int rHourCount = 0;

        // Needs at least 7 weather hours. Records each hour's remainder mod 3 and, if 9 o'clock is
        // among the first seven, its position plus one, later the number of morning values
        // averaged for the first weekly slot.
        for (int i = 0; i < 7; i++) {
            int currentHour1 = weatherInfo.hourNumbers.get(i);
            remList.add(currentHour1 % 3);
            if (currentHour1 == 9) rHourCount = i + 1; // 9 = 오전 9시
        }

        int timeIndex = 0;
        dustList.add(scaledDust); //dustList의 0번방 = 현재 미세먼지값
        // When the first weather hour is a multiple of 3, the target starts one dust slot after
        // the aligned one; otherwise at the aligned slot.
        timeIndex = remList.get(0) == 0 ? dustTimeAdjustment + 1 : dustTimeAdjustment;
        int tempDustValue = dustInfo.values.get(timeIndex);

        // Columns 1 to 5 approach the forecast gradually: each value is 70% of the previous plus
        // 30% of the target, and a target above 50 is cut by 30% when that column's sky text
        // contains "비". Example: previous 60 and target 100 give (420+300)/10 = 72. The target
        // moves to the next dust slot after each hour that is a multiple of 3.
        for (int i = 1; i < 6; i++) {
            int hourDustValue = tempDustValue;
            try {  //비가 오면 미세먼지를 30% 낮춘다
                String skyString = weatherInfo.skyTexts.get(i);
                    if (tempDustValue > 50 && skyString !=null && skyString.contains("비")) {
                        hourDustValue = tempDustValue * 7 / 10;
                    }
                } catch(Exception e){
                e.printStackTrace();
            }
            dustList.add((dustList.get(i - 1) * 7 + hourDustValue * 3) / 10);
            if (remList.get(i) == 0) {
                tempDustValue = dustInfo.values.get(++timeIndex);
            }
        }
        // Column 6 leans toward the forecast instead, 30% previous and 70% target. Example:
        // previous 72 and target 100 give (216+700)/10 = 91.
        tempDustValue = dustInfo.values.get(timeIndex);
        String skyString = weatherInfo.skyTexts.get(6);
        if (tempDustValue > 50 && skyString != null && skyString.contains("비")) {
            tempDustValue = tempDustValue * 7 / 10;
        }
        dustList.add((dustList.get(5) * 3 + tempDustValue * 7) / 10);
        ///////////////////////////////////////////////////////

        for (int i3 = 0; i3 < weHourCount; i3++) {  // hour Layout개수만큼 수행함
            int linearId = ac.getResources().getIdentifier("twb" + i3, "id", ac.getPackageName());
            ImageView dustColorBtn = (ImageView) dustColorLayout.findViewById(linearId);
            TextView dustValueBtn = (TextView) dustValueLayout.findViewById(linearId);

            // 기존 dust 값이 있는 경우 처리
            if (daHourCount > timeIndex+1) {
                int tempHgh = 0;
                if (i3 < 7) {
                    tempHgh = dustList.get(i3);
                } else {
                    // Past column 6 the raw forecast is used. For hours that are not multiples of
                    // 3 the index steps back before the increment and holds its slot, so it
                    // advances one slot per multiple-of-3 hour. Values above 50 are cut by 30%
                    // when that column's sky text contains "비".
                    int weatherHour = weatherInfo.hourNumbers.get(i3);
                    if (weatherHour % 3 != 0) timeIndex--;

                    tempHgh = dustInfo.values.get(++timeIndex);

                    if (tempHgh>50) {
                        try{
                            String weatherS = weatherInfo.skyTexts.get(i3);
                            if (weatherS!=null && weatherS.contains("비"))  tempHgh = tempHgh * 7 / 10;
                        }catch (Exception e) {
                            Log.d("wlogx", "웨더프래그의 날씨체크 에러 >> "+e.getMessage());
                        }
                     }
                }
                // 이미지와 텍스트 설정
                setHourlyAirBadge(tempHgh, dustColorBtn, dustValueBtn);
                // 이미지 높이 계산 및 설정
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) dustColorBtn.getLayoutParams();
                // Bar height in dp is a third of the value, capped at 40. Example: 90 gives 30 dp;
                // 150 gives 50, capped to 40.
                int heightValue2 = Math.round(tempHgh / 3.0f);
                if(heightValue2>40) heightValue2 = 40;
                params2.height = dpToPx(heightValue2);
                dustColorBtn.setLayoutParams(params2);

            }  else {
                dustColorBtn.setBackgroundColor(0x00000000);
                dustValueBtn.setText("-");
            }
        }

        int startIndex;
        // Same 6 or 5 column limit as the weather strip when scrolling is off; the "twbl"
        // containers from that point are hidden, or shown again when scrolling is on.
        if(MainActivity.isWideScreen) startIndex=6;
        else startIndex=5;
        if (!hourlyScrollable) {    // 앞쪽 칸만 표시된다.
            for (int i4 = startIndex; i4 < weHourCount; i4++) {
                int timeIndex2 = ac.getResources().getIdentifier("twbl" + i4, "id", ac.getPackageName());
                LinearLayout dustColorBtn = (LinearLayout) dustColorLayout.findViewById(timeIndex2);
                LinearLayout dustValueBtn = (LinearLayout) dustValueLayout.findViewById(timeIndex2);
                dustColorBtn.setVisibility(LinearLayout.GONE);
                dustValueBtn.setVisibility(LinearLayout.GONE);
            }
        } else {
            for (int i5 = startIndex; i5 < weHourCount; i5++) {
                int timeIndex3 = ac.getResources().getIdentifier("twbl" + i5, "id", ac.getPackageName());
                LinearLayout dustColorBtn = (LinearLayout) dustColorLayout.findViewById(timeIndex3);
                LinearLayout dustValueBtn = (LinearLayout) dustValueLayout.findViewById(timeIndex3);
                dustColorBtn.setVisibility(LinearLayout.VISIBLE);
                dustValueBtn.setVisibility(LinearLayout.VISIBLE);
            }
        }
        // Columns past the weather hour count hide all three dust rows, including the background
        // row.
        for (int i6 = weHourCount; i6 < 103; i6++) {    //남은 칸 숨기기
            int timeIndex4 = ac.getResources().getIdentifier("twbl" + i6, "id", ac.getPackageName());
            LinearLayout dustColorBtn = (LinearLayout) dustColorLayout.findViewById(timeIndex4);
            LinearLayout dustValueBtn = (LinearLayout) dustValueLayout.findViewById(timeIndex4);
            LinearLayout dustBkBtn = (LinearLayout) dustZeroLayout.findViewById(timeIndex4);

            dustColorBtn.setVisibility(LinearLayout.GONE);
            dustValueBtn.setVisibility(LinearLayout.GONE);
            dustBkBtn.setVisibility(LinearLayout.GONE);
        }
        // Passes the seven smoothed values and the morning count on to the weekly dust row.
        updateWeeklyDust(ac, view, dustInfo, dustList, rHourCount);
    }

    /**
     * Fills the weekly dust row in pairs of slots, two per day: the even slot shows the noon value
     * and the odd slot the daily average of the same dust date. The start date comes from the
     * weekly forecast's first date when present, and the slot count follows weekCount. Each pass
     * of the loop handles one pair, because i is also incremented inside it.
     */
    public void updateWeeklyDust(Context ac, View view, DustForecastTask.DustResult dustInfo, ArrayList<Integer> weekDustInfo, int morningHourCount) {
        Calendar calendar = Calendar.getInstance();
        String ntoday = "/"+calendar.get(Calendar.DAY_OF_MONTH);
        int curHour = calendar.get(Calendar.HOUR_OF_DAY);
        int dt = 0;//주간 시작 날짜의 인덱스
        boolean lowStart = false;
        int dustSize = dustInfo.noonValues.size();

        if(weekData!=null) {
            targetDate = weekData.dates.get(0); //주간날씨의 첫 날짜를 기준으로 한다
        }
        else if(targetDate==null) {
            // Without weekly data or an earlier target, the start is tomorrow once the hour is
            // past 6, and today before that.
            if(calendar.get(Calendar.HOUR_OF_DAY)>6) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            targetDate = "/" + calendar.get(Calendar.DAY_OF_MONTH);
        }
        for (int i = 0; i < dustSize; i++) {
            if (dustInfo.dateLabels.get(i).contains(targetDate)) {
                // lowStart is set when the start date is today or the hour is past 21; with a
                // morning count above 0 it makes the first slot the average of the morning hourly
                // values.
                if (dustInfo.dateLabels.get(i).contains(ntoday) || curHour>21) lowStart = true;
                dt = i;
                break;
            }
        }
        RelativeLayout dustValueBtn = (RelativeLayout) view.findViewById(R.id.mise_week_value);

        int adjustment = weekCount*2;

        // Slot count: twice the remaining dust days minus one, capped at weekCount*2 when that is
        // not 0, floored at 0 and capped at 19. Example: 5 dust days starting at index 1 give 7,
        // so the loop runs for i 0, 2, 4 and 6 and fills slots 0 to 7, four days.
        int temp = dustSize - dt;
        temp= temp *2-1;
        if(adjustment != 0 && temp>adjustment) temp = adjustment;
        else if (temp<0) temp = 0;
        if(temp>19) temp = 19;

        int ttRain = 0;//주간 날씨 인덱스
        int count = temp;
        for (int i = 0; i <count ; i++) {
            int idDust1 = ac.getResources().getIdentifier("wwb_mise" + i, "id", ac.getPackageName()); //첫번째 일/주간예보 텍스트id
            int imageI = ac.getResources().getIdentifier("wwb_mise_image" + i, "id", ac.getPackageName()); //wwb_mise_image를 찾기 위해
            int noonDust;
            // Example: morningHourCount 3 with smoothed values 40, 50 and 60 gives 150/3 = 50.
            if(i==0&&lowStart&&morningHourCount>0) { //첫 칸은 시간별 미세먼지값의 평균
                int dxAll = 0;
                for(int j=0;j<morningHourCount; j++) {
                    dxAll += weekDustInfo.get(j);
                }
                noonDust = dxAll / morningHourCount;

            }else {
                noonDust = dustInfo.noonValues.get(dt);
            }
            // Above 50 the noon value is cut by 30% when the same weekly day's morning icon
            // contains "비"; a missing weekly entry is only logged.
            if (noonDust>50) {
                try {
                    String weekWeather0 = weekData.amIcons.get(ttRain);
                    if (weekWeather0!=null && weekWeather0.contains("비")) {
                        noonDust = noonDust * 7 / 10;
                    }
                }catch (Exception e) {
                    Log.d("wlogx", "웨더프래그의 updateWeeklyDust 날씨체크 에러 >> "+e.getMessage());
                }
            }

            TextView dust1 = (TextView) dustValueBtn.findViewById(idDust1);
            ImageView dustImage1 = (ImageView) dustValueBtn.findViewById(imageI);
            ////////////////////////////////////////////////////////////
            setHourlyAirBadge(noonDust, dustImage1, dust1);
            // 이미지 높이 계산 및 설정
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dustImage1.getLayoutParams();
            int heightValue = Math.round(noonDust / 3.0f);
            if(heightValue>40) heightValue = 40;
            params.height = dpToPx(heightValue);
            dustImage1.setLayoutParams(params);
            ///////////////////////////////////////////////////////////
            i++;
            int idDust2 = ac.getResources().getIdentifier("wwb_mise" + i, "id", ac.getPackageName()); //두번째 일/주간예보 텍스트id
            imageI = ac.getResources().getIdentifier("wwb_mise_image" + i, "id", ac.getPackageName()); //wwb_mise_image를 찾기 위해
            // The daily average checks the afternoon icon instead, and is also cut when it
            // contains "눈".
            int averageDust = dustInfo.dailyAverages.get(dt);

            if(averageDust>50) {
                try{
                    String weekWeather1 = weekData.pmIcons.get(ttRain);
                    if(weekWeather1 != null && (weekWeather1.contains("비")||weekWeather1.contains("눈"))) {
                        averageDust = averageDust *7/10;
                    }
                }catch (Exception e) {
                    Log.d("wlogx", "웨더프래그의 updateWeeklyDust 날씨체크 에러 >> "+e.getMessage());
                }
            }

            TextView dust2 = (TextView) dustValueBtn.findViewById(idDust2);
            ImageView dustImage2 = (ImageView) dustValueBtn.findViewById(imageI);
            /////////////////////////////////////////////////////////////////
            setHourlyAirBadge(averageDust, dustImage2, dust2);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) dustImage2.getLayoutParams();
            int heightValue2 = Math.round(averageDust / 3.0f);
            if(heightValue2>40) heightValue2 = 40;
            params2.height = dpToPx(heightValue2);
            dustImage2.setLayoutParams(params2);
            /////////////////////////////////////////////////////////////////
            dt++;
            ttRain++;

        }
        // Slots from count+1 up to weekCount*2 are blanked with "-" and transparent backgrounds.
        for(int m = count+1; m< adjustment; m++) {
            int idDustN = ac.getResources().getIdentifier("wwb_mise" + m, "id", ac.getPackageName());
            int imageIN = ac.getResources().getIdentifier("wwb_mise_image" + m, "id", ac.getPackageName());
            TextView dustN = (TextView) dustValueBtn.findViewById(idDustN);
            dustN.setBackgroundColor(0x0);
            dustN.setText("-");
            ImageView dustImage2 = (ImageView) dustValueBtn.findViewById(imageIN);
            dustImage2.setBackgroundColor(0x0);
        }
        // Slots from weekCount*2 up to 19 are hidden outright along with their background images,
        // so the row width matches the weekly list.
        for(int k = adjustment; k<20; k++) {
            int idDust1 = ac.getResources().getIdentifier("wwb_mise" + k, "id", ac.getPackageName());
            TextView wwb_mise1 = (TextView) dustValueBtn.findViewById(idDust1);
            wwb_mise1.setVisibility(LinearLayout.GONE);
            int imageI = ac.getResources().getIdentifier("wwb_mise_image" + k, "id", ac.getPackageName());
            ImageView dustImage2 = (ImageView) dustValueBtn.findViewById(imageI);
            dustImage2.setVisibility(LinearLayout.GONE);
            int im1 = ac.getResources().getIdentifier("wwb_image" + k, "id", ac.getPackageName());
            ImageView dustZero = (ImageView) dustValueBtn.findViewById(im1);
            dustZero.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Draws eight gauge rows: 0–5 are the parsed pollutant values, 6 is uvIndex and 7 is
     * feelsLikeTemp. The thresholds in good/normal/bad/veryBad are shared fields, reset for each
     * row by setDustThresholds.
     */
    public void updateDustViews(View vs, View rs, ArrayList<String> dusts, int uvIndex) {
        Context ac = MainActivity.getAppContext();

        // Preferences are reread on every call, so changes to the reference, font or legend
        // settings apply on the next redraw.
        prefs = ac.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        krValue = prefs.getBoolean("korDustRef", true); //true 우리나라, 아닌경우 WHO기준
        isBigFont = prefs.getBoolean("isLargeFont", true); //true 큰글씨
        legendState = prefs.getInt("setLegend", 0); //범례 표시 상태

        // Unit text per row; the UV and discomfort rows have none.
        String[] markers = {"㎍/㎥", "㎍/㎥", "ppm", "ppm", "ppm", "ppm", "", ""};
        Log.d("wlog", "weather frag의 updateDustViews 실행!!");
        int gL;
        String dustInfo = null;
        float hgh = 0f;
        TextView[] dustBtn = new TextView[8];
        LinearLayout.LayoutParams[] rebuild = new LinearLayout.LayoutParams[8];
        for (int r = 0; r < 8; r++) {
            // A value that fails to parse becomes -1: the gauge keeps only the faint reset
            // segments, the grade reads as having no value, and the text is not updated. dustInfo
            // still holds the unparsed string.
            try {
                if(r<6) {
                    dustInfo = dusts.get(r);
                    hgh = Float.parseFloat(dustInfo);
                }
                else if(r==6) {
                    dustInfo = String.valueOf(uvIndex);
                    hgh = (float) uvIndex;
                }
                else {
                    dustInfo = String.valueOf(feelsLikeTemp);
                    hgh = (float)feelsLikeTemp;
                }
            } catch (Exception e) {
                hgh = -1;
                if(r==0) {
                    dustValid = false;
                }
            }
            gL = ac.getResources().getIdentifier("dustLayout" + r, "id", ac.getPackageName());
            LinearLayout dustLayout;
            // On large screens row 0 lives in vs, row 1 starts from rs's dustLayout0 for its
            // legend handling and is later switched to vs's dustLayout1, and the rest come from
            // rs. On smaller screens every row starts in rs.
            if (MainActivity.isLargeScreen) {
                if (r == 0) {
                    dustLayout = (LinearLayout) vs.findViewById(gL);
                }
                else if(r==1){
                    dustLayout = (LinearLayout) rs.findViewById(R.id.dustLayout0);
                }else{
                    dustLayout = (LinearLayout) rs.findViewById(gL);
                }
            } else {
                dustLayout = (LinearLayout) rs.findViewById(gL);
            }

            // Must come before the legend and gauge code, which read the shared thresholds for
            // this row.
            setDustThresholds(r, krValue);     //dust 기준표사용법 (0:미세먼지,1:초미세먼지, 2:오존, 3:이산화질소, 4:일산화탄소, 5:아황산가스, 6:자외선, 7:불쾌지수)
////////////////////////////////////////////기준표 시작/////////////////////////////////////////////
            // setting dustlegend text
            TextView[] legendLabels = new TextView[4];
            // Only three legend labels get threshold text. The fourth slot is reached only when
            // legendLabels is refetched from rs below.
            for (int i = 0; i < 3; i++) {
                int legendR = ac.getResources().getIdentifier("dustLegendBtn" + i, "id", ac.getPackageName());
                legendLabels[i] = (TextView) dustLayout.findViewById(legendR);
            }
            String[] legendstr = new String[3];
            // Rows 0, 1, 4 and 7 show thresholds as whole numbers; the others keep decimals, so
            // 0.03 stays "0.03" where casting would give 0.
            if (r < 2 || r == 4 ||r==7) {        // 미세먼지/초미세먼지, 일산화탄소, 불쾌지수는 int값으로 표시
                legendstr[0] = Integer.toString((int) good);
                legendstr[1] = Integer.toString((int) normal);
                legendstr[2] = Integer.toString((int) bad);
            } else {
                legendstr[0] = Float.toString(good);
                legendstr[1] = Float.toString(normal);
                legendstr[2] = Float.toString(bad);
            }
            legendLabels[0].setText(legendstr[0]);
            legendLabels[1].setText(legendstr[1]);
            legendLabels[2].setText(legendstr[2]);

            if (MainActivity.isLargeScreen) {
                if (r == 0) {
                    // For row 0 on large screens the legend shows only while the popup is extended
                    // and legendState is 0.
                    if (legendState==0&&isExtend) {
                        vs.findViewById(R.id.dustLegendlayout).setVisibility(View.VISIBLE);
                        for (int i = 0; i < 4; i++) {
                            int legendR = ac.getResources().getIdentifier("dustLegendBtn" + i, "id", ac.getPackageName());
                            legendLabels[i] = (TextView) rs.findViewById(legendR);
                        }
                    } else vs.findViewById(R.id.dustLegendlayout).setVisibility(LinearLayout.INVISIBLE);

                }else if(r==1) {
                    LinearLayout.LayoutParams dustLayoutParams = (LinearLayout.LayoutParams) dustLayout.getLayoutParams();
                    // legendState 2 shrinks the legend row to 12 dp with no margin and makes it
                    // invisible; otherwise it gets 22 dp and a 7 dp margin, with labels shown for
                    // state 0 and hidden for state 1.
                    if(legendState==2) {
                        dustLayoutParams.bottomMargin = 0; // setting dp to px
                        dustLayoutParams.height = dpToPx(12);
                        dustLayout.setLayoutParams(dustLayoutParams);
                        dustLayout.setVisibility(LinearLayout.INVISIBLE);
                    }else {
                        dustLayoutParams.bottomMargin = dpToPx(7); // setting dp to px
                        dustLayoutParams.height = dpToPx(22);
                        dustLayout.setLayoutParams(dustLayoutParams);
                        dustLayout.setVisibility(LinearLayout.VISIBLE);
                        for (int k = 0; k < 4; k++) {
                            int legendR = ac.getResources().getIdentifier("dustLegendBtn" + k, "id", ac.getPackageName());
                            legendLabels[k] = (TextView) rs.findViewById(legendR);
                            if(legendState==0) legendLabels[k].setVisibility(TextView.VISIBLE);
                            else if(legendState==1) legendLabels[k].setVisibility(TextView.INVISIBLE);
                        }
                    }
                    // After the legend step, row 1's gauge is drawn in vs: its copy in rs is
                    // hidden and dustLayout is switched to the one in vs.
                    dustLayout = (LinearLayout) rs.findViewById(R.id.dustLayout1);
                    dustLayout.setVisibility(LinearLayout.GONE);
                    dustLayout = (LinearLayout) vs.findViewById(R.id.dustLayout1);
                    dustLayout.setVisibility(LinearLayout.VISIBLE);

                }else {
                    LinearLayout dustLegendLayout = (LinearLayout) dustLayout.findViewById(R.id.dustLegendlayout);
                    if(legendState==0) dustLegendLayout.setVisibility(LinearLayout.VISIBLE);
                    else dustLegendLayout.setVisibility(LinearLayout.INVISIBLE);
                }
            } else {
                if (r == 0) {
                    LinearLayout.LayoutParams dustLayoutParams = (LinearLayout.LayoutParams) dustLayout.getLayoutParams();
                    // On smaller screens row 0's legend lives in rs and is handled as on large
                    // screens but without the height change; the gauge itself is then drawn in
                    // vs's dustLayout0.
                    if(legendState==2) {
                        dustLayoutParams.bottomMargin = 0; // setting dp to px
                        dustLayout.setLayoutParams(dustLayoutParams);
                        dustLayout.setVisibility(LinearLayout.INVISIBLE);
                    }else {
                        dustLayoutParams.bottomMargin = dpToPx(7);
                        dustLayout.setLayoutParams(dustLayoutParams);
                        dustLayout.setVisibility(LinearLayout.VISIBLE);
                        for (int j = 0; j < 4; j++) {
                            int legendR = ac.getResources().getIdentifier("dustLegendBtn" + j, "id", ac.getPackageName());
                            legendLabels[j] = (TextView) rs.findViewById(legendR);
                            if(legendState==0) legendLabels[j].setVisibility(TextView.VISIBLE);
                            else if(legendState==1) legendLabels[j].setVisibility(TextView.INVISIBLE);
                        }   //vs - 대기layout , rs = 메인layout
                    }
                    dustLayout = (LinearLayout) vs.findViewById(R.id.dustLayout0);
                }else {
                    LinearLayout dustLegendLayout = (LinearLayout) dustLayout.findViewById(R.id.dustLegendlayout);
                    if(legendState==0) dustLegendLayout.setVisibility(LinearLayout.VISIBLE);
                    else dustLegendLayout.setVisibility(LinearLayout.INVISIBLE);
                }
            }
///////////////////////////////////////////기준표 끝////////////////////////////////////

            for (int i = 0; i < 8; i++) {
                int btnId = ac.getResources().getIdentifier("dustBtn" + i, "id", ac.getPackageName());
                dustBtn[i] = (TextView) dustLayout.findViewById(btnId);
                dustBtn[i].setBackgroundColor(0x22b0bec5);
                rebuild[i] = (LinearLayout.LayoutParams) dustBtn[i].getLayoutParams();
                rebuild[i].height = dpToPx(5);
                dustBtn[i].setLayoutParams(rebuild[i]);
            }
            // Segments come in pairs per grade: segment 2g fills and segment 2g+1 takes the rest
            // of a weight of 10, and all segments up to the filled one take the grade colour.
            // Example for row 0 with domestic limits and 55: it passes good 30 and is within
            // normal 80, so value (55-30)/(80-30)*10 = 5 gives segments 2 and 3 a weight of 5
            // each. Above veryBad all eight take the top colour.
            if(hgh<=good && hgh>=0) {
                float value = (hgh/  (float) good)*10.0f;
                dustBtn[0].setBackgroundColor(0xff36b1c0);
                rebuild[0].height =dpToPx(5);
                rebuild[0].weight = value;
                dustBtn[0].setLayoutParams(rebuild[0]);

                rebuild[1].weight = 10f-value;
                dustBtn[1].setLayoutParams(rebuild[1]);
                setRoundedBackground(dustBtn[0], 0xff36b1c0);

            } else if (hgh>good && hgh<=normal) {
                for(int j=0; j<3;j++){
                    dustBtn[j].setBackgroundColor(0xff87b000);
                    rebuild[j].height =dpToPx(5);
                    dustBtn[j].setLayoutParams(rebuild[j]);
                }
                float value = ((hgh-(float)good)/((float) normal -(float)good)*10);
                rebuild[2].weight = value;
                dustBtn[2].setLayoutParams(rebuild[2]);
                rebuild[3].weight = 10f-value;
                dustBtn[3].setLayoutParams(rebuild[3]);
                setRoundedBackground(dustBtn[2], 0xff87b000);
            } else if (hgh>normal && hgh <=bad) {
                for(int j=0; j<5;j++){
                    dustBtn[j].setBackgroundColor(0xffe9b841);
                    rebuild[j].height =dpToPx(5);
                    dustBtn[j].setLayoutParams(rebuild[j]);
                }
                float value = ((hgh-(float)normal)/((float) bad -(float) normal)*10);
                rebuild[4].weight = value;
                dustBtn[4].setLayoutParams(rebuild[4]);
                rebuild[5].weight = 10f-value;
                dustBtn[5].setLayoutParams(rebuild[5]);
                setRoundedBackground(dustBtn[4], 0xffe9b841);
            } else if (hgh>bad && hgh <= veryBad) {
                for(int j=0; j<7;j++){
                    dustBtn[j].setBackgroundColor(0xffe900eb);
                    rebuild[j].height =dpToPx(5);
                    dustBtn[j].setLayoutParams(rebuild[j]);
                }
                float value = ((hgh-(float)bad)/((float) veryBad -(float) bad)*10);
                rebuild[6].weight = value;
                dustBtn[6].setLayoutParams(rebuild[6]);
                rebuild[7].weight = 10f-value;
                dustBtn[7].setLayoutParams(rebuild[7]);
                setRoundedBackground(dustBtn[6], 0xffe900eb);
            } else if (hgh>veryBad){
                for(int j=0; j<8;j++){
                    dustBtn[j].setBackgroundColor(0xffe900eb);
                    rebuild[j].height =dpToPx(5);
                    dustBtn[j].setLayoutParams(rebuild[j]);
                }
            }

            TextView mdust;
            mdust = (TextView) dustLayout.findViewById(R.id.dustBtn);
            // Grade and text use the thresholds loaded for this row.
            String grade = getDustGrade(hgh);
            String dates = dustName+dustInfo + " (" + grade + ")";
            if (isBigFont) mdust.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            else mdust.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            if(hgh>=0f) mdust.setText(dates);
            TextView dustUnit = (TextView) dustLayout.findViewById(R.id.dustUnitBtn);
            dustUnit.setText(markers[r]);
        }
        LinearLayout dustLayout6 = (LinearLayout) rs.findViewById(R.id.dustLayout6);
        LinearLayout dustLayout7 = (LinearLayout) rs.findViewById(R.id.dustLayout7);
        int dh = 0;
        // A UV index of -1 or a discomfort value of -1 hides that row, and dh adds 65 for each
        // hidden row.
        if(uvIndex==-1) {     // 자외선 값이 없으면 자외선지수(6번)는 gone처리
            dustLayout6.setVisibility(LinearLayout.GONE);
            dh = 65;
        }
        else dustLayout6.setVisibility(LinearLayout.VISIBLE);
        if(feelsLikeTemp==-1) {     // 불쾌지수 값이 없으면 7번은 gone처리
            dustLayout7.setVisibility(LinearLayout.GONE);
            dh += 65;
        }
        else {
            dustLayout7.setVisibility(LinearLayout.VISIBLE);
        }
        adjustDustHeight(rs,dh);

        // Only lists longer than six carry a publication date at index 6; loadDustForRegion passes
        // exactly six.
        if(dusts.size()>6) {
            TextView dustDate = (TextView) rs.findViewById(R.id.pubDate);
            dustDate.setText(dusts.get(6) + ", ");
        }
        // Called on every redraw, so a new popup and new listeners replace the previous ones.
        setupDustPopup(vs, rs);
    }

    /**
     * The scroll area is 275 dp or maxScrollHeight, whichever is smaller. The dh argument does not
     * enter the calculation.
     */
    private void adjustDustHeight(View rs, int dh) { // 스크롤 영역 높이를 최대값 이하로 맞춘다
        // Example: at density 3, 275 dp is 825 px; if maxScrollHeight is lower, that value is used
        // instead.
        ScrollView scrollView = (ScrollView) rs.findViewById(R.id.dustScroll);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        int height = dpToPx(275);
        if(height>maxScrollHeight) height = maxScrollHeight;
        params.height=height;
        scrollView.setLayoutParams(params);
    }

    /**
     * Wires the three setting buttons to their hooks and builds a focusable, transparent popup
     * with rs1 as content. Tapping the dust button in vs opens it below that button and expands
     * the summary rows; dismissing restores the collapsed layout. The click and dismiss listeners
     * change the same layout params objects, so each undoes what the other set.
     */
    public void setupDustPopup(View vs, View rs1) {
        TextView iRbtn = (TextView) rs1.findViewById(R.id.ref_setting_btn);
        ImageView sfBtn = (ImageView) rs1.findViewById(R.id.font_setting_btn);
        TextView sLegend = (TextView) rs1.findViewById(R.id.legend_value_btn);
        initSettingViews(iRbtn, sfBtn, sLegend);
        iRbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRefSettingClick(iRbtn);
            }
        });
        sfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFontSettingClick(sfBtn);
            }
        });
        sLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLegendClick(sLegend);
            }
        });

        dustPopup = new PopupWindow(rs1, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        dustPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00212121")));  //투명 배경

        ////////////////////////미세먼지 펼치기 좌표값수행/////////////////////////////
        LinearLayout dustViewBtn = (LinearLayout) vs.findViewById(R.id.dustlayoutBtn);
        LinearLayout.LayoutParams dustParams = (LinearLayout.LayoutParams) dustViewBtn.getLayoutParams();
        LinearLayout margin = (LinearLayout) vs.findViewById(R.id.cai_margin);
        LinearLayout.LayoutParams modiParams = (LinearLayout.LayoutParams) margin.getLayoutParams();

        LinearLayout aLayout = (LinearLayout) vs.findViewById(R.id.dustLayout0);
        LinearLayout.LayoutParams aLayoutParams = (LinearLayout.LayoutParams) aLayout.getLayoutParams();
        LinearLayout dustLegendLayout = (LinearLayout) vs.findViewById(R.id.dustLegendlayout);
        TextView dustUnitBtn = (TextView)  aLayout.findViewById(R.id.dustUnitBtn);
        TextView dustUnitBtn2 = (TextView)  vs.findViewById(R.id.dustLayout1).findViewById(R.id.dustUnitBtn);
        dustViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //popup창을 cai버튼 아래에 표출한다.

                // Marked before the layout changes so updateDustViews knows the legend may show.
                isExtend = true;
                dustUnitBtn.setVisibility(TextView.VISIBLE);
                dustUnitBtn2.setVisibility(TextView.VISIBLE);
                dustViewBtn.setBackgroundResource(R.drawable.popupwindow_up);
                if(MainActivity.isLargeScreen) {
                    if(legendState==0) dustLegendLayout.setVisibility(LinearLayout.VISIBLE);
                    aLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    aLayout.setLayoutParams(aLayoutParams);
                }
                modiParams.topMargin = dpToPx(10);
                margin.setLayoutParams(modiParams);
                dustPopup.setAnimationStyle(R.style.Animation); //나타날때 애니메이션
                dustPopup.showAsDropDown(v);
            }
        });

        dustPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {   //popup창 종료시 trigger

                isExtend = false;
                dustUnitBtn.setVisibility(TextView.INVISIBLE);
                dustUnitBtn2.setVisibility(TextView.INVISIBLE);
                dustLegendLayout.setVisibility(LinearLayout.INVISIBLE);
                dustViewBtn.setBackgroundResource(R.drawable.cai);
                dustParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                // Collapsed height of the first summary row, which the click handler set to wrap
                // content on large screens.
                aLayoutParams.height = dpToPx(35);  //원래 높이로 복원한다.
                aLayout.setLayoutParams(aLayoutParams);
                modiParams.topMargin = dpToPx(3);
                margin.setLayoutParams(modiParams);
            }
        });
    }
    /**
     * Loads the name prefix and four ascending limits for one gauge row into the shared fields.
     * Only rows 0 and 1 differ between domestic and WHO limits. Any other row number leaves the
     * previous values in place.
     */
    public void setDustThresholds(int row, Boolean korean) {
        switch (row) {
            case 0:
                dustName = "미세먼지 : ";
                good = 30f;
                if (korean) {
                    normal = 80f;
                    bad = 150f;
                }
                else {
                    normal = 50f;
                    bad = 100f;
                }
                veryBad = 300f;
                break;
            case 1:
                dustName = "초미세먼지 : ";
                good = 15f;
                if (korean) {
                    normal = 35f;
                    bad = 75f;
                }else {
                    normal = 25f;
                    bad = 50f;
                }
                veryBad = 125f;
                break;
            case 2:
                dustName = "오존 : ";
                good = 0.03f;
                normal = 0.09f;
                bad = 0.15f;
                veryBad = 0.3f;
                break;
            case 3:
                dustName = "이산화질소 : ";
                good = 0.03f;
                normal = 0.06f;
                bad = 0.2f;
                veryBad = 0.7f;
                break;
            case 4:
                dustName = "일산화탄소 : ";
                good = 2f;
                normal = 9f;
                bad = 15f;
                veryBad = 30.01f;
                break;
            case 5:
                dustName = "아황산가스 : ";
                good = 0.02f;
                normal = 0.05f;
                bad = 0.15f;
                veryBad = 0.45f;
                break;
            case 6:
                // The UV label states which day's daytime it refers to: tomorrow after 17:00,
                // today before 6:00.
                int checkDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if(checkDay>17) dustName = "자외선 지수(내일 낮) : ";
                else if(checkDay<6) dustName = "자외선 지수(오늘 낮) : ";
                else dustName = "자외선 지수 : ";
                good = 2.5f;
                normal = 5.5f;
                bad = 7.5f;
                veryBad = 11f;
                break;
            case 7:
                dustName = "불쾌 지수 : ";
                good = 67f;
                normal = 74.0f;
                bad = 79.0f;
                veryBad = 85f;
                break;
            default:
                break;
        }
    }

    /**
     * Uses the limits last loaded by setDustThresholds, so it must follow the call for the same
     * row. Limits are inclusive: a value equal to good falls in the first grade, and negative
     * values mean no value.
     */
    public String getDustGrade(float hgh) {
        if (hgh<0) return "값 없음"; //value값이 비정상값(error)로 예외처리
        else if (hgh <=good) return "좋음";
        else if (hgh <=normal) return "보통";
        else if (hgh <=bad) return "나쁨";
        else return "매우나쁨";
    }

    /**
     * Corner radii go in x,y pairs clockwise from the top-left, so only the top-right and
     * bottom-right corners are rounded, by 20 px.
     */
    private void setRoundedBackground(TextView textView, int color) {  // 오른쪽 끝부분만 둥글게 한다
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE); // 사각형 모양
        drawable.setColor(color); // 배경색 설정
        drawable.setCornerRadii(new float[] {0,0,20,20,20,20,0,0}); // 네 모서리 곡률 설정
        textView.setBackground(drawable); // TextView 배경 설정
    }

    /**
     * Bands on a 0 to 150+ scale: below 51, below 101, below 151, and the rest. Example: 100 falls
     * in the second band and 151 in the fourth. The last label has a line break to fit narrow
     * columns.
     */
    public void setHourlyAirBadge(int air, ImageView imageDust, TextView textDust) {
        if (air<51) {
            textDust.setText("좋음");
            imageDust.setBackgroundResource(R.drawable.airvisual_blue);
        }
        else if (air < 101) {
            textDust.setText("보통");
            imageDust.setBackgroundResource(R.drawable.airvisual_green);
        } else if (air < 151) {
            textDust.setText("나쁨");
            imageDust.setBackgroundResource(R.drawable.airvisual_orange);
        } else {
            textDust.setText("매우\n나쁨");
            imageDust.setBackgroundResource(R.drawable.airvisual_red);
        }
    }

    /**
     * Same bands as setHourlyAirBadge, but text and background go on one TextView and the last
     * label stays on one line.
     */
    public void setAirQualityText(int air, TextView dail) {
        if (air < 51) {
            dail.setText("좋음");
            dail.setBackgroundResource(R.drawable.airvisual_blue);
        }
        else if (air < 101) {
            dail.setText("보통");
            dail.setBackgroundResource(R.drawable.airvisual_green);
        } else if (air < 151) {
            dail.setText("나쁨");
            dail.setBackgroundResource(R.drawable.airvisual_orange);
        } else {
            dail.setText("매우나쁨");
            dail.setBackgroundResource(R.drawable.airvisual_red);
        }
    }
    /**
     * Fills up to 21 hourly dust columns with a day label, hour, grade text and bar, hides the
     * unused columns, then fills up to 5 daily columns starting at targetDate with noon and
     * daily-average grades.
     */
    public void fillHourlyForecast(Context ac, View view, DustForecastTask.DustResult info) {
        int hour, h;
        int y = 0; //y: 몇개의 요일이 지정되었는가 체크하기위함
        int makeDayCount = 21;  //최대 표시 개수
        int timeSize = info.hours.size();
        int m;
        if(timeSize>makeDayCount) timeSize = makeDayCount;
        int[] ids = new int[5];
        for (m = 0; m < timeSize; m++) {
            ids[0] = ac.getResources().getIdentifier("hourday_" + m, "id", ac.getPackageName());
            TextView daysForecast = (TextView) view.findViewById(ids[0]);
            hour = info.hours.get(m);
            String days;
            // Day labels: the first column is today, and each column at 3 o'clock starts the next
            // day, labelled in turn tomorrow, the day after, and a fixed third word for any later
            // start; all other columns get "-".
            if (m == 0) {
                days = "오늘";
            }  else if (hour == 3) {
                if (y == 0) {
                    days = "내일";
                    y++;
                } else if (y == 1) {
                    days = "모레";
                    y++;
                } else days = "글피";
            } else days = "-";
            daysForecast.setText(days);
            daysForecast.setVisibility(TextView.VISIBLE);
            // Midnight is shown as 24.
            if (hour == 0) hour = 24;
            String hours = (hour + "시");
            ids[1] = ac.getResources().getIdentifier("hour_" + m, "id", ac.getPackageName());
            TextView hourForecast = (TextView) view.findViewById(ids[1]);
            hourForecast.setText(hours);
            hourForecast.setVisibility(TextView.VISIBLE);
            ids[2] = ac.getResources().getIdentifier("text_" + m, "id", ac.getPackageName());
            TextView weatherDust = (TextView) view.findViewById(ids[2]);
            weatherDust.setVisibility(TextView.VISIBLE);
            ids[3] = ac.getResources().getIdentifier("hourimage_" + m, "id", ac.getPackageName());
            ImageView imageDust = (ImageView) view.findViewById(ids[3]);
            imageDust.setVisibility(ImageView.VISIBLE);
            ids[4] = ac.getResources().getIdentifier("hourspace_" + m, "id", ac.getPackageName());
            ImageView space = (ImageView) view.findViewById(ids[4]);
            space.setVisibility(TextView.VISIBLE);

            int dust;
            dust = info.values.get(m);
            setHourlyAirBadge(dust, imageDust, weatherDust);
            // Example: 120 gives 30 dp; 240 gives 60, capped to 50.
            h = Math.round(dust / 4.0f);        // 막대 높이, 최대 50
            if(h>50) h = 50;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageDust.getLayoutParams();
            params.height = dpToPx(h);
            imageDust.setLayoutParams(params);

        }
        for (m = timeSize; m < makeDayCount; m++) {
            ids[0] = ac.getResources().getIdentifier("hourday_" + m, "id", ac.getPackageName());
            TextView khourly = (TextView) view.findViewById(ids[0]);
            khourly.setVisibility(TextView.GONE);
            ids[1] = ac.getResources().getIdentifier("hour_" + m, "id", ac.getPackageName());
            TextView mhourly = (TextView) view.findViewById(ids[1]);
            mhourly.setVisibility(TextView.GONE);
            ids[2] = ac.getResources().getIdentifier("text_" + m, "id", ac.getPackageName());
            TextView lhourly0 = (TextView) view.findViewById(ids[2]);
            lhourly0.setVisibility(TextView.GONE);
            ids[3] = ac.getResources().getIdentifier("hourimage_" + m, "id", ac.getPackageName());
            ImageView imageDust = (ImageView) view.findViewById(ids[3]);
            imageDust.setVisibility(ImageView.GONE);
            // The spacer hidden for each unused column is the one just before it, so spacers from
            // timeSize-1 to 19 are hidden.
            ids[4] = ac.getResources().getIdentifier("hourspace_" + (m - 1), "id", ac.getPackageName());
            ImageView space = (ImageView) view.findViewById(ids[4]);
            space.setVisibility(TextView.GONE);
        }
        int daySize = info.dateLabels.size();
        /////////일별 미세먼지 채우기////////////
        int e = 0;
        // Reuses the start date left by updateWeeklyDust when set; otherwise tomorrow's day of
        // month.
        if (targetDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            targetDate = ("/"+calendar.get(Calendar.DAY_OF_MONTH));
        }
        // Without a matching label, e stays 0 and the list starts at the first date.
        for (m = 0; m < daySize; m++) {
                if (info.dateLabels.get(m).contains(targetDate)) {
                    e = m;
                    break;
                }
            }
        int daySize0 = daySize - e;
        // Example: 7 dates with the start at index 1 leave 6, capped to 5.
        if(daySize0>5) daySize0 = 5;    //최대 5일 표시
        for (m = 0; m < daySize0; m++) {
            ids[0] = ac.getResources().getIdentifier("day_" + m, "id", ac.getPackageName());
            TextView dayTextValue = (TextView) view.findViewById(ids[0]);
            dayTextValue.setText(info.dateLabels.get(e));

            ids[1] = ac.getResources().getIdentifier("dayimage_" + m, "id", ac.getPackageName());
            TextView dayImage = (TextView) view.findViewById(ids[1]);
            int dust1 = info.noonValues.get(e);
            setAirQualityText(dust1, dayImage);

            ids[1] = ac.getResources().getIdentifier("dayimage_pm_" + m, "id", ac.getPackageName());
            TextView dailyImage = (TextView) view.findViewById(ids[1]);
            int daily = info.dailyAverages.get(e);
            setAirQualityText(daily, dailyImage);
            e++;
        }
    }
    /**
     * Turns a full province name into its short form; null or unrecognised names return the
     * capital's short name. The map is rebuilt on each call.
     */
    public String toShortRegionName(String f) {
        final Map<String, String> m = new Hashtable<String, String>() {
            {
                put("서울특별시", "서울");
                put("부산광역시", "부산");
                put("대구광역시", "대구");
                put("인천광역시", "인천");
                put("광주광역시", "광주");
                put("대전광역시", "대전");
                put("울산광역시", "울산");
                put("경기도", "경기");
                put("강원도", "강원");
                put("충청북도", "충북");
                put("충청남도", "충남");
                put("전라북도", "전북");
                put("전라남도", "전남");
                put("경상북도", "경북");
                put("경상남도", "경남");
                put("제주특별자치도", "제주");
                put("세종특별자치시", "세종");
            }
        };
        if(f != null ) {
            if (m.containsKey(f)) return m.get(f);
        }
        return "서울";
    }
    /**
     * Collects the six pollutant values for the region from dustRecords, substituting "0" when a
     * table or region entry is missing, then draws them with updateDustViews. Exactly six values
     * are passed, so no publication date is set.
     */
    public void loadDustForRegion(View vs, View rs, String region0,int uvIndex) {
        ArrayList<String> dust = new ArrayList<>();
        String region1 = toShortRegionName(region0);
        for (int i = 0; i < 6; i++) {
            try {
                dust.add(dustRecords.get(i).get(region1).trim());
            } catch (Exception e) {
                dust.add("0");
                e.printStackTrace();
            }
        }
        updateDustViews(vs, rs, dust, uvIndex);
    }
}
