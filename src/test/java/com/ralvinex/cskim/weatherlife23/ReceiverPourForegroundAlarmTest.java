/*
 * Checks that a boot broadcast puts the saved special-report times back on WorkManager. The test
 * saves two times to a file, queues one run left over from before the reboot and sends
 * BOOT_COMPLETED. For each time's tag it then counts the enqueued work and checks that work's
 * input data.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.weather.ObjectFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverPourForegroundAlarmTest {

    /** After a reboot each saved special-report time (21:30, 7:05) has one pending run again, under the
     *  tag the alarm list cancels by and with the time its worker re-queues itself from. */
    @Test
    public void bootPutsSavedTimesBackOnTheSchedule() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WorkManager wm = AlarmWorkersTest.syncWorkManager(ctx);
        ArrayList<GridPoint> list = new ArrayList<>();
        for (int[] hm : new int[][]{{21, 30}, {7, 5}}) {
            // GridPoint carries an hour in gridX and a minute in gridY here.
            GridPoint time = new GridPoint();
            time.gridX = hm[0];
            time.gridY = hm[1];
            list.add(time);
        }
        ObjectFileStore.getInstance().saveObject(ctx, list, "foregroundSpecialReport.obj");
        // The run WorkManager kept from before the reboot.
        wm.enqueue(new OneTimeWorkRequest.Builder(WorkerSpecialReport.class).setInitialDelay(1, TimeUnit.DAYS)
                .addTag(AlarmSettingActivity.buildAlarmTag(WidgetHelper.reportKey, 3, 21, 30)).build());

        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        for (GridPoint time : list) {
            List<WorkInfo> works = wm.getWorkInfosByTag(AlarmSettingActivity.buildAlarmTag(WidgetHelper.reportKey, 3, time.gridX, time.gridY)).get();
            int enqueued = 0;
            for (WorkInfo w : works) {
                // The leftover 21:30 run shares its tag with the new one and is itself enqueued,
                // so the count of one below holds only if it was replaced or removed.
                if (w.getState() == WorkInfo.State.ENQUEUED) {
                    enqueued++;
                    // WorkInfo carries no input data, so the input is read by id from
                    // WorkManager's own work-spec table.
                    Data input = WorkManagerImpl.getInstance(ctx).getWorkDatabase().workSpecDao()
                            .getWorkSpec(w.getId().toString()).input;
                    // The -1 defaults make a missing key fail rather than read as zero.
                    assertEquals(time.gridX, input.getInt("hourS", -1));
                    assertEquals(time.gridY, input.getInt("minuteS", -1));
                    assertEquals(3, input.getInt("alarmNoS", -1));
                }
            }
            assertEquals(1, enqueued);
        }
    }
}
