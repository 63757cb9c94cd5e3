// Stand-in for the platform's date formatting helpers.
package com.sun.identity.shared;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Date formatting helpers. */
public final class DateUtils {

    private DateUtils() {
    }

    /** The date in UTC as yyyy-MM-dd'T'HH:mm:ss'Z'. */
    public static String toUTCDateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
