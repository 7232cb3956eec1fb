/*
 * Stand-in for the Xposed framework's API, which no registry serves: written here from the module's
 * calls, not the framework itself.
 */
package de.robv.android.xposed;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    /** Loads the named class through the given class loader. */
    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            // Xposed's findClass throws ClassNotFoundError here instead.
            throw new IllegalArgumentException(e);
        }
    }
}
