/*
 * Contract for a view that shows, reads and clears a notification count.
 */
package com.cyririo.android;

public interface NotifiableView {
	public void setNotificationCount(int updateCount);
	public int getNotificationCount();
	public void clearNotifications();
}
