package com.cyririo.android;

import android.view.View;

/**
 * Base of the mission screens. The notification, event bus and toolbar handling is the one of
 * NotificationActionBarActivity; this adds the click listener type the mission screens name.
 */
public abstract class BaseActivity extends NotificationActionBarActivity {

	public interface OnClickListener extends View.OnClickListener {
	}
}
