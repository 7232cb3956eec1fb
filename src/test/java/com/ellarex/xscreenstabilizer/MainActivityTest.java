/*
 * Drives the settings activity under Robolectric against the same "ScreenStabilizer" preference
 * file the app writes. It checks that the screen loads stored values or defaults, that the switch,
 * sliders, buy button and menu entries write the file and notify the widget and tile, and that
 * restoring resets only the tuning values. Tests that need stored values seed the file before
 * open(), because the activity reads it while being set up. The asserts fix the slider mapping:
 * friction and alpha progress is the value times 1000, and amplification progress is the value
 * minus 5000.
 */
package com.ellarex.xscreenstabilizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.MenuItem;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so this file starts empty in every test
        // unless the test writes to it.
        prefs = app.getSharedPreferences("ScreenStabilizer", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist and
     * the stored settings have already been read when it returns.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The order is velocity friction, position friction, low-pass alpha, amplification, which is
     * the order of every expected list below.
     */
    private static List<String> summaries(MainActivity activity) {
        return Arrays.asList(text(activity, R.id.txt_vel_friction_summary),
                text(activity, R.id.txt_pos_friction_summary),
                text(activity, R.id.txt_low_pass_alpha_summary),
                text(activity, R.id.txt_velocity_ampl_summary));
    }

    /**
     * Setting the progress moves the bar, and the listener is then called directly with fromUser
     * true, as a real drag reports the change; that call is what saves the value.
     */
    private static void drag(MainActivity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * Fails the test if the entry is hidden. Idling the main looper lets any dialog or posted work
     * from the selection run before the caller asserts.
     */
    private static void tapMenu(MainActivity activity, int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheDefaults() {
        MainActivity activity = open();

        // With an empty file the module is off and each slider shows its default. For example,
        // 0.20 velocity friction is progress 200, and amplification 10000 is progress 10000 - 5000
        // = 5000.
        assertFalse(((Switch) activity.findViewById(R.id.swModule)).isChecked());
        assertEquals(Arrays.asList("0.20", "0.10", "0.85", "10000"), summaries(activity));
        assertEquals(200, ((SeekBar) activity.findViewById(R.id.seekbar_vel_friction)).getProgress());
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar_velocity_ampl)).getProgress());
    }

    @Test
    public void opensWithTheStoredValues() {
        prefs.edit().putBoolean("moduleStatus", true).putFloat("VelocityFriction", 0.5f)
                .putFloat("PositionFriction", 0.3f).putFloat("LowPassAlpha", 0.6f)
                .putInt("VelocityAmpl", 12000).commit();

        MainActivity activity = open();

        assertTrue(((Switch) activity.findViewById(R.id.swModule)).isChecked());
        assertEquals(Arrays.asList("0.50", "0.30", "0.60", "12000"), summaries(activity));
        // 12000 amplification is progress 7000, the same offset of 5000 as the default.
        assertEquals(7000, ((SeekBar) activity.findViewById(R.id.seekbar_velocity_ampl)).getProgress());
        // Loading stored values must broadcast nothing, so only user changes refresh the widget.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void switchSavesTheFlagAndRefreshesWidgetAndTile() {
        MainActivity activity = open();

        // One click turns the module on; the flag is saved and the widget update goes out.
        activity.findViewById(R.id.swModule).performClick();

        assertTrue(prefs.getBoolean("moduleStatus", false));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The widget update is the first broadcast, and it is addressed explicitly to
        // StabilizerWidget.
        Intent widgetUpdate = sent.get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetUpdate.getAction());
        assertEquals(StabilizerWidget.class.getName(), widgetUpdate.getComponent().getClassName());
        // The tile, rebound by the system on request, shows the new state.
        StabilizerTileService tile = Robolectric.setupService(StabilizerTileService.class);
        // A freshly set-up service has only the preference file to go by, so an active tile here
        // shows that the flag was saved.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // A second click turns it back off, so the switch toggles rather than only setting.
        activity.findViewById(R.id.swModule).performClick();
        assertFalse(prefs.getBoolean("moduleStatus", true));
    }

    @Test
    public void draggedSlidersSaveTheirValuesWithTheFloor() {
        MainActivity activity = open();

        // Progress 3 would be 0.003, below the floor, so velocity friction is saved as 0.01. The
        // others are progress / 1000, and amplification progress 2000 gives 2000 + 5000 = 7000.
        drag(activity, R.id.seekbar_vel_friction, 3);
        drag(activity, R.id.seekbar_pos_friction, 450);
        drag(activity, R.id.seekbar_low_pass_alpha, 700);
        drag(activity, R.id.seekbar_velocity_ampl, 2000);

        assertEquals(0.01f, prefs.getFloat("VelocityFriction", 0), 1e-6);
        assertEquals(0.45f, prefs.getFloat("PositionFriction", 0), 1e-6);
        assertEquals(0.7f, prefs.getFloat("LowPassAlpha", 0), 1e-6);
        assertEquals(7000, prefs.getInt("VelocityAmpl", 0));
        // Frictions and alpha are shown with two decimals, amplification as a plain integer.
        assertEquals(Arrays.asList("0.01", "0.45", "0.70", "7000"), summaries(activity));
    }

    @Test
    public void buyProOpensTheStoreOrElseTheWebPage() {
        MainActivity activity = open();
        // Robolectric does not check intent targets by default, so the market: link is started and
        // recorded even though no store app exists.
        activity.findViewById(R.id.btnBuyPro).performClick();
        assertEquals(Uri.parse("market://details?id=com.ellarex.xscreenstabilizer.pro"),
                shadowOf(activity).getNextStartedActivity().getData());

        // With checkActivities on, starting an intent no activity handles throws
        // ActivityNotFoundException. Only an https VIEW handler is registered, so the market link
        // fails and the screen falls back to the web page.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.browser", "Browser"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.example.browser", "Browser"), web);
        activity.findViewById(R.id.btnBuyPro).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.ellarex.xscreenstabilizer.pro",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void addAppsSavesTheChosenLaunchableApps() throws Exception {
        // Registers two apps with a MAIN/LAUNCHER entry, the kind the chooser lists.
        for (String name : new String[] {"com.example.maps", "com.example.reader"}) {
            ComponentName main = new ComponentName(name, name + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        // The list holds package names joined by semicolons. Here only the reader is stored, so it
        // should come up pre-checked.
        prefs.edit().putString("Packages", "com.example.reader").commit();
        MainActivity activity = open();

        tapMenu(activity, R.id.menu_add_apps);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The added apps carry no label and appear under their activity names; the app under test
        // is listed too, as Screen Stabilizer.
        assertEquals(Arrays.asList("com.example.maps.Main", "com.example.reader.Main", "Screen Stabilizer"),
                Arrays.asList(shadowOf(dialog).getItems()));
        assertTrue(dialog.getListView().isItemChecked(1));
        // Checking maps and unchecking reader, then pressing OK, leaves only maps saved.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.maps", prefs.getString("Packages", null));

        tapMenu(activity, R.id.menu_add_apps);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Unchecking the last chosen app saves an empty string, not null and not a removed key.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("Packages", null));
    }

    @Test
    public void restorePutsTheTuningDefaultsBackOnScreen() {
        // The module flag and app list are stored too, to show that restoring leaves them
        // untouched.
        prefs.edit().putBoolean("moduleStatus", true).putString("Packages", "com.example.maps")
                .putFloat("PositionFriction", 0.3f).commit();
        MainActivity activity = open();
        drag(activity, R.id.seekbar_vel_friction, 600);
        drag(activity, R.id.seekbar_low_pass_alpha, 100);
        drag(activity, R.id.seekbar_velocity_ampl, 9000);

        tapMenu(activity, R.id.menu_restore);

        // Restore resets both the summaries and the bars: alpha 0.85 puts its bar back at 850.
        assertEquals(Arrays.asList("0.20", "0.10", "0.85", "10000"), summaries(activity));
        assertEquals(850, ((SeekBar) activity.findViewById(R.id.seekbar_low_pass_alpha)).getProgress());
        // The defaults passed to getFloat and getInt equal the restored values, so these pass
        // whether restore writes the defaults or removes the keys.
        assertEquals(0.2f, prefs.getFloat("VelocityFriction", 0.2f), 0);
        assertEquals(10000, prefs.getInt("VelocityAmpl", 10000));
        // The switch and the app list keep what was stored before the restore.
        assertTrue(((Switch) activity.findViewById(R.id.swModule)).isChecked());
        assertEquals("com.example.maps", prefs.getString("Packages", null));
    }
}
