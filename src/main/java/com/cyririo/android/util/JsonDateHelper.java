package com.cyririo.android.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as the server's JSON carries them: ISO-8601 text, "yyyy-MM-dd'T'HH:mm:ss". Dates the app
 * writes for itself and stores (parseDate(Date)/parseDate(long)) are in the device's zone without
 * a zone designator, like the server's createdDate strings they are compared with; dates sent as
 * event times (parseDateToGMT) are in UTC and end in "Z". parseDate(String) reads both, with or
 * without fractions of a second or an offset; text without a zone is read as device time.
 */
public class JsonDateHelper {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final DateTimeFormatter GMT_FORMATTER = DateTimeFormat.forPattern(DATE_FORMAT + "'Z'").withZoneUTC();
    private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser();

    /**
     * @return null for null or text that is not an ISO-8601 date
     */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return PARSER.withZone(deviceZone()).parseDateTime(date.trim()).toDate();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String parseDate(Date date) {
        return DateTimeFormat.forPattern(DATE_FORMAT).withZone(deviceZone()).print(date.getTime());
    }

    public static String parseDate(long millis) {
        return parseDate(new Date(millis));
    }

    public static String parseDateToGMT(Date date) {
        return GMT_FORMATTER.print(date.getTime());
    }

    public static long toMillis(String date) {
        return parseDate(date).getTime();
    }

    /**
     * The device time corrected to the server's: moved by the server time offset (UserAccountInfo,
     * seconds) and back by the clock change the user made since boot (TimeChangedReceiver's
     * cheating offset, ms).
     */
    public static Date adjustDate(Date date) {
        return new Date(date.getTime() + getOffsetMillis());
    }

    public static DateTime adjustDate(DateTime date) {
        return date.plus(getOffsetMillis());
    }

    /** Read each time, since the user can change the device's zone while the app runs. */
    private static DateTimeZone deviceZone() {
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    private static long getOffsetMillis() {
        return PreferencesHelper.getServerTimeOffset() * 1000L - PreferencesHelper.getTimeCheatingOffset(null);
    }
}
