// Stand-in for the maker's utility library: string helpers.
package org.braledex.util;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/** String helpers. */
public final class Strings {

    private Strings() {
    }

    /** Whether the string is null, empty or whitespace. */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** Joins the values' strings with a separator. */
    public static String joinAsString(String separator, Iterable<?> values) {
        return StreamSupport.stream(values.spliterator(), false).map(String::valueOf)
                .collect(Collectors.joining(separator));
    }
}
