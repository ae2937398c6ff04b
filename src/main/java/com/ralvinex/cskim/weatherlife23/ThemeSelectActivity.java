/*
 * Lists the rows of a theme table so the user can pick one place and return it to the caller.
 * onCreate reads every row of the table named by the static theme field into AddressItem objects
 * and wraps them in ThemeSearchListAdapter. That adapter is filtered as the search text changes.
 * Tapping a row puts the chosen item in the result under selectedThemeAddress with RESULT_OK and
 * closes the screen.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.weather.CodeDatabaseHelper;

import java.util.ArrayList;

public class ThemeSelectActivity extends AppCompatActivity {

    /**
     * Read once in onCreate as the table name. Its value when the activity is created decides
     * which table is listed and whether the extra address columns are read.
     */
    public static String theme = "mountain";

    ThemeSearchListAdapter adapter=null;
    ListView listView=null;
    ArrayList<AddressItem> items;
    /**
     * Reused as the row being built inside the read loop.
     */
    AddressItem current=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dong_select);

        // A missing system dimension returns 0 and leaves the spacer at its layout height.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // 이곳에서 상태바의 높이를 찾습니다
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);

            TextView tvStatus = findViewById(R.id.status_bar_margin_dong);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvStatus.getLayoutParams();
            params.height = statusBarHeight;
            tvStatus.setLayoutParams(params);
        }

        items = new ArrayList<>();

        // Cursor를 이용해서 테마 테이블의 모든 행을 읽습니다
        Cursor c = CodeDatabaseHelper.getInstance(this).queryTable(theme);
        // 각각의 지역 아이템들을 리스트에 담습니다
        if(c != null) {
            // moveToNext starts before the first row, so the loop visits every row. A null cursor
            // leaves the list empty, and no rows are shown.
            while (c.moveToNext()) {
                current = new AddressItem();
                // Columns 0, 4 and 9 are read for every theme. Columns 1 to 3 and 5 to 7 are read
                // only when the theme is not mountain, so mountain items leave those fields unset.
                current.id = c.getInt(0);
                current.themeName = c.getString(4);
                current.fullAddress = c.getString(9);
                if(!theme.equals("mountain")) {
                    current.sidoName = c.getString(1);
                    current.sigunguName = c.getString(2);
                    current.dongName = c.getString(3);
                    current.dongCode = c.getString(5);
                    current.regionName = c.getString(6);
                    current.sidoShortName = c.getString(7);
                }
                items.add(current);
            }
            c.close();
        }

        // 리스트뷰를 위한 어댑터를 생성합니다
        adapter = new ThemeSearchListAdapter(ThemeSelectActivity.this,
                R.layout.dong_select_list_item, R.id.dong_select_item_tv, items);

        // 리스트뷰 객체 생성하기
        listView = findViewById(R.id.dong_select_listview);
        // 리스트뷰 구분선을 회색으로 설정합니다.
        listView.setDivider(new ColorDrawable(Color.GRAY));
        // 리스트뷰에 어댑터 연결하기
        listView.setAdapter(adapter);
        // 리스트뷰 아이템을 클릭하면 선택한 아이템을 결과로 넘겨주는 로직
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The ListView reports adapter positions, so the item comes from the adapter and
                // matches what is on screen after filtering, not the unfiltered items list.
                data.putExtra("selectedThemeAddress", adapter.getItem(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });


        // 리스트뷰 아이템의 길게 클릭 이벤트는 처리된 것으로만 표시합니다
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so nothing else reacts to it.
                return true;
            }
        });
        // 텍스트 에디트 뷰에 적용될 타이틀 텍스트를 지정 합니다
        TextView dongSelectTv = findViewById(R.id.dong_select_tv);
        dongSelectTv.setText("찾는 곳을 입력하세요 : ");

        // 텍스트 에디트 뷰에 적용될 힌트를 지정합니다
        EditText dongInputBtn = findViewById(R.id.dongInputBtn);
        dongInputBtn.setHint("(도봉산, 123골프 ...)");
        // 텍스트 Changed 이벤트가 발생할때 리스너로 하여금 해당 필터를 실행 시킵니다.
        dongInputBtn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change reruns the adapter's filter with the full current text.
                // Filter.filter works asynchronously, and the list updates when the filter
                // publishes its results.
                adapter.getFilter().filter(s);
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }
}
