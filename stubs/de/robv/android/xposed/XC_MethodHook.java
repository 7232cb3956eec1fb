/*
 * Stand-in for the Xposed framework's API, which no registry serves: written here from the module's
 * calls, not the framework itself. A callback that runs after a hooked method has returned.
 */
package de.robv.android.xposed;

/**
 * Has no beforeHookedMethod, unlike Xposed's class, which offers both.
 */
public abstract class XC_MethodHook {
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static class MethodHookParam {
        /** The object the hooked method was called on. */
        public Object thisObject;
    }
}
