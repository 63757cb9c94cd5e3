// Stand-in for the platform's string helpers.
package org.braledex.openam.utils;

/** String helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    /** Whether the string is null or empty. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Whether the string is neither null nor empty. */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether the string is null, empty or whitespace. */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** Whether the string has a non-whitespace character. */
    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
