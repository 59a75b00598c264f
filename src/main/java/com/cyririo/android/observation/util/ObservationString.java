/*
 * Gathers shared string constants: answer type keys, requirement levels, date patterns and tag
 * type names.
 */
package com.cyririo.android.observation.util;

public class ObservationString {
    public static final String CAMERA_REQUEST_CODE = "101";

    public static final String DATE_CHOICE = "DATE";
    public static final String TIME_CHOICE = "TIME";
    public static final String RANGE_CHOICE = "RANGE";
    public static final String TEXT_CHOICE = "TEXT";
    public static final String MULTIPLE_CHOICE = "MULTIPLE_CHOICE";
    public static final String SINGLE_CHOICE = "SINGLE_CHOICE";
    public static final String REQUIRED = "REQUIRED";
    public static final String OPTIONAL = "OPTIONAL";
    public static final String NOT_ALLOWED = "NOT_ALLOWED";

    // format used for date in AnswerConfig date choice
    public static final String ANSWER_CONFIG_DATE = "yyyy-MM-dd";
    /**
     * Matches the layout that java.util.Date.toString produces, so strings made that way can be
     * parsed back with this pattern.
     */
    public static final String LOCAL_DATE_FORMAT = "EEE MMM d HH:mm:ss z yyyy";

    /**
     * The doubled single quote is an escaped literal apostrophe, printed just before the two-digit
     * year.
     */
    public static final String DISPLAY_DATE_FORMAT = "EEE, MMM d, ''yy";
    /**
     * SSS adds milliseconds, and Z prints the zone offset as a sign and four digits with no colon.
     */
    public static final String ISO_DATE_FORMAT =  "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * The value is AIRCRAFT even though the constant is named TAG_TAIL, so searches for this tag
     * must use the value.
     */
    public static final String TAG_TAIL = "AIRCRAFT";
    public static final String TAG_USER = "USER";
    public static final String TAG_MISSION_TYPE = "MISSION_TYPE";
    public static final String TAG_GATE = "GATE";
    public static final String TAG_FLIGHT = "FLIGHT";
    public static final String TAG_BUSINESS_PARTNER = "BUSINESS_PARTNER";
}
