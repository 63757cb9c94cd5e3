// Stand-in for the maker's utility library: a set of typed options.
package org.braledex.util;

import java.util.HashMap;
import java.util.Map;

/** Typed options, each absent one giving its default. */
public final class Options {

    private final Map<Option<?>, Object> values = new HashMap<>();

    /** Returns a new set of options, all at their defaults. */
    public static Options defaultOptions() {
        return new Options();
    }

    /** Sets an option. */
    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    /** Returns an option's value, or its default. */
    @SuppressWarnings("unchecked")
    public <T> T get(Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.defaultValue;
    }

    /** An option key with a default value. */
    public static final class Option<T> {

        private final T defaultValue;

        private Option(T defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** Returns a new option key with the default value. */
        public static <T> Option<T> withDefault(T defaultValue) {
            return new Option<>(defaultValue);
        }
    }
}
