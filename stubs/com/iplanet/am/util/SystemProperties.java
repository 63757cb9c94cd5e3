// Stand-in for the platform's system properties: reads JVM system properties.
package com.iplanet.am.util;

import com.sun.identity.shared.configuration.SystemPropertiesManager;

/** Server properties, read from the JVM's system properties. */
public final class SystemProperties {

    private SystemProperties() {
    }

    /** The property's value, or null. */
    public static String get(String key) {
        return SystemPropertiesManager.get(key);
    }

    /** The property as a long, or the default when unset or not a number. */
    public static long getAsLong(String key, long defaultValue) {
        try {
            return Long.parseLong(get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
