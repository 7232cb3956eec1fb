/*
 * Plays the framework's part step by step. It seeds the preference file with the module on and
 * this app listed, adds a linear-acceleration sensor, instantiates the class named on the first
 * line of assets/xposed_init and calls handleLoadPackage. It then runs the recorded onResume and
 * onPostResume hooks by hand and feeds six readings 5 ms apart, printing the decor view's position
 * after each. The last reading arrives after the onPause hook, so its line shows what a paused app
 * does with a shake.
 */
package com.ellarex.xscreenstabilizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's start: does the Xposed framework's part under Robolectric. It loads the module named
 * in assets/xposed_init into a listed app, shakes the phone and prints where the window went.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

    @Test
    public void run() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // What the settings screen saves when the module is on and this app is chosen.
        app.getSharedPreferences("ScreenStabilizer", Context.MODE_PRIVATE).edit()
                .putBoolean("moduleStatus", true).putString("Packages", app.getPackageName())
                .commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager starts with no sensors, so one must be added before
        // getDefaultSensor, or a listener registration, can find it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));

        // readLine takes only the first line, and trim drops surrounding spaces or a trailing
        // carriage return.
        String module = new BufferedReader(new InputStreamReader(
                app.getAssets().open("xposed_init"))).readLine().trim();
        System.out.println("Loading module " + module);
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        // The test app's class loader serves as the hooked app's, so the module resolves Activity
        // and its own classes through it.
        lpparam.classLoader = app.getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(module).getDeclaredConstructor().newInstance())
                .handleLoadPackage(lpparam);

        // A plain Activity suffices because the hooks are keyed on android.app.Activity itself.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // XposedBridge here only records hooks, so each one is run by hand right after the
        // lifecycle step it follows.
        XposedBridge.callAfterHooks(Activity.class, "onResume", activity);
        XposedBridge.callAfterHooks(Activity.class, "onPostResume", activity);

        View decor = activity.getWindow().getDecorView();
        float[][] shakes = {{0, 0, 0}, {2, -1, 0}, {3, -2, 0}, {1, 1, 0}, {-2, 2, 0}, {4, 4, 0}};
        for (int i = 0; i < shakes.length; i++) {
            // Pausing before the last reading shows how a reading after onPause affects the view.
            if (i == shakes.length - 1) {
                controller.pause();
                XposedBridge.callAfterHooks(Activity.class, "onPause", activity);
                System.out.println("paused");
            }
            // Timestamps are in nanoseconds: 1 s for the first reading, then 5 ms more for each.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION))
                    .setTimestamp(1_000_000_000L + i * 5_000_000L).setValues(shakes[i]).build());
            System.out.printf("shake %4.1f %4.1f -> decor view x %6.3f y %6.3f%n",
                    shakes[i][0], shakes[i][1], decor.getX(), decor.getY());
        }
    }
}
