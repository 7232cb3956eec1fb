/*
 * Stand-in for the Xposed framework's API, which no registry serves: written here from the module's
 * calls, not the framework itself. It records the module's hooks; the host's side (here an example
 * or a test) runs them where the framework would, once a hooked method has returned.
 */
package de.robv.android.xposed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<String, List<XC_MethodHook>> hooks = new HashMap<>();

    private XposedBridge() {
    }

    /** Hooks every method of that name in the class. */
    public static synchronized void hookAllMethods(Class<?> hookClass, String methodName,
                                                   XC_MethodHook callback) {
        // Only records the callback, with no check that the method exists, and returns nothing;
        // Xposed's version patches every such method and returns Unhook handles.
        hooks.computeIfAbsent(hookClass.getName() + "#" + methodName, k -> new ArrayList<>())
                .add(callback);
    }

    /** Host side: runs the after-hooks of hookClass's method, as it returns on thisObject. */
    public static void callAfterHooks(Class<?> hookClass, String methodName, Object thisObject)
            throws Throwable {
        List<XC_MethodHook> callbacks;
        synchronized (XposedBridge.class) {
            callbacks = new ArrayList<>(hooks.getOrDefault(
                    hookClass.getName() + "#" + methodName, new ArrayList<>()));
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        for (XC_MethodHook callback : callbacks) {
            callback.afterHookedMethod(param);
        }
    }

    /** Host side: forgets every hook, as a new app process starts with none. */
    public static synchronized void unhookAll() {
        hooks.clear();
    }
}
