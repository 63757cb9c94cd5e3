// Stand-in for the maker's utility library: argument and state checks.
package org.braledex.util;

/** Argument and state checks that throw when a condition fails. */
public final class Reject {

    private Reject() {
    }

    /** Throws NullPointerException with the message if the object is null. */
    public static void ifNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /** Throws NullPointerException if any object is null. */
    public static void ifNull(Object... objects) {
        for (Object object : objects) {
            ifNull(object, null);
        }
    }

    /** Returns the object, or throws NullPointerException if it is null. */
    public static <T> T checkNotNull(T object) {
        return checkNotNull(object, null);
    }

    /** Returns the object, or throws NullPointerException with the message if it is null. */
    public static <T> T checkNotNull(T object, String message) {
        ifNull(object, message);
        return object;
    }

    /** Returns the string, or throws if it is null (NullPointerException) or blank (IllegalArgumentException). */
    public static String checkNotBlank(String value, String message) {
        ifTrue(checkNotNull(value, message).isBlank(), message);
        return value;
    }

    /** Throws IllegalArgumentException with the message if the condition is true. */
    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Throws IllegalArgumentException with the message if the condition is false. */
    public static void ifFalse(boolean condition, String message) {
        ifTrue(!condition, message);
    }

    /** Throws IllegalStateException with the message if the condition is true. */
    public static void rejectStateIfTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }
}
