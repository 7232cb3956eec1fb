/*
 * Moves the window decor view of chosen apps' activities by an offset built from the device's
 * linear acceleration. Hooks on Activity lifecycle methods register the sensor listener on resume,
 * capture the decor view after post-resume, and unregister the listener and drop the view on
 * pause. Context menu and action mode hooks set a flag that stops the view from being moved. Each
 * sensor event clamps the reading, low-pass filters it, integrates it into velocity and position
 * with friction, and applies the clamped position to the view. The view and the flag are guarded
 * by mLock; the motion arrays and timestamp are not.
 */
package com.ellarex.xscreenstabilizer;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * One instance holds a single set of motion state and a single current view, so every hooked
 * activity it serves shares them.
 */
public class XposedScreenStabilizer implements IXposedHookLoadPackage {

    private static String TAG = "screenstabilizer";
    private static String SHARED_PREF_TAG = "ScreenStabilizer";
    /**
     * Default scale from velocity to view offset in pixels; for example, velocity 0.01 times 10000
     * times dt 0.005 s adds 0.5 px.
     */
    private static final int VELOCITY_AMPL_DEFAULT = 10000;
    private static final float POSITION_FRICTION_DEFAULT = 0.1f;
    private static final float VELOCITY_FRICTION_DEFAULT = 0.2f;
    private static final float LOW_PASS_ALPHA_DEFAULT = 0.85f;
    private static final boolean SVC_ENABLED_DEFAULT = false;
    String appId = "";
    XSharedPreferences pref = null;

    /**
     * Converts nanosecond sensor timestamps to seconds; a gap of 5,000,000 ns gives dt = 0.005 s.
     */
    public static final float NS2S = 1.0f / 1000000000.0f;

    public static final float MAX_ZOOM_FACTOR = 0.2f;

    /**
     * Each acceleration axis is clamped to plus or minus this value before filtering, so a spike
     * of 20 counts as 5.
     */
    public static final float MAX_ACC = 5.0f;

    /**
     * Caps the view offset on each axis at plus or minus 100 px.
     */
    public static final float MAX_POS_SHIFT = 100f;

    /**
     * Scratch buffer for the clamped reading before it is merged into acc.
     */
    private final float[] tempAcc = new float[3];
    /**
     * Filtered acceleration, which carries over between events as the low-pass state.
     */
    private final float[] acc = new float[3];
    private final float[] velocity = new float[3];
    private final float[] position = new float[3];
    /**
     * Zero means there is no previous event; the next event seeds the state instead of
     * integrating.
     */
    private long timestamp = 0;
    private Sensor accelerometer;
    private SensorManager sensorManager;
    /**
     * Decor view being shifted, or null when there is none; read and written under mLock.
     */
    View mCurrentView;
    Object mLock = new Object();
    /**
     * While true, events still integrate, but the view stays at its last offset.
     */
    boolean isContextMenuOpen = false;

    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            appId = BuildConfig.APPLICATION_ID;
            // A new preferences object is built on every event; the getters below reuse it because
            // pref is no longer null.
            pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
            boolean enabled = pref.getBoolean("moduleStatus", false);
            // When disabled, the timestamp is cleared, so the first event after re-enabling
            // seeds the filter instead of integrating over the disabled gap.
            if (!enabled) {
                timestamp = 0;
                return;
            }

            if (timestamp != 0) {
                // Clamping happens before filtering, so an out-of-range reading pulls the filter
                // by at most MAX_ACC.
                tempAcc[0] = rangeValue(event.values[0], -MAX_ACC, MAX_ACC);
                tempAcc[1] = rangeValue(event.values[1], -MAX_ACC, MAX_ACC);
                tempAcc[2] = rangeValue(event.values[2], -MAX_ACC, MAX_ACC);

                // With alpha 0.85, acc moves 85% of the way to the new reading: from 0 toward 4 it
                // becomes 3.4.
                lowPassFilter(tempAcc, acc, getLowPassAlpha());

                // dt is measured from the previous event, so uneven event spacing scales each
                // step.
                final float dt = (event.timestamp - timestamp) * NS2S;
                // update velocity
                final float velfric = getVelocityFriction();
                final float posfric = getPositionFriction();
                final float velampl = getVelocityAmpl();
                for (int index = 0; index < 3; ++index) {
                    // Velocity gains acc times dt and loses a fixed fraction per event, not per
                    // second; for example, 0.1 + 2 × 0.01 − 0.1 × 0.2 = 0.1.
                    velocity[index] += acc[index] * dt - velocity[index] * velfric;
                    // A NaN or infinite velocity is reset to 0, because otherwise it would carry
                    // into every later sum and into the position.
                    velocity[index] = fixNanOrInfinite(velocity[index]);
                    // Position gains the scaled velocity and decays toward 0 by posfric per event;
                    // for example, 20 + 0.1 × 10000 × 0.01 − 20 × 0.1 = 28.
                    position[index] += velocity[index] * velampl * dt - position[index] * posfric;
                    position[index] = rangeValue(position[index], -MAX_POS_SHIFT,MAX_POS_SHIFT);
                }
            } else {
                // Seeding branch: with no previous timestamp there is no dt, so motion is zeroed
                // and the clamped reading becomes the filter state directly.
                velocity[0] = velocity[1] = velocity[2] = 0;
                position[0] = position[1] = position[2] = 0;
                acc[0] = rangeValue(event.values[0], -MAX_ACC, MAX_ACC);
                acc[1] = rangeValue(event.values[1], -MAX_ACC, MAX_ACC);
                acc[2] = rangeValue(event.values[2], -MAX_ACC, MAX_ACC);
            }

            // Recorded in both branches, so the next event has a dt.
            timestamp = event.timestamp;
            // Holding the lock keeps the pause hook from nulling the view between the null check
            // and setX/setY.
            synchronized (mLock) {
                if (mCurrentView != null && !isContextMenuOpen) {
                    // A view wider than tall is treated as landscape, and the sensor axes are
                    // swapped so that device y drives screen x.
                    if(mCurrentView.getWidth() > mCurrentView.getHeight()) {
                        mCurrentView.setX(-position[1]);
                        mCurrentView.setY(position[0]);
                    } else {
                        mCurrentView.setX(-position[0]);
                        mCurrentView.setY(position[1]);
                    }
                }
            }
        }
    };


    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        try {
        Class<?> activityClass = XposedHelpers.findClass("android.app.Activity", lpparam.classLoader);
        XposedBridge.hookAllMethods(activityClass, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                appId = BuildConfig.APPLICATION_ID;
                pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
                boolean enabled = pref.getBoolean("moduleStatus", false);

                if (!enabled) return;
                Log.d(TAG, "Inside onResume of activity updated");
                Activity activity = (Activity) param.thisObject;
                Log.d(TAG, "activity package: " + activity.getPackageName());
                String packages = pref.getString("Packages", "");

                // The stored string lists whole package names joined by ";".
                if (Arrays.asList(packages.split(";")).contains(activity.getPackageName())) {
                    sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                    // Linear acceleration leaves out gravity, so a device at rest reads near zero
                    // on every axis.
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                    // Fastest delay gives the shortest dt and the most friction steps per second.
                    boolean registered = sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                    if (!registered) {
                        // Failure is only logged, so onPostResume may still capture a view that
                        // then never moves.
                        Log.wtf(TAG, "Sensor listener registration failed");
                    }
                }
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }
        try {
        Class<?> activityClass = XposedHelpers.findClass("android.app.Activity", lpparam.classLoader);
        XposedBridge.hookAllMethods(activityClass, "onPostResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                appId = BuildConfig.APPLICATION_ID;
                pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
                boolean enabled = pref.getBoolean("moduleStatus", false);

                if (!enabled) return;
                Activity activity = (Activity) param.thisObject;
                String packages = pref.getString("Packages", "");

                // Matching is on whole names: "a.b;c.d" matches c.d but not c.
                if (Arrays.asList(packages.split(";")).contains(activity.getPackageName())) {
                    Log.d(TAG, "Inside Post Resume of activity updated");
                    synchronized (mLock) {
                        // The view is taken only when none is held, so an earlier activity's view
                        // stays until its onPause clears it.
                        if (mCurrentView == null) {
                            // The decor view is the top view of the window, so the whole activity
                            // content is shifted.
                            mCurrentView = activity.getWindow().getDecorView();
                            Log.d(TAG, "View is " + ((mCurrentView == null) ? "null" : "Not null"));
                        } else {
                            Log.d(TAG, "mCurrentView is not null");
                        }
                    }
                }
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }

        try {
        Class<?> activityClass = XposedHelpers.findClass("android.app.Activity", lpparam.classLoader);
        XposedBridge.hookAllMethods(activityClass, "onPause", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                appId = BuildConfig.APPLICATION_ID;
                // Only the package list is read here; the enable flag is ignored in this hook.
                pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
                // No moduleStatus check here: a listener registered before the module was
                // switched off is still let go.
                Activity activity = (Activity) param.thisObject;
                String packages = pref.getString("Packages", "");

                if (Arrays.asList(packages.split(";")).contains(activity.getPackageName())) {
                    Log.d(TAG, "Inside onPause of activity updated");
                    // sensorManager stays null until some listed activity has resumed.
                    if (sensorManager != null) {
                        // Unregisters the listener from every sensor it was registered for.
                        sensorManager.unregisterListener(sensorEventListener);
                    }
                    // The next event after resuming seeds the filter instead of spanning the pause.
                    timestamp = 0;
                    synchronized (mLock) {
                        // With the view gone, later events change no view until the next
                        // post-resume.
                        mCurrentView = null;
                    }
                }
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }
        try {
        Class<?> activityClass = XposedHelpers.findClass("android.app.Activity", lpparam.classLoader);
        XposedBridge.hookAllMethods(activityClass, "openContextMenu", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                appId = BuildConfig.APPLICATION_ID;
                pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
                boolean enabled = pref.getBoolean("moduleStatus", false);

                if (!enabled) return;
                Activity activity = (Activity) param.thisObject;
                String packages = pref.getString("Packages", "");

                if (Arrays.asList(packages.split(";")).contains(activity.getPackageName())) {
                    Log.d(TAG, "Inside openContextMenu");
                    synchronized (mLock) {
                        // The view is left at its current offset, not reset, while the menu is
                        // open.
                        isContextMenuOpen = true;
                    }
                }
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }

        try {
        Class<?> activityClass = XposedHelpers.findClass("android.app.Activity", lpparam.classLoader);
        XposedBridge.hookAllMethods(activityClass, "onContextMenuClosed", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                appId = BuildConfig.APPLICATION_ID;
                pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
                boolean enabled = pref.getBoolean("moduleStatus", false);

                if (!enabled) return;
                Activity activity = (Activity) param.thisObject;
                String packages = pref.getString("Packages", "");

                if (Arrays.asList(packages.split(";")).contains(activity.getPackageName())) {
                    Log.d(TAG, "Inside onContextMenuClosed");
                    synchronized (mLock) {
                        isContextMenuOpen = false;
                    }

                }
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }

        try {
        Class<?> activityClass = XposedHelpers.findClass("android.app.Activity", lpparam.classLoader);
        XposedBridge.hookAllMethods(activityClass, "onActionModeStarted", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                appId = BuildConfig.APPLICATION_ID;
                pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
                boolean enabled = pref.getBoolean("moduleStatus", false);

                if (!enabled) return;
                Activity activity = (Activity) param.thisObject;
                String packages = pref.getString("Packages", "");

                if (Arrays.asList(packages.split(";")).contains(activity.getPackageName())) {
                    Log.d(TAG, "Inside onActionModeStarted");
                    synchronized (mLock) {
                        // Action mode shares the context menu flag, so finishing either one clears
                        // it for both.
                        isContextMenuOpen = true;
                    }
                }
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }

        try {
        Class<?> activityClass = XposedHelpers.findClass("android.app.Activity", lpparam.classLoader);
        XposedBridge.hookAllMethods(activityClass, "onActionModeFinished", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                super.afterHookedMethod(param);
                appId = BuildConfig.APPLICATION_ID;
                pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
                boolean enabled = pref.getBoolean("moduleStatus", false);

                if (!enabled) return;
                Activity activity = (Activity) param.thisObject;
                String packages = pref.getString("Packages", "");

                if (Arrays.asList(packages.split(";")).contains(activity.getPackageName())) {
                    Log.d(TAG, "Inside onActionModeFinished");
                    synchronized (mLock) {
                        isContextMenuOpen = false;
                    }
                }
            }
        });
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    }

    /**
     * Basic low-pass filter.
     *
     * @param input  new data point
     * @param output cumulative low-pass data point
     */
    public static void lowPassFilter(float[] input, float[] output, float alpha) {
        // Walks input's length, so output must be at least as long; alpha 1 copies input, and
        // alpha 0 leaves output unchanged.
        for (int i = 0; i < input.length; i++) {
            output[i] += (input[i] - output[i]) * alpha;
        }
    }

    /**
     * Limits value to the range from min to max.
     */
    public static float rangeValue(float value, float min, float max) {
        // NaN fails both comparisons and is returned unchanged.
        if(value > max) {
            value = max;
        } else if(value < min) {
            value = min;
        }
        return value;
    }

    /**
     * Maps NaN and both infinities to 0 and returns every other value as is.
     */
    public static float fixNanOrInfinite(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0;
        }
        return value;
    }

    public float getLowPassAlpha() {
        if (pref == null) {
            // Builds the preferences object only if no hook or event has set pref yet.
            pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
        }
        // Falls back to 0.85 when the key is absent.
        return pref.getFloat("LowPassAlpha", LOW_PASS_ALPHA_DEFAULT);
    }

    public float getVelocityFriction() {
        if (pref == null) {
            pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
        }
        // Fraction of velocity removed per event, 0.2 by default.
        return pref.getFloat("VelocityFriction", VELOCITY_FRICTION_DEFAULT);
    }

    public int getVelocityAmpl() {
        if (pref == null) {
            pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
        }
        // Read as an int, so the stored value must be an integer.
        return pref.getInt("VelocityAmpl", VELOCITY_AMPL_DEFAULT);
    }

    public float getPositionFriction() {
        if (pref == null) {
            pref = new XSharedPreferences(appId, SHARED_PREF_TAG);
        }
        // Fraction of position removed per event, 0.1 by default.
        return pref.getFloat("PositionFriction", POSITION_FRICTION_DEFAULT);
    }
}
