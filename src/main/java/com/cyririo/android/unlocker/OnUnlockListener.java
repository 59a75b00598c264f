/*
 * Callback run with the slider view once its handle passes the unlock point.
 */
package com.cyririo.android.unlocker;

public interface OnUnlockListener {
	public void OnUnlock(SlideToUnlockView slideToUnlockView);
}
