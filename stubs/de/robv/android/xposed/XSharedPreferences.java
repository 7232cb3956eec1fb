/*
 * Stand-in for the Xposed framework's API, which no registry serves: written here from the module's
 * calls, not the framework itself. Gives the values saved in another package's preference file;
 * here Android itself opens that package's file.
 */
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class XSharedPreferences {
    private final SharedPreferences prefs;

    /**
     * Opens the file through createPackageContext and throws for an unknown package; Xposed's
     * class reads that app's XML file straight from disk.
     */
    public XSharedPreferences(String packageName, String prefFileName) {
        try {
            prefs = ActivityThread.currentApplication().createPackageContext(packageName, 0)
                    .getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
}
