/*
 * Settings screen that reads and writes the "ScreenStabilizer" preferences. These hold an on/off
 * switch stored as "moduleStatus", four slider values for friction, low-pass and velocity
 * amplitude, and a ";"-joined list of chosen app packages. onCreateView opens the preferences,
 * then initViews binds the sliders and sets their ranges, and only after that does fillViews move
 * them to the stored values. A slider moved by the user is committed at once, and its summary is
 * re-read from the preferences. Flipping the switch also pushes the new state to every home-screen
 * widget and, on Android N and later, asks the quick tile to refresh.
 */
package com.ellarex.xscreenstabilizer;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.quicksettings.TileService;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainActivityFragment extends Fragment {
    /**
     * These defaults are shown when a key is absent; nothing here writes them, so a key stays
     * missing until its slider is moved.
     */
    private static final float VELOCITY_FRICTION_DEFAULT = 0.2f;
    private static final float POSITION_FRICTION_DEFAULT = 0.1f;
    private static final int VELOCITY_AMPL_DEFAULT = 10000;
    private static final float LOW_PASS_ALPHA_DEFAULT = 0.85f;
    /**
     * Float settings live on the sliders as integers multiplied by this, so 0.2 becomes progress
     * 200 on a 0–1000 bar.
     */
    private static final float SCALE = 1000;


    private String prefsName ;

    /**
     * The switch, slider and dialog listeners all write through this handle; fillViews replaces it
     * with a new handle to the same file.
     */
    SharedPreferences pref;
    Switch swModule;
    private SeekBar seekbarVelFriction;
    private TextView txtVelFrictionSummary;
    private SeekBar seekbarPosFriction;
    private TextView txtPosFrictionSummary;
    private SeekBar seekbarLowPassAlpha;
    private TextView txtLowPassAlphaSummary;
    private SeekBar seekbarVelocityAmpl;
    private TextView txtVelocityAmplSummary;

    /**
     * The system re-creates fragments through a public no-argument constructor, so this must stay.
     */
    public MainActivityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        prefsName = "ScreenStabilizer";
        // The tile service and widget open a preferences file of the same name, so "moduleStatus"
        // is shared by all three controls.
        pref = getActivity().getSharedPreferences(prefsName,
                Context.MODE_WORLD_READABLE
        );
        initViews(rootView);

        if (!"main".equals("pro")) {
            Button btnBuyPro = (Button) rootView.findViewById(R.id.btnBuyPro);
            btnBuyPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button opens the store listing for this app's package name with ".pro"
                    // appended, first through the market: scheme and, if no app handles that,
                    // through the web address.
                    String appPackageName = getActivity().getPackageName() + ".pro";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
        }else{
            Button btnBuyPro = (Button) rootView.findViewById(R.id.btnBuyPro);
            btnBuyPro.setVisibility(View.GONE);
        }


        swModule= (Switch) rootView.findViewById(R.id.swModule);
        // The stored state is applied before the listener is attached, so loading it neither
        // rewrites the preference nor broadcasts to widgets.
        if(pref.getBoolean("moduleStatus",false))
            swModule.setChecked(true);
        else
            swModule.setChecked(false);
        swModule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("moduleStatus",isChecked);
                // commit writes synchronously, so the write has finished before the widgets and
                // tile are told to refresh.
                editor.commit();
                Log.e("ScreenStabilizer","Status :"+isChecked);
                MainActivityFragment.updateWidgets(getActivity());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // This lets the system bring the tile service back through onStartListening,
                    // where it re-reads the flag.
                    TileService.requestListeningState(getActivity(),
                            new ComponentName(getActivity(), StabilizerTileService.class));
                }
            }
        });
        // This must follow initViews, because setProgress clamps to the bar's maximum, which
        // defaults to 100. Run earlier, a stored 0.2 (progress 200) would be cut to 100.
        fillViews();
        return rootView;
    }

    /**
     * Updates all the instances of
     * {@link StabilizerWidget} widget placed on the phone.
     *
     * @param context the context
     */
    public static void updateWidgets(Context context) {
        // Build the update intent for the widget provider
        Intent intent = new Intent(context.getApplicationContext(),
                StabilizerWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every placed widget id is collected; if there are none, the broadcast carries an empty
        // array and onUpdate loops over nothing.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(
                context, StabilizerWidget.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
        }

        // Update the widgets via a broadcast
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The provider's onUpdate rebuilds each listed widget from the current "moduleStatus".
        context.sendBroadcast(intent);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // The items are not inflated here; this only makes visible the two items the menu
            // already holds.
            menu.findItem(R.id.menu_add_apps).setVisible(true);
            menu.findItem(R.id.menu_restore).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add_apps) {
            chooseApps();
            return true;
        } else if (item.getItemId() == R.id.menu_restore) {
            // Without the keys, the screen and the module both fall back to their defaults.
            pref.edit().remove("VelocityFriction").remove("PositionFriction")
                    .remove("LowPassAlpha").remove("VelocityAmpl").commit();
            // fillViews pushes the defaults back onto the sliders, and the listener refreshes each
            // summary without writing the keys.
            fillViews();
            return true;
        }
        // Items not handled here go to the default handling, which returns false unless something
        // else consumes them.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the user choose, among the launchable apps, the ones the module stabilizes. They are
     * saved as "Packages", joined by ";".
     */
    private void chooseApps() {
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // The list is sorted by visible label, so the dialog lists apps alphabetically.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        final List<String> names = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo app : apps) {
            // An app with several launcher activities appears once, under the label of its first
            // entry in sorted order.
            if (!names.contains(app.activityInfo.packageName)) {
                names.add(app.activityInfo.packageName);
                labels.add(app.loadLabel(pm));
            }
        }
        // The stored string is split back into package names to pre-check the matching rows.
        List<String> saved = Arrays.asList(pref.getString("Packages", "").split(";"));
        // This array is shared by both dialog listeners: row taps update it, and the OK handler
        // reads it.
        final boolean[] checked = new boolean[names.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = saved.contains(names.get(i));
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_apps)
                .setMultiChoiceItems(labels.toArray(new CharSequence[0]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only packages in the current list can be saved. On OK, a stored package
                        // that no longer has a launcher entry is dropped, while Cancel leaves the
                        // stored list untouched.
                        List<String> chosen = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) chosen.add(names.get(i));
                        }
                        // For example, choosing two packages a and b saves "a;b".
                        pref.edit().putString("Packages", TextUtils.join(";", chosen)).commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * One listener serves all four sliders and tells them apart by view id.
     */
    private void initViews(View root) {
        seekbarVelFriction = (SeekBar) root.findViewById(R.id.seekbar_vel_friction);
        txtVelFrictionSummary = (TextView) root.findViewById(R.id.txt_vel_friction_summary);
        seekbarPosFriction = (SeekBar) root.findViewById(R.id.seekbar_pos_friction);
        txtPosFrictionSummary = (TextView) root.findViewById(R.id.txt_pos_friction_summary);
        seekbarLowPassAlpha = (SeekBar) root.findViewById(R.id.seekbar_low_pass_alpha);
        txtLowPassAlphaSummary = (TextView) root.findViewById(R.id.txt_low_pass_alpha_summary);
        seekbarVelocityAmpl = (SeekBar) root.findViewById(R.id.seekbar_velocity_ampl);
        txtVelocityAmplSummary = (TextView) root.findViewById(R.id.txt_velocity_ampl_summary);

        seekbarVelFriction.setOnSeekBarChangeListener(sliderChangeListener);
        seekbarVelFriction.setMax((int) (SCALE * 1));
        seekbarPosFriction.setOnSeekBarChangeListener(sliderChangeListener);
        seekbarPosFriction.setMax((int) (SCALE * 1));
        seekbarLowPassAlpha.setOnSeekBarChangeListener(sliderChangeListener);
        seekbarLowPassAlpha.setMax((int) (SCALE * 1));
        seekbarVelocityAmpl.setOnSeekBarChangeListener(sliderChangeListener);
        // Velocity amplitude is stored as progress + 5000, so this 0–10000 bar covers 5000 to
        // 15000, and the default 10000 sits in the middle.
        seekbarVelocityAmpl.setMax(5000 * 2);
    }

    /**
     * setProgress here fires the slider listener with fromUser false, which refreshes the summary
     * text without writing to the preferences.
     */
    private void fillViews() {

        pref = getActivity().getSharedPreferences("ScreenStabilizer",
                Context.MODE_WORLD_READABLE);
        seekbarVelFriction.setProgress((int) (SCALE * pref.getFloat(
                "VelocityFriction",VELOCITY_FRICTION_DEFAULT)));
        seekbarPosFriction.setProgress((int) (SCALE * pref.getFloat(
                "PositionFriction",POSITION_FRICTION_DEFAULT)));
        seekbarLowPassAlpha.setProgress((int) (SCALE * pref.getFloat(
                "LowPassAlpha",LOW_PASS_ALPHA_DEFAULT)));
        // The stored amplitude is shifted back down, so the default 10000 becomes progress 5000.
        seekbarVelocityAmpl.setProgress(pref.getInt(
                "VelocityAmpl",VELOCITY_AMPL_DEFAULT) - 5000);
    }

    private final SeekBar.OnSeekBarChangeListener sliderChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            if (sb.getId() == R.id.seekbar_vel_friction) {
                // Progress below 10 is raised to 10 before saving, so the stored value is never
                // under 0.01, even though the thumb may sit lower.
                if (progress < 10) progress = 10;
                if (fromUser){
                    SharedPreferences.Editor editor = pref.edit();
                    // Float division by SCALE turns progress 350 into 0.35.
                    editor.putFloat("VelocityFriction", progress / SCALE);
                    editor.commit();
                }
                // The summary shows what is actually stored, to two decimals in the default
                // locale, so a clamped 0.00 reads 0.01.
                txtVelFrictionSummary.setText(String.format("%.2f", pref.getFloat(
                        "VelocityFriction", VELOCITY_FRICTION_DEFAULT) ));
            } else if (sb.getId() == R.id.seekbar_pos_friction) {
                if (progress < 10) progress = 10;
                if (fromUser){
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putFloat("PositionFriction", progress / SCALE);
                    editor.commit();
                }
                txtPosFrictionSummary.setText(String.format("%.2f", pref.getFloat(
                        "PositionFriction", POSITION_FRICTION_DEFAULT) ));
            } else if (sb.getId() == R.id.seekbar_low_pass_alpha) {
                if (progress < 10) progress = 10;
                if (fromUser){
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putFloat("LowPassAlpha", progress / SCALE);
                    editor.commit();
                }
                txtLowPassAlphaSummary.setText(String.format("%.2f", pref.getFloat(
                        "LowPassAlpha", LOW_PASS_ALPHA_DEFAULT) ));
            } else if (sb.getId() == R.id.seekbar_velocity_ampl) {
                // Amplitude has no lower clamp; progress 0 saves 5000.
                if (fromUser) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("VelocityAmpl", progress + 5000);
                    editor.commit();
                }
                // As with the other sliders, the text is read back from the preferences rather
                // than derived from progress.
                txtVelocityAmplSummary.setText(String.format("%d", pref.getInt(
                        "VelocityAmpl", VELOCITY_AMPL_DEFAULT) ));
            }
        }
    };
}
