// Stand-in for the maker's utility library: a length of time in a unit.
package org.braledex.util.time;

import java.util.concurrent.TimeUnit;

/** A length of time. */
public final class Duration {

    private final long value;
    private final TimeUnit unit;

    private Duration(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /** A duration of a value in a unit. */
    public static Duration duration(long value, TimeUnit unit) {
        return new Duration(value, unit);
    }

    /** The duration in another unit. */
    public long to(TimeUnit target) {
        return target.convert(value, unit);
    }

    @Override
    public String toString() {
        return value + " " + unit.name().toLowerCase();
    }
}
