/*
 * Shared action prefix and extra key; the numeric activity type is appended to the prefix.
 */
package com.cyririo.android.notificationservice;

public class ServiceIntents {
	public static final String NOTIFICATION_INTENT = "com.cyririo.android.notification_intent";
	public static final String NOTIFICATION_DATA = "com.cyririo.android.notification_data_extra";
}
