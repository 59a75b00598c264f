/*
 * Per-position notification counters that an adapter exposes for reading and changing.
 */
package com.cyririo.android.profile.model.controller;

public interface NotifiableAdapter {
	public int getNotificationCount(int position);
	public void setNotificationCount(int position, int value);
}
