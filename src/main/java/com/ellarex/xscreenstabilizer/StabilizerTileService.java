/*
 * Quick Settings tile that shows and flips the shared "moduleStatus" flag in the
 * "ScreenStabilizer" preferences. When the tile is added or starts listening, it reads the flag
 * and redraws. A click negates the flag and redraws, and updateTile then rebroadcasts to every
 * home-screen widget so both controls show the same state. The fragment and widget call
 * requestListeningState after changing the flag, which lets the system return here through
 * onStartListening.
 */
package com.ellarex.xscreenstabilizer;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.Locale;

/** Class providing tile service to the user. */
@RequiresApi(api = Build.VERSION_CODES.N)
public class StabilizerTileService extends TileService {
    public static final String TAG = "screenstabilizer";
    private static final String PREFERENCES_KEY = "ScreenStabilizer";

    private static final String SERVICE_STATUS_FLAG = "moduleStatus";
    private static final String CLICK_COUNT = "widgetClickCount";


    @Override
    public void onTileAdded() {
        boolean isActive;
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        isActive = prefs.getBoolean(SERVICE_STATUS_FLAG, false);

        // The tile can be null when the service is not bound to a shown tile, so redrawing is
        // skipped then.
        Tile tile = getQsTile();
        if (tile != null) {
            updateTile(isActive);
        }
    }

    /**
     * Updates all the instances of
     * {@link com.ellarex.xscreenstabilizer.StabilizerWidget} widget placed on the phone.
     *
     * @param context the context
     */
    public static void updateWidgets(Context context) {
        // Build the update intent for the widget provider
        Intent intent = new Intent(context.getApplicationContext(),
                StabilizerWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of every placed widget; an empty array leads to an update with nothing to redraw.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(
                context, StabilizerWidget.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, android.R.id.list);
        }

        // Update the widgets via a broadcast
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The widget provider's onUpdate redraws each listed instance from the stored flag.
        context.sendBroadcast(intent);
    }



    @Override
    public void onStartListening() {
        boolean isActive;
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        isActive = prefs.getBoolean(SERVICE_STATUS_FLAG, false);

        Tile tile = getQsTile();
        // Runs each time the tile becomes visible, so a flag changed elsewhere shows here the next
        // time the panel opens.
        if (tile != null) {
            updateTile(isActive);
        }
    }

    @Override
    public void onClick() {
        Log.d(TAG, "onClick: ");

        // The toggled value is handed straight to updateTile instead of being read again.
        updateTile(toggleServiceStatus());
    }

    /**
     * Read service status flag from preferences and negate it.
     *
     * @return service status
     */
    private boolean toggleServiceStatus() {
        SharedPreferences prefs = getApplicationContext()
                .getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

        boolean isActive = prefs.getBoolean(SERVICE_STATUS_FLAG, false);
        isActive = !isActive;
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // widget redraw triggered next reads the new flag.
        prefs.edit().putBoolean(SERVICE_STATUS_FLAG, isActive).apply();
        return isActive;
    }

    private void updateTile(boolean isActive) {
        Tile tile = getQsTile();

        String newLabel;
        Icon newIcon;
        int newState;

        if (isActive) {
            // The label is the same in both states; only the icon and the tile state change.
            newLabel = String.format(Locale.US, "%s", getString(R.string.quick_tile_name));
            newIcon = Icon.createWithResource(getApplicationContext(),
                    R.drawable.ic_quick_tile);
            newState = Tile.STATE_ACTIVE;
        } else {
            newLabel = String.format(Locale.US, "%s", getString(R.string.quick_tile_name));
            newIcon = Icon.createWithResource(getApplicationContext(),
                    R.drawable.ic_quick_tile_disabled);
            newState = Tile.STATE_INACTIVE;
        }

        // Change the tile to match the service status.
        tile.setLabel(newLabel);
        tile.setIcon(newIcon);
        tile.setState(newState);
        // Tile changes take effect only after updateTile is called.
        tile.updateTile();
        // Every widget is brought in line with the tile on each redraw, including when the tile is
        // only added or starts listening.
        updateWidgets(this);
    }

    

}
