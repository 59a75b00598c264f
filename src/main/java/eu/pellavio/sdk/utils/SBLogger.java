/*
 * Gates Android logging under one fixed tag behind two static switches: d, w and e write only when
 * the public flag is on, and the internal variants only when the internal flag is on.
 */
package eu.pellavio.sdk.utils;

import android.util.Log;

public class SBLogger {
	private static final String LOG_TAG = "PellaVioSDK";
	private static boolean ENABLE_DEBUG = false;
	private static boolean ENABLE_INTERNAL_DEBUB = false;
	
	/**
	 * Inverted: passing true turns public logging off; both flags start false, so nothing is
	 * logged until one is enabled.
	 */
	public static void setSilentMode(boolean enabled) {
		ENABLE_DEBUG = !enabled;
	}
	
	public static void enableInternalLogging(boolean enabled) {
		ENABLE_INTERNAL_DEBUB = enabled;
	}
	
	public static void d(final String msg) {
		if (ENABLE_DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	public static void w(final String msg) {
		if (ENABLE_DEBUG) {
			Log.w(LOG_TAG, msg);
		}
	}
	
	public static void e(final String msg) {
		if (ENABLE_DEBUG) {
			Log.e(LOG_TAG, msg);
		}
	}
	
	public static void internalD(final String msg) {
		if (ENABLE_INTERNAL_DEBUB) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	public static void internalW(final String msg) {
		if (ENABLE_INTERNAL_DEBUB) {
			Log.w(LOG_TAG, msg);
		}
	}
	
	public static void internalE(final String msg) {
		if (ENABLE_INTERNAL_DEBUB) {
			Log.e(LOG_TAG, msg);
		}
	}
}
