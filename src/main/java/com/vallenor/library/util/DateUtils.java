package com.vallenor.library.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

/**
 * Dates as shown in lists and detail screens, in the device's locale and time zone. A null date
 * gives the empty string.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** e.g. "Jun 1, 2025" */
    public static String formatMediumDate(Context context, Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** e.g. "6/1/25" */
    public static String formatShortDate(Context context, Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /** e.g. "Jun 1, 2025, 9:00 AM" */
    public static String formatMediumDateTime(Context context, Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** The start of an event with its weekday, e.g. "Sun, Jun 1, 2025, 9:00 AM". */
    public static String formatEventStartMediumDateTime(Context context, Date date) {
        if (date == null) {
            return "";
        }
        int flags = android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY | android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_SHOW_TIME
                | android.text.format.DateUtils.FORMAT_ABBREV_ALL;
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(), flags);
    }
}
