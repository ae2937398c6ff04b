/*
 * Lets the user configure one home-screen widget: the dong it shows, its background colour, the
 * refresh interval and, for the "43", "41hour" and "42hour" types, the forecast step. onCreate
 * first takes the widget id and type from the launching intent, either from an action of the form
 * name/id/type or from extras. setWidgetTarget then picks the widget provider to notify and the
 * preference key for that type's colour. Interval choices are written to the "prefFile"
 * preferences as soon as a radio button changes. The colour and the dong picked from the popup
 * list stay in fields until the save button stores them and broadcasts to the provider.
 */
package com.ralvinex.cskim.weatherlife23;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.flask.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

/**
 * 위젯 설정 화면을 담당하며, SharedPreferences에 설정값을 저장합니다.
 * 위젯 별로 지역과 배경색을 설정할 수 있습니다.
 */
public class WidgetSettingActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Key under which selectDong stores the chosen dong; set from the action first, then replaced
     * by the EXTRA_APPWIDGET_ID extra when that extra is present.
     */
    int widgetId;
    /**
     * Colour as a "#AARRGGBB" string; each picker selection replaces it, and it is written under
     * prefKey only when save is pressed.
     */
    String bgColor;
    /**
     * Set by setWidgetTarget, which must run before onCreate reads the stored colour with this
     * key.
     */
    String prefKey;
    Context appContext;

    //동이름, 위젯 아이디, 위젯 종류
    String[] widgetInfo;
    /**
     * The "prefFile" preferences, holding the colour per widget type, the refresh interval, the
     * forecast step and the location flag.
     */
    SharedPreferences prefs;

    TextView selectedDongView;  //현재선택뷰

    ObjectFileStore dongStore;
    PopupWindow popupWindow;   //팝업윈도우 선언
    View popupView;  //팝업윈도우 내부에 표시할 뷰

    //동 정보가 들어있는 ArrayList
    static ArrayList<LocationInfo> dongList;
    /**
     * Widget id to chosen dong; onCreate replaces it with the map loaded from "widgetIdFile",
     * selectDong adds to it, and onSaveClicked writes it back.
     */
    private HashMap<Integer, LocationInfo> selectedDongs = new HashMap<>();

    /**
     * Request code that onRequestPermissionsResult matches.
     */
    final int REQUEST_PERMISSIONS = 100;
    boolean locationEnabled = false;

    /**
     * Splits the action on "/": "c/42/Time2" gives ["c", "42", "Time2"] and widgetId 42. When the
     * second part is missing or not a number, the exception is caught and widgetId comes from the
     * id extra, or 100 without it.
     */
    private String[] parseWidgetArgs(Intent intent) {
        String[] parts = null;
        if (intent.getAction() != null) {
            parts = intent.getAction().split("/");
            try {
                widgetId = Integer.parseInt(parts[1]);
            } catch (Exception e) {
                widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 100);
            }
        }

        // With no action, or fewer than three parts, builds the array from the "dongName" extra
        // and the current widgetId; the type element stays null here.
        if (parts == null || parts.length < 3) {
            parts = new String[3];
            parts[0] = intent.getStringExtra("dongName");
            parts[1] = String.valueOf(widgetId);
        }

        return parts;
    }



    //위젯 종류에 따라 대상 인텐트와 배경색 저장 키를 정합니다.
    public void setWidgetTarget(String target) {
        // The case strings must match the type part of the action, such as the "Time2" that the
        // Time2 service puts last.
        switch (target) {
            case "11":
                targetIntent = new Intent(appContext, WeatherLifeWidget11.class);
                prefKey = WidgetHelper.backColor11Key;
                break;

            case "Time":
                targetIntent = new Intent(appContext, WeatherLifeWidget41Time.class);
                prefKey = WidgetHelper.backColorTimeKey;
                break;

            case "Time2":
                targetIntent = new Intent(appContext, WeatherLifeWidget41Time2.class);
                prefKey = WidgetHelper.backColorTime2Key;
                break;
                
            case "21":
                targetIntent = new Intent(appContext, WeatherLifeWidget21.class);
                prefKey = WidgetHelper.backColor21Key;
                break;

            case "22":
                targetIntent = new Intent(appContext, WeatherLifeWidget22.class);
                prefKey = WidgetHelper.backColor22Key;
                break;

            case "33":
                targetIntent = new Intent(appContext, WeatherLifeWidget33.class);
                prefKey = WidgetHelper.backColor33Key;
                break;

            case "41":
                targetIntent = new Intent(appContext, WeatherLifeWidget41.class);
                prefKey = WidgetHelper.backColor41Key;
                break;

            case "41week":
                targetIntent = new Intent(appContext, WeatherLifeWidget41Week.class);
                prefKey = WidgetHelper.backColor41WeekKey;
                break;

            case "42week":
                targetIntent = new Intent(appContext, WeatherLifeWidget42Week.class);
                prefKey = WidgetHelper.backColor42WeekKey;
                break;

            case "41hour":
                targetIntent = new Intent(appContext, WeatherLifeWidget41Hour.class);
                prefKey = WidgetHelper.backColor41HourKey;
                break;

            case "42hour":
                targetIntent = new Intent(appContext, WeatherLifeWidget42Hour.class);
                prefKey = WidgetHelper.backColor42HourKey;
                break;

            case "42week2":
                targetIntent = new Intent(appContext, WeatherLifeWidget42Week2.class);
                prefKey = WidgetHelper.backColor42Week2Key;
                break;

            case "43":
                targetIntent = new Intent(appContext, WeatherLifeWidget43.class);
                prefKey = WidgetHelper.backColor43Key;
                break;

        }  //스위치 closing
        // Applies to whichever intent the switch chose; onSaveClicked broadcasts this intent.
        targetIntent.setAction("com.ralvinex.cskim.weatherlife23.ALARM_5");
    }  //타겟 설정 끝났습니다

    //설정 완료 시 업데이트를 보낼 위젯 인텐트
    Intent targetIntent;


    //인텐트에 담긴 메시지 확인 및 위젯 ID 처리
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_setting);

        appContext = getApplicationContext();

        Intent intent = getIntent();

        widgetInfo = new String[3];
        if (intent != null) {
            widgetInfo = parseWidgetArgs(intent);
            // The id extra, when present, replaces whatever parseWidgetArgs set; without it the
            // parsed id stays. selectedDongs is keyed by this value.
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        // The type in widgetInfo[2] sets prefKey here, before the stored colour is read below.
        setWidgetTarget(widgetInfo[2]);

        //위젯마다 저장된 배경색을 가져온다
        prefs = getSharedPreferences("prefFile", 0);  //백그라운드값 기본 프리팬스
        // Without a stored value for this type, the preview starts from the half-transparent grey
        // "#88424242".
        bgColor = prefs.getString(prefKey, "#88424242");  //반투명 회색
        String dongName = widgetInfo[0];
        Log.d("devlog", "동이름과 아이디 입니다 >> " + widgetInfo[0] + " : " + widgetInfo[1] + " : " + widgetInfo[2]);



        //시간별 예보 간격 설정, 1시간 간격 vs 3시간 간격
        if (widgetInfo[2].equals("43") || widgetInfo[2].equals("41hour") || widgetInfo[2].equals("42hour")) {

            // The forecast-step choice is shown only for the three hourly types tested above.
            findViewById(R.id.select_time_interval).setVisibility(View.VISIBLE);

            RadioGroup timeInterval = findViewById(R.id.time_interval_setting);
            timeInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps the checked button to 1 or 3 hours; any other id keeps 3.
                    int id = group.getCheckedRadioButtonId();
                    int interval = 3;
                    switch (id) {
                        case R.id.one_hour:
                            interval = 1;
                            break;
                        case R.id.three_hour:
                            interval = 3;
                            break;
                    }
                    // Saved immediately, so it stays even if the user cancels; the "timeInterval"
                    // key is shared by all widgets rather than stored per widget id.
                    prefs.edit().putInt("timeInterval", interval).apply();
                    Log.d("devlog", "저장전 후 타임인터벌 >> " + interval + prefs.getInt("timeInterval", 3));
                }
            });
            //리스너 등록 이후 저장된 값 반영하기
            int preTimeInter = prefs.getInt("timeInterval", 3);
            // Checking a button here fires the listener registered above, which writes the same
            // value back; a stored value other than 1 or 3 leaves both buttons unchecked.
            switch (preTimeInter) {
                case 1:
                    RadioButton oneHour = findViewById(R.id.one_hour);
                    oneHour.setChecked(true);
                    break;
                case 3:
                    RadioButton threeHour = findViewById(R.id.three_hour);
                    threeHour.setChecked(true);
                    break;
            }
        }


        // 배경색 미리보기 적용
        RelativeLayout widgetExample = findViewById(R.id.widget_example);
        applyBackgroundColor(widgetExample, bgColor);

        //widgetIdFile : 위젯 id와 동 정보가 들어있는 HashMap
        //dongFileName : 가져온 dongList가 들어있는 ArrayList
        dongStore = ObjectFileStore.getInstance();
        // Reads the saved dong list that the popup list will show.
        dongList = dongStore.loadList(appContext, "dongFileName.obj");

        //혹시라도 동 리스트가 비어있는 경우 base dong 값을 넣어줍니다
        if (dongList == null || dongList.isEmpty()) {
            // A one-entry default list ensures the popup has at least one dong to offer.
            loadDefaultDongs();
        }

        //위젯 아이디별로 선택된 동 정보를 불러옵니다.
        selectedDongs = (HashMap) dongStore.loadObject(appContext, "widgetIdFile");

        selectedDongView = findViewById(R.id.selected_widget_dong);
        // Starts from the name carried by the intent, not from the saved map.
        selectedDongView.setText(dongName);

        LinearLayout dongSelectLayout = findViewById(R.id.select_dong);
        TextView settingComplete = findViewById(R.id.setting_complete);
        TextView settingCancel = findViewById(R.id.setting_cancel);
        RadioGroup refreshInterval = findViewById(R.id.refresh_interval_setting);

        // Registered before restoreIntervalChoice, so restoring the saved choice also writes it
        // back through onCheckedChanged.
        refreshInterval.setOnCheckedChangeListener(this);
        restoreIntervalChoice();

        //팝업 상세 설정
        ViewGroup container = findViewById(android.R.id.content);
        // Inflated against the content view for layout parameters but not attached; the popup
        // window hosts it.
        popupView = getLayoutInflater().inflate(R.layout.popup_window, container, false);

        ListView listView = popupView.findViewById(R.id.list_view);
        DongListAdapter adapter = new DongListAdapter(appContext, R.layout.popup_window_list_item, R.id.dongTv, dongList);

        LinearLayout currentDongPlusBtn = popupView.findViewById(R.id.currentDongPlusBtn);
        LinearLayout dongPlusBtn = popupView.findViewById(R.id.dongPlusBtn);

        TextView currentPosi = popupView.findViewById(R.id.auto_curr_posi);

        RadioGroup dustRadioGroup= popupView.findViewById(R.id.dust_select);

        //팝업윈도우 생성
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        //팝업뷰 내부 버튼 및 선택 항목 감추기
        currentDongPlusBtn.setVisibility(View.GONE);
        dongPlusBtn.setVisibility(View.GONE);
        currentPosi.setVisibility(View.GONE);
        dustRadioGroup.setVisibility(View.GONE);

        //리스트뷰 내부 디바이더(회색선) 설치
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setDividerHeight(1);
        listView.setAdapter(adapter);

        //팝업윈도우 가로 사이즈 조절
        popupWindow.setWidth(dpToPx(150));
       

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#37474f")));
        // Tap and long press both select the item and close the popup; the long-press handler
        // returns true so the press is consumed.
        listView.setOnItemClickListener((parent, view, position, id) -> onDongItemClick(adapter, parent, view, position, id));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onDongItemLongClick(adapter, parent, view, position, id));

         dongSelectLayout.setOnClickListener(v -> showPopupBelow(v));

        //컬러피커 설정
        setupColorPicker(widgetExample, settingComplete, settingCancel);
    }  ///온크리에이트 closing

     /**
         * 팝업 윈도우를 앵커 아래에 표시합니다.
     */
    private void showPopupBelow(View anchor) {
        // Opens under the anchor, shifted 397 pixels to the right and not down.
        popupWindow.showAsDropDown(anchor, 397, 0);
    }

    //클릭리스너 처리 부분
    private void onDongItemClick(DongListAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
        selectDong(adapter, selectedDongView, position);
        popupWindow.dismiss();
    }

    //롱클릭 리스너 처리
    private boolean onDongItemLongClick(DongListAdapter adapter, AdapterView<?> parent, View view, int position, long id) {

        selectDong(adapter, selectedDongView, position);
        popupWindow.dismiss();
        return true;
    }

    //지역명 결정
    void selectDong(DongListAdapter adapter, TextView dongView, int position) {

        LocationInfo info = new LocationInfo();
        // An empty list or a position past the last item leaves the choice and the label
        // unchanged.
        if (adapter.isEmpty() || adapter.getCount() <= position) {
            return;
        }

        try {
            info = adapter.getItem(position);
            Log.d("devtag", "어댑터에서 선택된 아이디 및 동이름 입니다 >> " + widgetId + " : " + info.dongName);
            //위젯 아이디 기준으로 HashMap에 넣기
            selectedDongs.put(widgetId, info);
            dongView.setText(info.dongName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    private void setupColorPicker(RelativeLayout layout, TextView settingComplete, TextView settingCancel) {
        ColorPickerView colorPickerView = findViewById(R.id.color_picker_view);

       // A value shorter than nine characters, such as "#424242" without alpha, becomes fully
       // transparent grey so the picker always gets an alpha form.
       if(bgColor.length()<9){bgColor = "#00424242";}

        colorPickerView.setInitialColor(Color.parseColor(bgColor), true);
        colorPickerView.addOnColorSelectedListener(selectedColor -> onColorSelected(layout, selectedColor));
        settingComplete.setOnClickListener(v -> onSaveClicked(v));
        settingCancel.setOnClickListener(v -> onCancelClicked(v));
    }

    //선택한 컬러값 적용해서 받아온다.
    private void onColorSelected(RelativeLayout layout, int selectedColor) {
        // Zero-padded to eight digits, so a colour with alpha below 0x10 keeps its form: for
        // example, 0x05FFFFFF becomes "#05ffffff".
        bgColor = String.format("#%08x", selectedColor);

        if(bgColor.length()<9){bgColor = "#00424242";}

        applyBackgroundColor(layout, bgColor);
    }

    //저장버튼 눌렸을 때의 동작
    private void onSaveClicked(View view) {
        // The colour and the id-to-dong map are stored before the broadcast is sent, then the
        // screen closes.
        prefs.edit().putString(prefKey, bgColor).apply();
        WidgetHelper.saveWidgetIdMap(appContext, selectedDongs);
        appContext.sendBroadcast(targetIntent);
        finish();
    }

    /**
     * Leaves the colour and dong unsaved; interval choices were already stored when they changed.
     */
    private void onCancelClicked(View view) {
        finish();
    }



    //설정된 백그라운드 색상을 제공된 RelativeLayout에 적용합니다.
    private void applyBackgroundColor(RelativeLayout layout, String backgroundColor) {
        try {
            // An unparsable string makes parseColor throw; the exception is caught and the preview
            // keeps its old background.
            layout.setBackgroundColor(Color.parseColor(backgroundColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //업데이트 주기를 선택할 수 있도록 설정값을 복원합니다
    private void restoreIntervalChoice() {

        // Stored codes are 0 for half an hour and otherwise the hour count; a missing value means
        // one hour, and an unknown code checks the one-hour button.
        int preInterval = prefs.getInt("refreshIntervalInt", 1); //기본은 한시간
        switch (preInterval) {
            case 0:
                RadioButton halfHour = findViewById(R.id.interval_half_hour);
                halfHour.setChecked(true);
                break;
            case 1:
                RadioButton oneHour = findViewById(R.id.interval_1hour);
                oneHour.setChecked(true);
                break;
            case 2:
                RadioButton twoHour = findViewById(R.id.interval_2hour);
                twoHour.setChecked(true);
                break;
            case 3:
                RadioButton threeHour = findViewById(R.id.interval_3hour);
                threeHour.setChecked(true);
                break;
            case 6:
                RadioButton sixHour = findViewById(R.id.interval_6hour);
                sixHour.setChecked(true);
                break;
            default:
                RadioButton defaultHour = findViewById(R.id.interval_1hour); //기본값 한 시간
                defaultHour.setChecked(true);
                break;
        }
    }

    /**
     * Replaces dongList with a single built-in dong so the list is never empty.
     */
    void loadDefaultDongs() {
        dongList = new ArrayList<>();
        //현재는 디폴트 값으로 반포 1동 넣음
        LocationInfo locationInfo = new LocationInfo();
        locationInfo.dongName = "반포1동";
        locationInfo.dongCode = "1165056000";
        locationInfo.regionName = "서울";
        locationInfo.sidoShortName = "서울";
        locationInfo.sidoName = "서울특별시";
        locationInfo.sigunguName = "서초구";
        locationInfo.legalDongName = "반포동";
        locationInfo.legalSigunguName = "서초구";
        locationInfo.latitude = "37.5033194";
        locationInfo.longitude = "127.0144667";
        dongList.add(locationInfo);
    }

    /**
     * Stores the flag under the shared auto-location key and closes the popup.
     */
    void setLocationPermission(boolean locationPermit) {
        locationEnabled = locationPermit;
        prefs.edit().putBoolean(WidgetHelper.autoForWidgetKey, locationEnabled).apply();
        popupWindow.dismiss();
    }

    /**
     * The toast is skipped while the activity is finishing; the false flag is stored either way.
     */
    void showLocationDeniedMessage() {

        //메시지 띄우기가 액티비티 종료 중에 적용되는 것 방지.
        if (!isFinishing()) {
            Toast.makeText(WidgetSettingActivity.this, "위치정보 사용 요청을 거부하셨습니다(현재위치 검색불가)", Toast.LENGTH_LONG).show();
        }
        setLocationPermission(false);
    }

    /**
     * Converts using the display density, truncating to int: 150 dp at density 2.0 gives 300 px.
     * If the conversion throws, dp is returned unchanged.
     */
    public int dpToPx(int dp) {
        int px;
        try {
            px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("devtag","dp to px 에러!!");
            return dp;
        }
        return px;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked button to the stored code: 0 for half an hour, else 1, 2, 3 or 6; an
        // unmatched id keeps 1.
        int id = group.getCheckedRadioButtonId();
        int refresh = 1; //기본값 1시간
        switch (id) {
            case R.id.interval_half_hour:
                refresh = 0;
                break;
            case R.id.interval_1hour:
                refresh = 1;
                break;
            case R.id.interval_2hour:
                refresh = 2;
                break;
            case R.id.interval_3hour:
                refresh = 3;
                break;
            case R.id.interval_6hour:
                refresh = 6;
                break;
        }
        prefs.edit().putInt("refreshIntervalInt", refresh).apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only REQUEST_PERMISSIONS is handled, and only the first result is read; a grant stores
        // true, a denial stores false and shows the message.
        switch (requestCode){
            case REQUEST_PERMISSIONS :
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setLocationPermission(true);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    setLocationPermission(false);
                    showLocationDeniedMessage();
                }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}  //클래스 close
