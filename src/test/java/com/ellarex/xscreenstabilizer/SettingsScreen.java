/*
 * Opens the app the way the launcher would and prints its screen. It finds the launcher activity
 * through the package manager's launch intent instead of naming MainActivity, builds it through
 * full setup, and prints the switch state, each slider summary, the purchase button text and the
 * visible menu titles. Nothing is asserted; a missing launcher entry would make launch null and
 * fail the run.
 */
package com.ellarex.xscreenstabilizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the app as the launcher would, under Robolectric, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreen {

    @Test
    public void show() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass fails at once if the launch component is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();

        Switch module = activity.findViewById(R.id.swModule);
        System.out.println("[" + (module.isChecked() ? "x" : " ") + "] " + module.getText());
        print(activity, "Velocity friction", R.id.txt_vel_friction_summary);
        print(activity, "Position friction", R.id.txt_pos_friction_summary);
        print(activity, "Low-pass alpha", R.id.txt_low_pass_alpha_summary);
        print(activity, "Velocity amplification", R.id.txt_velocity_ampl_summary);
        print(activity, "Button", R.id.btnBuyPro);
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden entries are skipped, so the output matches what a user can pick.
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }
    }

    private static void print(Activity activity, String label, int id) {
        System.out.println(label + ": " + ((TextView) activity.findViewById(id)).getText());
    }
}
