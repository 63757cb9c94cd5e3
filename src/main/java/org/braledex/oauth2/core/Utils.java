package org.braledex.oauth2.core;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for OAuth2 request parameters.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Splits a space-separated parameter value, such as a scope, into a set.
     *
     * @param value The value, or null.
     * @return The parts; empty for a null or blank value.
     */
    public static Set<String> stringToSet(String value) {
        Set<String> parts = new LinkedHashSet<>();
        if (value != null) {
            Arrays.stream(value.trim().split("\\s+")).filter(part -> !part.isEmpty()).forEach(parts::add);
        }
        return parts;
    }

    /**
     * Splits a response_type value into its response types.
     *
     * @param responseType The response_type value, or null.
     * @return The response types; empty for a null or blank value.
     */
    public static Set<String> splitResponseType(String responseType) {
        return stringToSet(responseType);
    }
}
