// Stand-in for the platform's time source: a clock that tests may replace.
package org.braledex.openam.utils;

import java.time.Clock;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The server's time source. */
public final class Time {

    private static volatile Clock clock = Clock.systemUTC();

    private Time() {
    }

    /** Replaces the clock, e.g. with a fixed one in tests. */
    public static void setClock(Clock newClock) {
        clock = newClock;
    }

    /** The clock. */
    public static Clock getClock() {
        return clock;
    }

    /** The current time in milliseconds. */
    public static long currentTimeMillis() {
        return clock.millis();
    }

    /** The current instant. */
    public static Instant instant() {
        return clock.instant();
    }

    /** The current time as a Date. */
    public static Date newDate() {
        return new Date(currentTimeMillis());
    }

    /** A Date at the given milliseconds. */
    public static Date newDate(long millis) {
        return new Date(millis);
    }

    /** A calendar at the current time. */
    public static Calendar getCalendarInstance() {
        return getCalendarInstance(TimeZone.getDefault(), Locale.getDefault());
    }

    /** A calendar at the current time in a zone and locale. */
    public static Calendar getCalendarInstance(TimeZone zone, Locale locale) {
        Calendar calendar = Calendar.getInstance(zone, locale);
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }
}
