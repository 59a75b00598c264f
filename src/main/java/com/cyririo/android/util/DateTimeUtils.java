package com.cyririo.android.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Localized "when" texts, built on android.text.format.DateUtils.
 */
public class DateTimeUtils {

    private static DateTimeUtils instance;

    private final Context context;

    private DateTimeUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DateTimeUtils getInstance(Context context) {
        if (instance == null) {
            instance = new DateTimeUtils(context);
        }
        return instance;
    }

    /**
     * How long ago the time was, such as "5 minutes ago" or "Yesterday"; the date itself once it
     * is more than a week old.
     */
    public String getTimeDiffString(long millis) {
        return DateUtils.getRelativeTimeSpanString(context, millis).toString();
    }

    public static String formatDateTime(Context context, long millis, int flags) {
        return DateUtils.formatDateTime(context, millis, flags);
    }

    public static CharSequence getRelativeTimeSpanString(long time, long now, long minResolution, int flags) {
        return DateUtils.getRelativeTimeSpanString(time, now, minResolution, flags);
    }

    public static boolean isToday(long millis) {
        return DateUtils.isToday(millis);
    }

    public static boolean isYesterday(long millis) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(millis);
        return day.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }
}
