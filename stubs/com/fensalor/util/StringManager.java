// Stand-in for the host application server's class com.fensalor.util.StringManager:
// the texts of a package, from the ResourceBundle "LocalStrings" of that package.
package com.fensalor.util;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class StringManager {
    private static final Map<String, StringManager> managers = new ConcurrentHashMap<String, StringManager>();

    private final ResourceBundle bundle;

    private StringManager(String packageName, ClassLoader loader) {
        ResourceBundle b = null;
        try {
            b = ResourceBundle.getBundle(packageName + ".LocalStrings", java.util.Locale.getDefault(), loader);
        } catch (MissingResourceException e) {
            // no bundle: get gives back the keys
        }
        this.bundle = b;
    }

    /** The manager of the calling class's package. */
    public static StringManager getManager() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        String pkg = caller.getPackageName();
        return managers.computeIfAbsent(pkg, p -> new StringManager(p, caller.getClassLoader()));
    }

    /** The text for key, or the key itself when the bundle or the key is missing. */
    public String get(String key) {
        if (bundle != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // fall through
            }
        }
        return key;
    }
}
