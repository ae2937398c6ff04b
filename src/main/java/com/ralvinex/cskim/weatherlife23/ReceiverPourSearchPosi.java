/*
 * Listens for the app's own search position action and hands the work to ServicePourSearchPosi
 * through JobIntentService, so the lookup runs outside the broadcast's short onReceive.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;


public class ReceiverPourSearchPosi extends BroadcastReceiver {

    // 백그라운드에서 동작할 서비스를 불러옵니다
    void startSearchService (Context context) {
        Log.d("kimi", "ReceiverPourSearchPosi" + " 의 startSearchService 실행됨");

        Intent positionService = new Intent(context, ServicePourSearchPosi.class);
        // JobIntentService expects one fixed job ID per service class, so every enqueue for this
        // service reuses 2030.
        JobIntentService.enqueueWork(context, ServicePourSearchPosi.class, 2030, positionService);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("kimi", "써치 포지션 리시버의 액션입니다 >> " + intent.getAction());

        // Other actions are logged and ignored.
        if ("com.ralvinex.cskim.weatherlife23.SEARCH_POSITION".equals(intent.getAction())) {

            startSearchService(context);
        }
    }
}
