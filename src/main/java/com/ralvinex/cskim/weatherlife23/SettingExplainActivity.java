/*
 * Shows the settings explanation screen and sizes a spacer to the status bar height. The close
 * button finishes the screen, and tapping the replaceSetting label flips that flag. The flag is
 * kept in the prefFileName preferences and defaults to true when it was never written.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;


public class SettingExplainActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_explain);

        // getIdentifier returns 0 when the system dimension is missing, and then the spacer keeps
        // its layout height.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // 이곳에서 상태바의 높이를 찾습니다
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);

            TextView tvStatus = findViewById(R.id.status_bar_margin_explain);
            // The cast requires the spacer's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvStatus.getLayoutParams();
            params.height = statusBarHeight;
            tvStatus.setLayoutParams(params);
        }

        TextView closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingExplainActivity.this.finish();
            }
        });
        final SharedPreferences sp = getSharedPreferences("prefFileName", MODE_PRIVATE);
        // 오류시 대체 설정값을 불러오고, 글씨를 클릭하면 설정값을 토글 한다
        final boolean replaceSetting = sp.getBoolean("replaceSetting", true);

        final TextView replace_setting = findViewById(R.id.replace_setting);
        if(replaceSetting == true){
            replace_setting.setText(" 오류시 대체 ");
        }
        else {
            replace_setting.setText(" 대체 안함 ");
        }
        replace_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap reads the stored value, not the replaceSetting captured at creation, so
                // repeated taps keep alternating. apply writes in the background while the label
                // changes at once.
                if(sp.getBoolean("replaceSetting", true)){
                    sp.edit().putBoolean("replaceSetting", false).apply();
                    replace_setting.setText(" 대체 안함 ");
                }
                else {
                    sp.edit().putBoolean("replaceSetting", true).apply();
                    replace_setting.setText(" 오류시 대체 ");
                }

            }
        });
    }
}
