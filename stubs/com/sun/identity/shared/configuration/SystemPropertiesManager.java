// Stand-in for the platform's system configuration: reads JVM system properties.
package com.sun.identity.shared.configuration;

/** Server configuration properties, read from the JVM's system properties. */
public final class SystemPropertiesManager {

    private SystemPropertiesManager() {
    }

    /** The property's value, or null. */
    public static String get(String key) {
        return System.getProperty(key);
    }

    /** The property as a boolean, or the default when unset. */
    public static boolean getAsBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
