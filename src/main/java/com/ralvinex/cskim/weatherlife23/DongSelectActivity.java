/*
 * Lets the user pick a dong from the "address" table and returns it to the caller. onCreate sizes
 * a status-bar spacer, loads every row of the table into addressList as AddressItem objects, and
 * hands that list to a SearchListAdapter shown in the list view. Typing in the input field filters
 * the adapter on each change. A tap sends the tapped item back as the "selectedAddress" extra with
 * RESULT_OK and closes the activity.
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
import android.widget.Toast;

import java.util.ArrayList;

import app.weather.CodeDatabaseHelper;

public class DongSelectActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Filled once in onCreate and shared with the adapter; it stays empty when the query fails.
     */
    ArrayList<AddressItem> addressList = new ArrayList<>();
    SearchListAdapter adapter = null;
    ListView listView = null;
    /**
     * Holds the current row's object while the cursor is read; each row gets a fresh instance, so
     * list entries are distinct objects.
     */
    AddressItem item = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dong_select);

        // Looks up the platform's status bar height dimension by name; an id of 0 means it was not
        // found, and the spacer keeps its layout height.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // 스테이터스바 높이만큼 반환
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            TextView statusBar = findViewById(R.id.status_bar_margin_dong);
            // The cast assumes the spacer sits inside a LinearLayout.
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) statusBar.getLayoutParams();
            params.height = statusBarHeight;
            statusBar.setLayoutParams(params);
        }
        // (1) 읍면동 DB의 내용을 불러온다.
        CodeDatabaseHelper db = CodeDatabaseHelper.getInstance(this);
        Cursor cursor = null;
        // A failed query is swallowed and leaves cursor null, so the screen shows an empty list
        // instead of closing.
        try{
            cursor = db.queryTable("address");
        }catch(Exception e){
        }

        if(cursor != null){
            while(cursor.moveToNext()){
                item = new AddressItem();
                // Column positions are fixed: columns 0 to 7 map in order, columns 8 and 9 are
                // skipped, and 10 and 11 hold the latitude and longitude. A change to the table layout
                // means changing these indexes.
                item.id = cursor.getInt(0);
                item.sidoName = cursor.getString(1);
                item.sigunguName = cursor.getString(2);
                item.dongName = cursor.getString(3);
                item.dongCode = cursor.getString(4);

                item.regionName = cursor.getString(5);
                item.sidoShortName = cursor.getString(6);
                item.column7 = cursor.getString(7);
                item.latitude = cursor.getString(10);
                item.longitude = cursor.getString(11);

                addressList.add(item);
            }
            cursor.close();
        }

        // Each row is a dong_select_list_item layout, with the text shown in its
        // dong_select_item_tv view.
        adapter = new SearchListAdapter(DongSelectActivity.this,
                R.layout.dong_select_list_item,R.id.dong_select_item_tv,addressList);

        listView = findViewById(R.id.dong_select_listview);
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is looked up through the adapter because the list view's positions are
                // the adapter's positions, and filtering can change them.
                AddressItem selectedItem = adapter.getItem(i);
                if(selectedItem != null){
                    try{
                        String dongName = selectedItem.dongName;
                        // No toast is shown once the activity is already finishing.
                        if(!isFinishing()){
                            Toast.makeText(DongSelectActivity.this,
                                    "'"+dongName+"'"+"이 선택되었습니다",
                                    Toast.LENGTH_LONG).show();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent();
                // Passing the item itself as an extra needs AddressItem to be Serializable or
                // Parcelable, since those are the object overloads of putExtra.
                intent.putExtra("selectedAddress",selectedItem);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so a long press neither selects an item
                // nor reaches the click handler.
                return true;
            };
        });

        EditText inputBtn = findViewById(R.id.dongInputBtn);
        inputBtn.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change filters again with the whole current text, not just the part that
                // changed.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

}
