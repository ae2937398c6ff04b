/*
 * Checks under Robolectric that the application object is App and that startup leaves a static
 * appOpenManager. It then checks that moving the process to the foreground makes that manager
 * start an ad load and still hold no ad. The read helper reaches private fields by reflection, so
 * renaming appOpenManager, loadCallback or appOpenAd breaks this only at run time, not at compile
 * time.
 */
package com.ralvinex.cskim.weatherlife23;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Reads a field declared on c itself, not an inherited one, from target; pass null as target
     * for a static field.
     */
    private static Object read(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** App.onCreate ran through the ad stand-in; when the process comes to the foreground, the
     *  AppOpenManager it registered asks for an ad and is left without one after the no-fill. */
    @Test
    public void appStartsAndAppOpenManagerHandlesNoFill() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Object manager = read(App.class, null, "appOpenManager");
        assertNotNull(manager);

        // The process comes to the foreground. ProcessLifecycleOwner is one object for the whole test
        // JVM, and its activity counts are left over from earlier tests, so the test reports the
        // move itself, as ProcessLifecycleOwner does on a phone when the first activity starts.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_STOP first brings the registry down to CREATED from whatever state earlier tests
        // left, so the ON_START that follows is a real move up and its observers run.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Runs the main-looper work posted by those observers, so the load has begun before the
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("process start reached AppOpenManager.loadAd", read(AppOpenManager.class, manager, "loadCallback"));
        assertNull(read(AppOpenManager.class, manager, "appOpenAd"));
    }
}
