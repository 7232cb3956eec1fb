/*
 * Stand-in for the Xposed framework's API, which no registry serves: written here from the module's
 * calls, not the framework itself. Holds what the framework hands a module for each loaded app.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    /**
     * Xposed's also carries packageName, appInfo and more.
     */
    public static class LoadPackageParam {
        /** Loads the app's classes. */
        public ClassLoader classLoader;
    }
}
