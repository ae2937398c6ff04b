/*
 * Lets the user keep four lists of daily alarm times: 0 for rain, 1 for dust, 2 for dust forecast
 * and 3 for special report. Each list is shown in its own ListView and stored in its own object
 * file. onCreate loads the four files, replaces a missing list with an empty one and builds an
 * AlarmAdapter over each. Adding a time goes through showTimePickerDialog, which builds a
 * GridPoint, rejects duplicates, schedules a one-time WorkManager request with scheduleAlarm and
 * saves the list. A long press cancels that request by the same buildAlarmTag tag, removes the row
 * and saves again; the radio group stores a dust choice from 0 to 3 in MainActivity.prefs.
 */
package com.ralvinex.cskim.weatherlife23;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.weather.ObjectFileStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class AlarmSettingActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * One adapter per list, each wrapping the list of the same kind below, so adding or removing
     * through an adapter changes that list too.
     */
    AlarmSettingActivity.AlarmAdapter rainAdapter, dustAdapter, dustForecastAdapter, specialReportAdapter;
    /**
     * Each GridPoint here is one alarm: gridX holds the hour from 0 to 23, gridY the minute,
     * sidoName the noon, morning or afternoon label, and sigunguName the 12-hour time text.
     */
    ArrayList<GridPoint> rainList, dustList, dustForecastList, specialReportList;
    /**
     * Dust choice from 0 to 3, set from the radio group and saved under "dustIndex".
     */
    int dustIndex;

    /**
     * Returns the milliseconds from now until the clock next shows hour:minute. Both calendars
     * start at the current moment, so seconds and milliseconds carry over and only hour and minute
     * change. Example: at 14:30, asking for 9:00 gives 9:00 today, which is already past, so a day
     * is added and the delay is 18.5 hours; asking for 16:00 gives 1.5 hours.
     */
    public static long computeDelayMillis(int hour, int minute){

        Calendar calSet = Calendar.getInstance();

        Calendar calNow = Calendar.getInstance();

        calSet.set(Calendar.HOUR_OF_DAY, hour);
        calSet.set(Calendar.MINUTE, minute);
        if(calSet.before(calNow))
            calSet.add(Calendar.HOUR_OF_DAY, 24);
        return calSet.getTimeInMillis() - calNow.getTimeInMillis();
    }
    /**
     * Long press on a dust-forecast row cancels its work by the tag scheduleAlarm gave it, so key
     * and number 2 must match those used there. It then removes the row and rewrites the file;
     * returning true consumes the long press.
     */
    private boolean onDustForecastItemLongClick(Context context, AdapterView<?> parent, View view, int position, long id) {
        GridPoint gridPoint = dustForecastList.get(position);
        cancelAlarm(WidgetHelper.dustFKey, context, gridPoint,2);
        // The adapter's remove also drops the item from dustForecastList, which backs it, so the
        // save below writes the shortened list.
        dustForecastAdapter.remove(dustForecastAdapter.getItem(position));
        dustForecastAdapter.notifyDataSetChanged();
        ObjectFileStore.getInstance().saveObject(context, dustForecastList, "foregroundDustForecast.obj");
        return true;
    }

    /**
     * Same steps as the dust-forecast handler, for the dust list with alarm number 1 and its own
     * file.
     */
    private boolean onDustItemLongClick(Context context, AdapterView<?> parent, View view, int position, long id) {
        GridPoint gridPoint = dustList.get(position);
        cancelAlarm(WidgetHelper.dustKey, context, gridPoint,1);
        dustAdapter.remove(dustAdapter.getItem(position));
        dustAdapter.notifyDataSetChanged();
        ObjectFileStore.getInstance().saveObject(context, dustList, "foregroundDust.obj");
        return true;
    }

    /**
     * Same steps as the dust-forecast handler, for the special-report list with alarm number 3 and
     * its own file.
     */
    private boolean onSpecialReportItemLongClick(Context context, AdapterView<?> parent, View view, int position, long id) {
        GridPoint gridPoint = specialReportList.get(position);
        cancelAlarm(WidgetHelper.reportKey, context, gridPoint,3);
        specialReportAdapter.remove(specialReportAdapter.getItem(position));
        specialReportAdapter.notifyDataSetChanged();
        ObjectFileStore.getInstance().saveObject(context, specialReportList, "foregroundSpecialReport.obj");
        return true;
    }

    /**
     * Same steps as the dust-forecast handler, for the rain list with alarm number 0 and its own
     * file.
     */
    private boolean onRainItemLongClick(Context context, AdapterView<?> parent, View view, int position, long id) {
        GridPoint gridPoint = rainList.get(position);
        cancelAlarm(WidgetHelper.rainKey, context, gridPoint,0);
        rainAdapter.remove(rainAdapter.getItem(position));
        rainAdapter.notifyDataSetChanged();
        ObjectFileStore.getInstance().saveObject(context, rainList, "foregroundRain.obj");
        return true;
    }

    /**
     * Maps alarmNo to a tag key and a worker class, then enqueues one request that runs once at
     * the next hour:minute stored in gridPoint. Any number other than 0, 1 or 2 is treated as a
     * special report.
     */
    private void scheduleAlarm(Context applicationContext, GridPoint gridPoint, int alarmNo) {
        String taskKey;
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder;
        switch (alarmNo) {
            case 0:
                taskKey = WidgetHelper.rainKey;
                builder = new OneTimeWorkRequest.Builder(WorkerRain.class);
                break;
            case 1:
                taskKey = WidgetHelper.dustKey;
                builder = new OneTimeWorkRequest.Builder(WorkerDust.class);
                break;
            case 2:
                taskKey = WidgetHelper.dustFKey;
                builder = new OneTimeWorkRequest.Builder(WorkerDustForecast.class);
                break;
            default:
                taskKey = WidgetHelper.reportKey;
                builder = new OneTimeWorkRequest.Builder(WorkerSpecialReport.class);
                break;
        }

        // Beyond its delay, the work also waits until a network connection is available.
        Constraints myConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        // The worker receives the hour, minute and alarm number under these keys.
        Data data = new Data.Builder()
                .putInt("hourS", gridPoint.gridX)
                .putInt("minuteS", gridPoint.gridY)
                .putInt("alarmNoS", alarmNo)
                .build();

        long computeDelayMillis = computeDelayMillis(gridPoint.gridX, gridPoint.gridY);
        // The tag is the only handle kept for this request; cancelAlarm rebuilds it from the same
        // key, number, hour and minute to cancel it.
        OneTimeWorkRequest myRequest = builder
                .setInitialDelay(computeDelayMillis, TimeUnit.MILLISECONDS)
                .setConstraints(myConstraints)
                .setInputData(data)
                .addTag(buildAlarmTag(taskKey, alarmNo, gridPoint.gridX, gridPoint.gridY))
                .build();
        WorkManager.getInstance(applicationContext).enqueue(myRequest);
    }

    /**
     * Wires the four plus buttons to open the time picker for their list, and wires the exit image
     * to close the screen. The add handlers read the adapter fields only when clicked, so they see
     * adapters built after this call.
     */
    void setupClickListeners(Context applicationContext) {
        TextView plusRain = findViewById(R.id.plus_rain_alarm);
        plusRain.setOnClickListener(v -> onRainAddClick(applicationContext, v));
        TextView plusDust = findViewById(R.id.plus_dust_alarm);
        plusDust.setOnClickListener(v -> onDustAddClick(applicationContext, v));
        TextView plusDustForecast = findViewById(R.id.plus_dustforecast_alarm);
        plusDustForecast.setOnClickListener(v -> onDustForecastAddClick(applicationContext, v));
        TextView plusSpecialReport = findViewById(R.id.plus_specialreport_alarm);
        plusSpecialReport.setOnClickListener(v -> onSpecialReportAddClick(applicationContext, v));
        ImageView exitToFirst = findViewById(R.id.exit_to_first);
        exitToFirst.setOnClickListener(v -> onExitClick(v));
    }

    /**
     * Builds a fresh adapter over dustForecastList and attaches it. onCreate calls this once the
     * list is non-null, and the time picker calls it again when the adapter field is null.
     */
    void setupDustForecastList(Context applicationContext) {
        dustForecastAdapter = new AlarmSettingActivity.AlarmAdapter(applicationContext, R.layout.alarm_list_item, R.id.foreground_hourBtn, dustForecastList);
        ListView listViewForegroundDustForecast = findViewById(R.id.list_view_dustforecast_foreground);
        listViewForegroundDustForecast.setDivider(new ColorDrawable(Color.GRAY));
        listViewForegroundDustForecast.setAdapter(dustForecastAdapter);
        listViewForegroundDustForecast.setOnItemLongClickListener((parent, view, position, id) -> {
            return onDustForecastItemLongClick(applicationContext, parent, view, position, id);
        });
    }

    /**
     * Reads the group's current checked button rather than checkedId. An id outside the four
     * leaves dustIndex unchanged, and the value is saved either way.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getCheckedRadioButtonId()) {
            case R.id.dust_select0:
                dustIndex = 0;
                break;
            case R.id.dust_select1:
                dustIndex = 1;
                break;
            case R.id.dust_select2:
                dustIndex = 2;
                break;
            case R.id.dust_select3:
                dustIndex = 3;
                break;
            default:
                break;
        }

        MainActivity.prefs.edit().putInt("dustIndex", dustIndex).apply();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_setting);

        // Sizes the top spacer to the system status bar height; if the platform dimension is not
        // found, the spacer keeps its layout height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);

            TextView tv_top = findViewById(R.id.status_bar_margin_alarm);
            //탑 위치에 상태 바 Size 만큼 마진을 줍니다.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv_top.getLayoutParams();
            params.height = statusBarHeight;
            tv_top.setLayoutParams(params);
        }

        // A failed area lookup leaves the name blank and still loads the lists. A file that cannot
        // be read gives null, and the null checks below start that list empty.
        try {
            String areaName = MainActivity.dongList.get(MainActivity.dongPosition).dongName;
            TextView tv = findViewById(R.id.alarm_dong_name);
            tv.setText(areaName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ObjectFileStore objectFileStore = ObjectFileStore.getInstance();
            // Each file holds a whole ArrayList<GridPoint>, and the unchecked cast relies on that.
            rainList = (ArrayList<GridPoint>) objectFileStore.loadObject(this, "foregroundRain.obj");
            dustList = (ArrayList<GridPoint>) objectFileStore.loadObject(this, "foregroundDust.obj");
            dustForecastList = (ArrayList<GridPoint>) objectFileStore.loadObject(this, "foregroundDustForecast.obj");
            specialReportList = (ArrayList<GridPoint>) objectFileStore.loadObject(this, "foregroundSpecialReport.obj");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RadioGroup radioGroup = findViewById(R.id.dust_select);
        // The listener is attached before restoreDustSelection, so checking the saved button fires
        // onCheckedChanged, which sets the dustIndex field and writes the same value back.
        radioGroup.setOnCheckedChangeListener(this);
        restoreDustSelection();
        Log.d("applog", "리스트입니다 >> " + rainList + "/" + dustList + "/" + dustForecastList + "/" + specialReportList);
        // The lists must be non-null before the setup calls below wrap them in adapters.
        if (rainList == null) {
            rainList = new ArrayList<>();
        }
        if (dustList == null) {
            dustList = new ArrayList<>();
        }

        if (dustForecastList == null) {
            dustForecastList = new ArrayList<>();
        }

        if (specialReportList == null) {
            specialReportList = new ArrayList<>();
        }

        // The activity itself serves as the context for the adapters, dialogs, file access and
        // WorkManager calls.
        final Context applicationContext = this;
        setupClickListeners(applicationContext);
        setupRainList(applicationContext);
        setupDustList(applicationContext);
        setupDustForecastList(applicationContext);
        setupSpecialReportList(applicationContext);
    }

    void setupDustList(Context applicationContext) {
        dustAdapter = new AlarmSettingActivity.AlarmAdapter(applicationContext, R.layout.alarm_list_item, R.id.foreground_hourBtn, dustList);
        ListView listViewForegroundDust = findViewById(R.id.list_view_dust_foreground);
        listViewForegroundDust.setDivider(new ColorDrawable(Color.GRAY));
        listViewForegroundDust.setAdapter(dustAdapter);
        listViewForegroundDust.setOnItemLongClickListener((parent, view, position, id) -> {
            return onDustItemLongClick(applicationContext, parent, view, position, id);
        });
    }

    void setupSpecialReportList(Context applicationContext) {
        specialReportAdapter = new AlarmSettingActivity.AlarmAdapter(applicationContext, R.layout.alarm_list_item, R.id.foreground_hourBtn, specialReportList);
        ListView listViewForegroundSpecial = findViewById(R.id.list_view_specialreport_foreground);
        listViewForegroundSpecial.setDivider(new ColorDrawable(Color.GRAY));
        listViewForegroundSpecial.setAdapter(specialReportAdapter);
        listViewForegroundSpecial.setOnItemLongClickListener((parent, view, position, id) -> {
            return onSpecialReportItemLongClick(applicationContext, parent, view, position, id);
        });
    }

    void setupRainList(Context applicationContext) {
        rainAdapter = new AlarmSettingActivity.AlarmAdapter(applicationContext, R.layout.alarm_list_item, R.id.foreground_hourBtn, rainList);
        ListView listViewForegroundRain = findViewById(R.id.list_view_foreground);
        listViewForegroundRain.setDivider(new ColorDrawable(Color.GRAY));
        listViewForegroundRain.setAdapter(rainAdapter);
        listViewForegroundRain.setOnItemLongClickListener((parent, view, position, id) -> {
            return onRainItemLongClick(applicationContext, parent, view, position, id);
        });
    }

    /**
     * Checks the radio button for the saved dust choice, with 2 as the default when none is saved.
     * A saved value outside 0 to 3 checks nothing, and the local dustIndex shadows the field.
     */
    void restoreDustSelection() {
        int dustIndex = MainActivity.prefs.getInt("dustIndex", 2);

        RadioButton dust_select0 = findViewById(R.id.dust_select0);
        RadioButton dust_select1 = findViewById(R.id.dust_select1);
        RadioButton dust_select2 = findViewById(R.id.dust_select2);
        RadioButton dust_select3 = findViewById(R.id.dust_select3);

        switch (dustIndex) {
            case 0:
                dust_select0.setChecked(true);
                break;
            case 1:
                dust_select1.setChecked(true);
                break;
            case 2:
                dust_select2.setChecked(true);
                break;
            case 3:
                dust_select3.setChecked(true);
                break;
        }
    }

    /**
     * Opens a 12-hour time picker preset to now. On confirm, it adds one alarm to foregroundList
     * unless the same time is already there, schedules it, and rewrites fileName with the list.
     * alarmNo must match the list and the file, since it chooses which adapter is rebuilt and
     * which worker runs.
     */
    void showTimePickerDialog(Context applicationContext, int alarmNo, ArrayList<GridPoint> foregroundList, AlarmSettingActivity.AlarmAdapter foregroundAdapter, String fileName) {
        Calendar calNow = Calendar.getInstance();
        int hour = calNow.get(Calendar.HOUR_OF_DAY);
        int minute = calNow.get(Calendar.MINUTE);

        TimePickerDialog timepickerdialog = new TimePickerDialog(applicationContext,
                R.style.Theme_TimePicker,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Pads minutes below 10, so 7 becomes "07".
                        String min_str = (minute < 10) ? ("0" + minute) : ("" + minute);

                        GridPoint gridPoint = new GridPoint();
                        // gridX keeps the 24-hour value; hour is changed below only for the
                        // display text.
                        gridPoint.gridX = hour;
                        gridPoint.gridY = minute;

                        // Examples: 12:00 gives the noon label with "12:00"; 13:05 gives afternoon
                        // with "1:05"; 12:30 stays "12:30" in the afternoon; 0:07 gives morning
                        // with "12:07". Each 24-hour time maps to a distinct label and text pair,
                        // so the pair check below finds a repeated time.
                        if (hour == 12 && minute == 0) {
                            gridPoint.sidoName = "정오";
                            gridPoint.sigunguName = hour + ":" + min_str;
                        } else if (hour > 11) {
                            gridPoint.sidoName = "오후";
                            hour = (hour > 12) ? (hour - 12) : hour;
                            gridPoint.sigunguName = hour + ":" + min_str;
                        } else {
                            gridPoint.sidoName = "오전";
                            hour = (hour == 0) ? 12 : hour;
                            gridPoint.sigunguName = hour + ":" + min_str;
                        }

                        try {
                            boolean isDuplicate = false;
                            // Duplicates are matched on label and time text, not on gridX and
                            // gridY.
                            for (GridPoint re : foregroundList) {
                                if (gridPoint.sidoName.equals(re.sidoName) && gridPoint.sigunguName.equals(re.sigunguName)) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                            if (isDuplicate == false) {
                                // With no adapter yet, the point goes straight into the list and
                                // that section's adapter is built over it. Otherwise, adding
                                // through the adapter also appends to the list it wraps.
                                if (foregroundAdapter == null) {
                                    foregroundList.add(gridPoint);
                                    switch (alarmNo) {
                                        case 0:
                                            setupRainList(applicationContext);
                                            break;
                                        case 1:
                                            setupDustList(applicationContext);
                                            break;
                                        case 2:
                                            setupDustForecastList(applicationContext);
                                            break;
                                        case 3:
                                            setupSpecialReportList(applicationContext);
                                            break;
                                    }
                                } else {
                                    foregroundAdapter.add(gridPoint);
                                    foregroundAdapter.notifyDataSetChanged();
                                }

                                // Only a newly added time is scheduled, so a duplicate never gets
                                // a second request.
                                scheduleAlarm(applicationContext, gridPoint, alarmNo);

                            } else {
                                Toast.makeText(applicationContext, "이미 리스트에 있습니다", Toast.LENGTH_SHORT).show();
                            }

                            // The list is written even for a duplicate, in which case its content
                            // is the same as before.
                            ObjectFileStore objectFileStore = ObjectFileStore.getInstance();
                            objectFileStore.saveObject(applicationContext, foregroundList, fileName);
                        } catch (Exception e) {
                            // Any failure in adding, scheduling or saving is only logged, so steps
                            // already done before it stay in place.
                            Log.d("applog", "알람 설정 에러 >> " + e.getMessage());
                        }
                    }
                },
                hour,
                minute,
                false);
        timepickerdialog.show();
    }

    /**
     * Cancels every request carrying the tag scheduleAlarm built for this key, number and time;
     * when none exists, WorkManager does nothing.
     */
    private void cancelAlarm(String taskKey, Context applicationContext, GridPoint gridPoint, int alarmNo) {
        WorkManager.getInstance(applicationContext).cancelAllWorkByTag(buildAlarmTag(taskKey, alarmNo, gridPoint.gridX, gridPoint.gridY));
    }

    /**
     * Joins the parts with "t"; for example, alarm number 0 at 7:30 gives the key followed by
     * "t0t7t30". The hour is the 24-hour value, so 7:30 and 19:30 get different tags.
     */
    public static String buildAlarmTag(String taskKey, int alarmNo, int hour, int minute) {
        return taskKey + "t" + alarmNo + "t" + hour + "t" + minute;
    }

    /**
     * Each add handler passes the list, adapter and file name for one alarm number. These must
     * stay in step with scheduleAlarm and the long-press handlers.
     */
    private void onRainAddClick(Context applicationContext, View v) {
        showTimePickerDialog(applicationContext, 0, rainList, rainAdapter, "foregroundRain.obj");
    }

    private void onDustAddClick(Context applicationContext, View v) {
        showTimePickerDialog(applicationContext, 1, dustList, dustAdapter, "foregroundDust.obj");
    }

    private void onDustForecastAddClick(Context applicationContext, View v) {
        showTimePickerDialog(applicationContext, 2, dustForecastList, dustForecastAdapter, "foregroundDustForecast.obj");
    }

    private void onSpecialReportAddClick(Context applicationContext, View v) {
        showTimePickerDialog(applicationContext, 3, specialReportList, specialReportAdapter, "foregroundSpecialReport.obj");
    }

    private void onExitClick(View v) {
        finish();
    }

    /**
     * Shows each alarm as two texts in alarm_list_item: the label and the time text.
     */
    public class AlarmAdapter extends ArrayAdapter<GridPoint> {
        AlarmAdapter(Context context, int resource, int textViewResourceId,
                     ArrayList<GridPoint> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * ArrayAdapter inflates or reuses the row and fills the text view given at construction.
         * The holder caches both text views in the row's tag, so lookups happen once per row view,
         * and both texts are then overwritten from the item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            if (viewHolder == null) {
                viewHolder = new AlarmSettingActivity.AlarmAdapter.ViewHolder();
                viewHolder.hourText = convertView.findViewById(R.id.foreground_hourBtn);
                viewHolder.selectText = convertView.findViewById(R.id.foreground_selectBtn);
                convertView.setTag(viewHolder);
            }
            viewHolder.hourText.setText(getItem(position).sidoName);
            viewHolder.selectText.setText(getItem(position).sigunguName);
            return convertView;
        }

        class ViewHolder {
            TextView hourText, selectText;
        }
    }
}
