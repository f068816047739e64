/*
 * Looks up localized message strings from a per-package ResourceBundle named packageName +
 * ".LocalStrings" and formats them with MessageFormat. Managers are cached per package name in a
 * static map and created on first request under the class lock. The no-argument getManager() works
 * out the package of its calling class from the stack trace.
 */
package com.fensalor.mq.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 用来处理资源国际化问题,具体做法是做做字符串末key/val映射。把key的字符串綁定到val的字符串中间
 */
public class StringManager {
    /**
     * The ResourceBundle for this StringManager.
     */
    private ResourceBundle catalog;

    /**
     * Creates a new StringManager for a given package.
     * 
     * @param packageName
     *            The package name
     */
    protected StringManager(String packageName) {
        // Throws MissingResourceException when no LocalStrings bundle exists for the package, so
        // getManager fails instead of caching a manager.
        catalog = ResourceBundle.getBundle(packageName + ".LocalStrings");
    }

    /**
     * A missing key is printed and the key itself is returned, so a lookup failure shows up as the
     * raw key.
     */
    public String get(String key) {
        try {
            return catalog.getString(key);
        } catch (MissingResourceException ex) {
            ex.printStackTrace();
            return key;
        }
    }

    public String get(String key, Object[] args) {
        String iString = null;
        String value = get(key);

        // Without arguments the raw value is returned unformatted, so quotes and braces in it are
        // not processed.
        if (args == null || args.length == 0) {
            return value;
        }
        // MessageFormat replaces {0}, {1} and so on with args in order; e.g. the value "Queue {0}
        // full" with args {"q1"} gives "Queue q1 full".
        MessageFormat mf = new MessageFormat(value);
        iString = mf.format(args);
        return iString;
    }

    public String get(String key, Object o) {
        return get(key, new Object[] { o });
    }

    public String get(String key, Object o, Object o1) {
        return get(key, new Object[] { o, o1 });
    }

    public String get(String key, Object o, Object o1, Object o2) {
        return get(key, new Object[] { o, o1, o2 });
    }

    private static Map<String, StringManager> managers = new HashMap<String, StringManager>();

    /**
     * synchronized because the HashMap is not thread-safe; the check and insert happen atomically,
     * so each package name gets one manager.
     */
    public synchronized static StringManager getManager(String packageName) {
        StringManager mgr = managers.get(packageName);
        if (mgr == null) {
            mgr = new StringManager(packageName);
            managers.put(packageName, mgr);
        }
        return mgr;
    }

    public static StringManager getManager(Class c) {
        return getManager(c.getPackage().getName());
    }

    public static StringManager getManager() {
        // Frame 0 is this method and frame 1 its caller; on OS/400 the caller is taken one frame
        // further up.
        StackTraceElement[] classContext = (new Throwable()).getStackTrace();
        String className;
        String osName = (System.getProperty("os.name") != null) ? System.getProperty("os.name")
                .toLowerCase() : "";
        if (osName.indexOf("os/400") >= 0) {
            className = classContext[2].getClassName();
        } else {
            className = classContext[1].getClassName();
        }
        int lastDot = className.lastIndexOf('.');
        // The text before the last dot of the class name is its package.
        String packageName = (lastDot == -1) ? "" : className.substring(0, lastDot);
        return getManager(packageName);
    }
}
