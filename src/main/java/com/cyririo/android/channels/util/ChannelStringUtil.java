/*
 * Holds shared keys, date patterns and limits for the channel screens, and a test that tells user
 * posts apart from system post types.
 */
package com.cyririo.android.channels.util;

public class ChannelStringUtil {
    public static final String EMAIL = "email";

    /**
     * Number of posts asked for per page when fetching channel messages.
     */
    public static final int POST_MESSAGES_FETCH_LIMIT = 50;
    public static final String ACTION_KEY = "action_key";
    public static final String ACTION_CREATE_DIRECT = "create_direct";
    public static final String ACTION_OPEN_CHANNEL = "open_channel";
    public static final String OPEN_CREATE_CHANNEL_FROM_PROFILE = "open_search";
    public static final String ACTION_FROM_PUSH = "from_push";
    public static final String NO_NAME_PHOTO = "users/no_photo.png";

    /**
     * 12-hour clock with two-digit hour and minute followed by the AM or PM marker.
     */
    public static final String DATE_FORMAT_HH_MM_AM_PM = "hh:mm a";
    /**
     * Abbreviated month name, two-digit day, comma, then four-digit year.
     */
    public static final String DATE_FORMAT_MMM_DD_YYYY = "MMM dd, yyyy";

    public static final String MATTER_MOST_PASS = "YOUR_MATTER_MOST_PASSWORD";

    /**
     * Returns false for the eleven system types listed and true for any other string, so an
     * unknown new system type counts as a user post; type must not be null because equals is
     * called on it.
     */
    public static boolean isUserTypePost(String type) {
        return !type.equals("system_join_leave")
                && !type.equals("system_join_channel")
                && !type.equals("system_leave_channel")
                && !type.equals("system_add_to_channel")
                && !type.equals("system_remove_from_channel")
                && !type.equals("system_add_remove")
                && !type.equals("system_header_change")
                && !type.equals("system_displayname_change")
                && !type.equals("system_purpose_change")
                && !type.equals("system_channel_deleted")
                && !type.equals("system_ephemeral");
    }
}
