/*
 * Parcelable task contract that exposes its arguments as a Bundle.
 */
package com.cyririo.android.server;

import android.os.Bundle;
import android.os.Parcelable;

public interface BackgroundTask extends Parcelable {
	
	Bundle getArgs();
}
