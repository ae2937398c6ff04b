/*
 * Prepares the Robolectric app for a test and plays the system's part in activity hand-offs. boot
 * starts the stub server, installs three content providers, optionally grants location and
 * simulates a GPS fix; it must run before any activity is built. open starts the activity a caller
 * launched for a result, and back returns that activity's result, so firstRun and choose are each
 * an open followed by a back. idleUntil is the polling loop all of them wait with, running the
 * shared main looper between checks; settle uses it to drain AsyncTask work.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.time.LocalTime;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * What the phone's system does around the app, for the start and the tests: the server stand-in,
 * the manifest's providers, a granted location permission and a device fix, and carrying an intent
 * to another activity and its result back.
 */
final class Phone {
    /**
     * Prefix of the provider authorities below, and the package the tests resolve resource ids in
     * by name.
     */
    static final String PKG = "com.ralvinex.cskim.weatherlife23";

    static void boot(boolean locationGranted, double lat, double lon) {
        // The stand-in's answers change on the hour: no test starts in an hour's last minute.
        LocalTime now = LocalTime.now();
        // For example, at 13:59:20 this parks for 61 - 20 = 41 seconds and resumes at 14:00:01.
        if (now.getMinute() == 59) LockSupport.parkNanos((61L - now.getSecond()) * 1_000_000_000L);
        stubserver.StubServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        // The providers are set up before any activity exists, so their startup, lifecycle and
        // Picasso initialisation has run by the time MainActivity starts.
        Robolectric.setupContentProvider(InitializationProvider.class, PKG + ".androidx-startup");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, PKG + ".lifecycle-process");
        Robolectric.setupContentProvider(PicassoProvider.class, PKG + ".com.squareup.picasso");
        // Without this grant the app sees location as refused; TodayWeatherTest takes that path to
        // search for a dong instead.
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The fix is simulated either way, so only the grant decides whether the app may read it.
        moveTo(lat, lon);
    }

    /** The first run, located at lat/lon: MainActivity opens NaverMapActivity, which returns the dong. */
    static MainActivity firstRun(double lat, double lon) throws ClassNotFoundException {
        boot(true, lat, lon);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's first launch for a result is started, and its result delivered, before
        // firstRun returns.
        back(main, open(main));
        return main;
    }

    static void moveTo(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Stamped with the current time, since a new Location's time is otherwise zero.
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Runs the main looper (and lets background tasks run) until done, for at most the seconds given. */
    static boolean idleUntil(BooleanSupplier done, int seconds) {
        // The long multiply keeps a large seconds value from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so a condition that main-looper work makes true is seen in the
            // same pass.
            if (done.getAsBoolean()) return true;
            // The deadline is tested after the condition, so the looper is idled at least once
            // even with zero seconds.
            if (System.currentTimeMillis() > end) return false;
            try {
                // The pause lets background threads, such as AsyncTask workers, make progress
                // between passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper until every AsyncTask that the test started (the app's tasks run one at a
     *  time, on AsyncTask's serial executor) has ended and handed its results over, so that no load of
     *  one test reaches the next. */
    static void settle() throws ReflectiveOperationException {
        Class<?> serial = AsyncTask.SERIAL_EXECUTOR.getClass();
        // Reads the serial executor's private mActive field, which is non-null while a task runs
        // on it.
        VarHandle active = MethodHandles.privateLookupIn(serial, MethodHandles.lookup()).findVarHandle(serial, "mActive", Runnable.class);
        // Both must hold: no task running, and nothing left posted on the main looper, so
        // onPostExecute work has run too; otherwise the assertion fails after 120 seconds.
        assertTrue("loads still running", idleUntil(() -> active.getVolatile(AsyncTask.SERIAL_EXECUTOR) == null
                && shadowOf(Looper.getMainLooper()).isIdle(), 120));
    }

    /** Starts the activity the caller launched for a result, as the system would. */
    static Activity open(Activity caller) throws ClassNotFoundException {
        // The intent is peeked, not taken, so it stays queued; StartApp takes it afterwards with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
        Class<? extends Activity> c = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the launch intent so its extras reach the new activity, then set up through
        // create, start and resume.
        return Robolectric.buildActivity(c, next.intent).setup().get();
    }

    /** The user's search in the DongSelectActivity that the caller opened: its one result is picked
     *  and handed back to the caller. */
    static AddressItem choose(Activity caller, String search) throws ClassNotFoundException {
        // The caller's latest launch for a result must be a DongSelectActivity, or this cast
        // throws.
        DongSelectActivity select = (DongSelectActivity) open(caller);
        ((EditText) select.findViewById(R.id.dongInputBtn)).setText(search);
        // The search must match exactly one entry within 10 seconds; two matches fail here as
        // well.
        assertTrue(idleUntil(() -> select.adapter.getCount() == 1, 10));
        AddressItem picked = select.adapter.getItem(0);
        ((ListView) select.findViewById(R.id.dong_select_listview)).performItemClick(null, 0, 0);
        back(caller, select);
        return picked;
    }

    /** Waits until the opened activity finishes and hands its result back to the caller. */
    static void back(Activity caller, Activity opened) {
        idleUntil(opened::isFinishing, 30);
        // The opened activity's own intent stands as the request, along with the result code and
        // data it set.
        shadowOf(caller).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
