/*
 * Drives AlarmSettingActivity under Robolectric with a WorkManager that runs synchronously, so
 * saving a time and scheduling its work can be checked right after the clicks. The test seeds
 * MainActivity's static prefs and dong list as the app would, then adds a time through the picker
 * dialog. It checks the saved list file and the tagged work, and picks a dust kind. Finally it
 * removes the time with a long press and checks that the file and work reflect the removal.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.weather.LocationInfo;
import app.weather.ObjectFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingActivityTest {

    /** Adds 7:05 to the dust list with the time picker, picks a dust kind, then long-presses the time away. */
    @Test
    public void addedTimeIsSavedAndScheduledAndLongPressCancelsIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Set up before the activity is built, so the screen's scheduling goes into this in-memory
        // instance.
        WorkManager wm = AlarmWorkersTest.syncWorkManager(ctx);
        // What MainActivity holds when its drawer opens this screen.
        MainActivity.prefs = ctx.getSharedPreferences("prefFileName", Context.MODE_PRIVATE);
        LocationInfo dong = new LocationInfo();
        dong.dongName = "반포1동";
        MainActivity.dongList = new ArrayList<>(Collections.singletonList(dong));
        // Position 0 selects the only dong, whose name the screen shows.
        MainActivity.dongPosition = 0;

        AlarmSettingActivity activity = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        assertEquals("반포1동", ((TextView) activity.findViewById(R.id.alarm_dong_name)).getText().toString());

        activity.findViewById(R.id.plus_dust_alarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the file and work are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The saved entries are GridPoint values whose gridX and gridY hold the hour and minute, 7
        // and 5 here.
        ArrayList<GridPoint> saved = (ArrayList<GridPoint>) ObjectFileStore.getInstance().loadObject(ctx, "foregroundDust.obj");
        assertEquals(1, saved.size());
        assertEquals(7, saved.get(0).gridX);
        assertEquals(5, saved.get(0).gridY);
        // The tag is rebuilt from the dust key, alarm number 1 and the time, so it must match how
        // the screen builds its tag.
        String tag = AlarmSettingActivity.buildAlarmTag(WidgetHelper.dustKey, 1, 7, 5);
        List<WorkInfo> works = wm.getWorkInfosByTag(tag).get();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());

        activity.findViewById(R.id.dust_select3).performClick();
        // Dust button 3 stores index 3 in the shared preferences.
        assertEquals(3, MainActivity.prefs.getInt("dustIndex", -1));

        ListView list = activity.findViewById(R.id.list_view_dust_foreground);
        assertEquals(1, list.getCount());
        // Reopened with no dong list (the app's process restarted on this screen), it still shows the saved time.
        MainActivity.dongList = null;
        AlarmSettingActivity reopened = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        assertEquals(1, ((ListView) reopened.findViewById(R.id.list_view_dust_foreground)).getCount());
        // Called directly with no view, so the listener must act on the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The list, the saved file and the tagged work must all reflect the removal.
        assertEquals(0, list.getCount());
        assertTrue(((ArrayList<?>) ObjectFileStore.getInstance().loadObject(ctx, "foregroundDust.obj")).isEmpty());
        // Cancelled work can still be queried by its tag, so its state can be checked.
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosByTag(tag).get().get(0).getState());
    }
}
