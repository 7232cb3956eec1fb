/*
 * App-widget provider that draws one icon reflecting the shared "moduleStatus" flag.
 * updateAppWidget builds the views for a single widget id from the flag and binds the tap
 * broadcast, and onUpdate runs it for every id the system or an updateWidgets broadcast passes in.
 * A tap arrives in onReceive as TOGGLE_ACTION. There the flag is negated, all instances are
 * redrawn at once through the provider's component name, and on Android N and later the quick tile
 * is asked to refresh.
 */
package com.ellarex.xscreenstabilizer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Home-screen toggle for the same "moduleStatus" flag that the settings switch and quick tile use.
 * Tapping the icon broadcasts TOGGLE_ACTION back to this provider.
 */
public class StabilizerWidget extends AppWidgetProvider {
    public static final String TAG = "screenstabilizer";
    private static final String PREFERENCES_KEY = "ScreenStabilizer";

    private static final String SERVICE_STATUS_FLAG = "moduleStatus";

    private static final String CLICK_COUNT = "widgetClickCount";
    /**
     * tapIntent and onReceive must use this same value, since it is what marks a broadcast as a
     * tap rather than a system widget event.
     */
    public static String TOGGLE_ACTION = "YourAwesomeAction";
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        Log.d(TAG, "inside updateAppWidget");
        // Mode 0 is Context.MODE_PRIVATE.
        boolean isActive =  context.getSharedPreferences(
                StabilizerWidget.PREFERENCES_KEY, 0).getBoolean(SERVICE_STATUS_FLAG, false);

        Log.d(TAG, "inside updateAppWidget isActive:"+isActive);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stabilizer_widget);



        PendingIntent pi = tapIntent(context);
        // The tap broadcast is bound on every redraw, because these views replace the widget's
        // previous ones.
        views.setOnClickPendingIntent(R.id.appwidget_icon, pi);


        if(isActive)
            views.setImageViewResource(R.id.appwidget_icon,R.drawable.ic_ic_widget_icon_on);
        else
            views.setImageViewResource(R.id.appwidget_icon, R.drawable.ic_ic_widget_icon_off);


        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /** The broadcast that a tap on the widget sends back to this provider. */
    private static PendingIntent tapIntent(Context context) {
        Intent intent = new Intent(context, StabilizerWidget.class);
        intent.setAction(TOGGLE_ACTION);
        // Request code 0 and no flags give an identical intent each time, so the system returns
        // the same PendingIntent for every widget instance.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "inside onUpdate");
        // The array may name one instance or many; each is redrawn from the same stored flag.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles standard widget broadcasts first, including passing update
        // requests on to onUpdate.
        super.onReceive(context, intent);

        if (intent.getAction().equals(TOGGLE_ACTION)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    StabilizerWidget.PREFERENCES_KEY, 0);
            boolean isActive = prefs.getBoolean(SERVICE_STATUS_FLAG, false);
            isActive = !isActive;
            // apply updates the in-memory value immediately, so the views built just below and any
            // reader in this process see the new state.
            prefs.edit().putBoolean(SERVICE_STATUS_FLAG, isActive).apply();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.stabilizer_widget);
            ComponentName thisWidget = new ComponentName(context, StabilizerWidget.class);
            // Views sent here replace the old ones whole, so they carry the tap action again.
            remoteViews.setOnClickPendingIntent(R.id.appwidget_icon, tapIntent(context));
            if(isActive)
                remoteViews.setImageViewResource(R.id.appwidget_icon,R.drawable.ic_ic_widget_icon_on);
            else
                remoteViews.setImageViewResource(R.id.appwidget_icon, R.drawable.ic_ic_widget_icon_off);
            // Updating by component name redraws every instance of this widget, not only the one
            // tapped.
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            // A failure to reach the tile service is only logged, so the widget toggle still
            // completes.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    TileService.requestListeningState(context,
                            new ComponentName(context, StabilizerTileService.class));
                }
            }catch (Exception e){
                Log.d(TAG,"Tile Component not available");
            }

        }
    }

    /**
     * Runs when the first instance is placed; it only logs.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        Log.d(TAG, "inside onEnabled");
    }

    /**
     * Runs when the last instance is removed; it only logs and leaves the stored flag as it is.
     */
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        Log.d(TAG, "inside onDisabled");
    }
}
