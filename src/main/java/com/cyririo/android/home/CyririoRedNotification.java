/*
 * Holds an unread-item count that is set once at construction and can only be read afterwards.
 */
package com.cyririo.android.home;

public class CyririoRedNotification {

	private int unreadItems;
	
	public CyririoRedNotification(int unreadItems)
	{
		this.unreadItems = unreadItems;
	}

	public int getUnreadItems() {
		return unreadItems;
	}
}
