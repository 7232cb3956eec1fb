/*
 * Each test clears the hook table and reruns handleLoadPackage, then drives a plain Activity by
 * calling the recorded lifecycle hooks and feeding linear-acceleration readings 5 ms apart. The
 * asserts pin the module's behaviour: it registers a sensor listener on resume only when it is on
 * and this package is listed, and it shifts the decor view against the acceleration. The shift is
 * clamped to 100 px, freezes while a context menu or action mode is open, and stops on pause, when
 * the listener is removed.
 */
package com.ellarex.xscreenstabilizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** The module as the framework drives it: handleLoadPackage, then the hooks it recorded. */
@RunWith(RobolectricTestRunner.class)
public class XposedScreenStabilizerTest {
    private Application app;
    private ShadowSensorManager sensors;
    private Activity activity;
    private View decor;
    /**
     * Sensor timestamp in nanoseconds; shake adds 5 ms per reading, and some tests add 10 s to
     * model a long gap.
     */
    private long time = 1_000_000_000L;

    @Before
    public void setUp() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        // Hooks live in a static map, so without clearing it each test's handleLoadPackage would
        // add to the hooks of earlier tests and every callback would fire more than once.
        XposedBridge.unhookAll();
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.classLoader = app.getClassLoader();
        new XposedScreenStabilizer().handleLoadPackage(lpparam);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        decor = activity.getWindow().getDecorView();
    }

    private void settings(boolean on, String packages) {
        app.getSharedPreferences("ScreenStabilizer", Context.MODE_PRIVATE).edit()
                .putBoolean("moduleStatus", on).putString("Packages", packages).commit();
    }

    private void hook(String method) throws Throwable {
        XposedBridge.callAfterHooks(Activity.class, method, activity);
    }

    private void resume() throws Throwable {
        hook("onResume");
        hook("onPostResume");
    }

    private void shake(float x, float y) {
        time += 5_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION))
                .setTimestamp(time).setValues(new float[] {x, y, 0}).build());
    }

    @Test
    public void listedAppMovesAgainstTheShakeUntilPaused() throws Throwable {
        // The app's package is second in the list, so matching must check each entry, not just the
        // first.
        settings(true, "com.example.maps;" + app.getPackageName());
        // Little pull back and a strong gain: the shift would pass 100 px without the clamp.
        app.getSharedPreferences("ScreenStabilizer", Context.MODE_PRIVATE).edit()
                .putFloat("PositionFriction", 0.01f).putInt("VelocityAmpl", 15000).commit();
        resume();
        assertEquals(1, sensors.getListeners().size());

        shake(0, 0);
        shake(5, 5);
        // Sensor y points up while view y points down, so x going negative and y going positive
        // after a +5, +5 shake are both moves against the shake.
        assertTrue(decor.getX() < 0);
        assertTrue(decor.getY() > 0);
        for (int i = 0; i < 50; i++) {
            shake(1000, -1000);
        }
        // Fifty strong readings with little pull back and a gain of 15000 push the shift past 100
        // px on both axes, and both stop at exactly -100: x against +1000, y against -1000 in
        // sensor terms.
        assertEquals(-100, decor.getX(), 0);
        assertEquals(-100, decor.getY(), 0);

        hook("onPause");
        // With no listener left after onPause, a later reading cannot move the view.
        assertTrue(sensors.getListeners().isEmpty());
        float x = decor.getX();
        shake(-5, -5);
        assertEquals(x, decor.getX(), 0);
    }

    @Test
    public void moduleOffOrAppNotListedLeavesTheViewAlone() throws Throwable {
        settings(false, app.getPackageName());
        resume();
        assertTrue(sensors.getListeners().isEmpty());

        // On, but only another package is listed: no listener is registered, and shakes leave x at
        // 0.
        settings(true, "com.example.maps");
        resume();
        assertTrue(sensors.getListeners().isEmpty());
        shake(0, 0);
        shake(5, 5);
        assertEquals(0, decor.getX(), 0);
    }

    @Test
    public void openMenuOrActionModeFreezesTheView() throws Throwable {
        settings(true, app.getPackageName());
        resume();
        shake(0, 0);
        shake(5, 5);
        // Android calls onContextMenuClosed when the menu goes, by closeContextMenu or by the user.
        String[][] freezes = {{"openContextMenu", "onContextMenuClosed"},
                {"onActionModeStarted", "onActionModeFinished"}};
        for (String[] freeze : freezes) {
            // While frozen, a reading leaves x where it was; after the closing hook the next
            // reading moves it again.
            hook(freeze[0]);
            float x = decor.getX();
            shake(5, 5);
            assertEquals(x, decor.getX(), 0);
            hook(freeze[1]);
            shake(5, 5);
            assertNotEquals(x, decor.getX(), 0);
        }
    }

    @Test
    public void firstReadingAfterPauseOrSwitchOffDoesNotJump() throws Throwable {
        settings(true, app.getPackageName());
        resume();
        shake(0, 0);
        shake(5, 5);
        hook("onPause");
        time += 10_000_000_000L;
        resume();
        shake(5, 5);
        // x back at 0 shows that resume resets the shift, and that the first reading after the 10
        // s gap does not turn that gap into a jump.
        assertEquals(0, decor.getX(), 0);

        // The listener stays registered here, so the flag is read while readings arrive. The first
        // reading after it is turned back on, 10 s later, still leaves x at 0.
        settings(false, app.getPackageName());
        shake(5, 5);
        time += 10_000_000_000L;
        settings(true, app.getPackageName());
        shake(5, 5);
        assertEquals(0, decor.getX(), 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void wideViewSwapsTheAxes() throws Throwable {
        settings(true, app.getPackageName());
        resume();
        // In landscape the decor view is wider than tall, and a shake along sensor x then moves
        // the view along y while x stays 0.
        assertTrue(decor.getWidth() > decor.getHeight());
        shake(0, 0);
        shake(5, 0);
        assertEquals(0, decor.getX(), 0);
        assertTrue(decor.getY() > 0);
    }

    @Test
    public void brokenReadingLeavesTheViewOnScreen() throws Throwable {
        settings(true, app.getPackageName());
        resume();
        shake(0, 0);
        shake(5, 5);
        // NaN and infinite values must not reach the view's position, and the normal reading after
        // them must not produce NaN either.
        shake(Float.NaN, Float.POSITIVE_INFINITY);
        shake(5, 5);
        assertFalse(Float.isNaN(decor.getX()));
        assertFalse(Float.isNaN(decor.getY()));
    }
}
