// Stand-in for the platform's time helpers.
package org.braledex.openam.utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Time helpers. */
public final class TimeUtils {

    /** The UTC zone. */
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private TimeUtils() {
    }

    /** A UTC calendar at a time since the epoch given in a unit. */
    public static Calendar fromUnixTime(long time, TimeUnit unit) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.setTimeInMillis(unit.toMillis(time));
        return calendar;
    }
}
