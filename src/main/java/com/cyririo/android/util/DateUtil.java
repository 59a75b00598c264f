package com.cyririo.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date arithmetic and the date texts of URLs and screens. Query-string dates use the same
 * "yyyy-MM-dd'T'HH:mm:ss" form as JsonDateHelper.
 */
public class DateUtil {

    /** For android.text.format.DateFormat: 24-hour time. */
    public static final String HOUR_FORMAT = "kk:mm";
    /** For android.text.format.DateFormat. */
    public static final String MONTH_DAY_YEAR_FORMAT = "MM/dd/yyyy";

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static String convertDateToDateTimeString(Date date) {
        return convertDateToDateTimeString(date, TimeZone.getDefault());
    }

    public static String convertDateToDateTimeString(Date date, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String getDateFromDaysAgoAsString(TimeZone timeZone, int days) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return convertDateToDateTimeString(calendar.getTime(), timeZone);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour up; a negative value (overdue) gets a leading
     * "-". For example 75 gives "1:15", 3725 gives "1:02:05" and -30 gives "-0:30".
     */
    public static String formatTimeSeconds(int seconds) {
        String sign = seconds < 0 ? "-" : "";
        int total = Math.abs(seconds);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int secs = total % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, secs);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, secs);
    }

    /**
     * Sets seconds and milliseconds to zero, moving to the next minute from 30 seconds on. The
     * same calendar is returned.
     */
    public static Calendar roundToClosestMinute(Calendar calendar) {
        if (calendar.get(Calendar.SECOND) >= 30) {
            calendar.add(Calendar.MINUTE, 1);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** first minus second, in milliseconds: positive when first is later. */
    public static long computeDateDifferences(Date first, Date second) {
        return first.getTime() - second.getTime();
    }

    public static Date adjutstDate(long millis, long offsetMillis) {
        return new Date(millis + offsetMillis);
    }

    public static long currentDateToSeconds(TimeZone timeZone) {
        return Calendar.getInstance(timeZone).getTimeInMillis() / 1000;
    }

    public static long currentUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static long toUnixTimeStamp(long millis) {
        return millis / 1000;
    }

    public static long toMillisecondsFromSeconds(int seconds) {
        return seconds * 1000L;
    }

    public static long toMillisecondsFromMinutes(int minutes) {
        return minutes * 60 * 1000L;
    }
}
