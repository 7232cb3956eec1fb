/*
 * Checks that the quick-settings tile mirrors the module flag, and that a tap flips the flag in
 * the preference file and redraws any home-screen widget. The flag is seeded on and a widget is
 * created before the service starts, so both the tile's first state and the widget's redraw can be
 * observed. The looper is idled after the click so that work the click posted runs before the
 * asserts.
 */
package com.ellarex.xscreenstabilizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class StabilizerTileServiceTest {

    @Test
    public void tileShowsAndFlipsTheFlag() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("ScreenStabilizer", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("moduleStatus", true).commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(StabilizerWidget.class, R.layout.stabilizer_widget);

        StabilizerTileService service = Robolectric.setupService(StabilizerTileService.class);
        Tile tile = service.getQsTile();
        // onTileAdded alone sets the tile from the stored flag, before any listening starts.
        service.onTileAdded();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Stabilizer", tile.getLabel());

        service.onClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("moduleStatus", true));
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        // getCreatedFromResId tells which drawable filled the widget's image; after the tap turned
        // the flag off, it must be the off icon.
        ImageView icon = (ImageView) widgets.getViewFor(widget);
        assertEquals(R.drawable.ic_ic_widget_icon_off,
                shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A change made to the file directly is picked up when the tile starts listening again.
        prefs.edit().putBoolean("moduleStatus", true).commit();
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
    }
}
