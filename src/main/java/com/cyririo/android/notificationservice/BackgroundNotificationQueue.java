package com.cyririo.android.notificationservice;

import com.cyririo.android.services.ActivityNotification;

/**
 * Holds at most one notification. Later arrivals are merged into this single slot by compare
 * instead of waiting behind it.
 */
public class BackgroundNotificationQueue {

	private ActivityNotification notification;
	
	public ActivityNotification peek() {
		return notification;
	}
	
	public ActivityNotification pop() {
		ActivityNotification n = notification;
		notification = null;
		return n;
	}
	
	public void clear() {
		notification = null;
	}
	
	public void add(ActivityNotification notification) {
		if (this.notification == null) {
			this.notification = notification;
		}
		else {
			// Decide which of the two notifications is kept
			ActivityNotification n = compare(this.notification, notification);
			this.notification = n;
		}
	}
	
	/**
	 * A mission notification replaces a held mission notification. Anything else loses to what is
	 * held, so a held non-mission notification keeps the slot until pop or clear.
	 */
	private ActivityNotification compare(ActivityNotification a, ActivityNotification b) {
		
		switch(a.type) {
		case MissionCreated:
			switch(b.type) {
			case MissionCreated:
			case MissionStatusChanged:
				// Either a new mission or reset the current one
				return b;
			}
			
			// Any other notification that comes while we still have a mission created is ignored
			
			break;
		case MissionStatusChanged:
				
			switch(b.type) {
			case MissionCreated:
			case MissionStatusChanged:
				// Either a new mission or reset the current one
				return b;
			}
			break;
				
		}
		
		return a;
	}
}
