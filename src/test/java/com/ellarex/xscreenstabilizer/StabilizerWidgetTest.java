/*
 * Checks that tapping one home-screen widget flips the module flag, redraws every widget of the
 * provider and changes what the tile shows. The WidgetHost shadow replaces Robolectric's
 * AppWidgetManager shadow for this class. With it, an update sent to the whole provider reaches
 * each widget id, so the test can see both widgets change.
 */
package com.ellarex.xscreenstabilizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StabilizerWidgetTest.WidgetHost.class)
public class StabilizerWidgetTest {

    /** Robolectric drops views sent to a provider as a whole; a home screen applies them to each. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload with every id bound to the provider, here the two
            // created below, so each widget's stored views are replaced.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Reads which drawable resource the widget's root view was built from; the cast requires the
     * widget layout's root to be an ImageView.
     */
    private static int icon(ShadowAppWidgetManager widgets, int id) {
        ImageView view = (ImageView) widgets.getViewFor(id);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapFlipsTheFlagAndRedrawsEveryWidget() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int[] ids = widgets.createWidgets(StabilizerWidget.class, R.layout.stabilizer_widget, 2);
        // A host may rebuild a widget from the last views sent, e.g. after the launcher restarts.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // New widgets start with the off icon, since the flag is unset and reads as off.
        assertEquals(R.drawable.ic_ic_widget_icon_off, icon(widgets, ids[0]));
        assertEquals(R.drawable.ic_ic_widget_icon_off, icon(widgets, ids[1]));

        widgets.getViewFor(ids[0]).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.getSharedPreferences("ScreenStabilizer", Context.MODE_PRIVATE)
                .getBoolean("moduleStatus", false));
        // Both ids show on, so the provider redraws every widget, not just the one tapped.
        assertEquals(R.drawable.ic_ic_widget_icon_on, icon(widgets, ids[0]));
        assertEquals(R.drawable.ic_ic_widget_icon_on, icon(widgets, ids[1]));
        // The tile, rebound by the system on request, shows the new state.
        StabilizerTileService tile = Robolectric.setupService(StabilizerTileService.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // The redrawn widget still answers a tap.
        widgets.getViewFor(ids[1]).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ids[0] going back to off after ids[1] was tapped shows that the flag flipped again and
        // that the redraw again covered both widgets. Because views are recreated on every update,
        // it also shows that the click handler survives a rebuild.
        assertEquals(R.drawable.ic_ic_widget_icon_off, icon(widgets, ids[0]));
    }
}
