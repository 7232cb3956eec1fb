/*
 * Stand-in for the Xposed framework's API, which no registry serves: written here from the module's
 * calls, not the framework itself. A module implements this to be called in every app that loads.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Unlike Xposed's own interface, this extends no IXposedMod.
 */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
