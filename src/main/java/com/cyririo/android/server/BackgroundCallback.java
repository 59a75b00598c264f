/*
 * Callback contract for handing a UserTrackingTask off to be run in the background.
 */
package com.cyririo.android.server;

public interface BackgroundCallback {
	public void executeInBackground(UserTrackingTask task);
}
