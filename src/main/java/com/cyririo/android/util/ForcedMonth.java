package com.cyririo.android.util;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationFieldType;
import org.joda.time.field.DelegatedDateTimeField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month of year for Joda formatters (DateTimeFormatterBuilder.appendText/appendShortText) whose
 * text is forced to the stand-alone month name of the locale ("LLLL"/"LLL"), the form a month
 * takes when printed on its own or before the day, as in "March 5, 2017". Joda's own month text
 * is the form used inside a full date, which in some languages is declined ("5 марта").
 */
public class ForcedMonth extends DateTimeFieldType {

    public ForcedMonth() {
        super("monthOfYear");
    }

    @Override
    public DurationFieldType getDurationType() {
        return DurationFieldType.months();
    }

    @Override
    public DurationFieldType getRangeDurationType() {
        return DurationFieldType.years();
    }

    @Override
    public DateTimeField getField(Chronology chronology) {
        return new DelegatedDateTimeField(chronology.monthOfYear()) {
            @Override
            public String getAsText(long instant, Locale locale) {
                return monthName(get(instant), "LLLL", locale);
            }

            @Override
            public String getAsShortText(long instant, Locale locale) {
                return monthName(get(instant), "LLL", locale);
            }
        };
    }

    private static String monthName(int month, String pattern, Locale locale) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000, month - 1, 1);
        return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(calendar.getTime());
    }
}
