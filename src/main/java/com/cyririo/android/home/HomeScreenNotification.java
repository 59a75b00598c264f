/*
 * Adds a notification type to the inherited unread count, and turns both values into a Bundle and
 * back so a notification can travel inside a Parcel. The Bundle keeps the count under "count" and
 * the enum ordinal under "typeIndex", so the two constructors and getBundle must use the same
 * keys.
 */
package com.cyririo.android.home;

import android.os.Bundle;

public class HomeScreenNotification extends CyririoRedNotification
{
	private HomeScreenNotificationType notificationType;
	
	public static enum HomeScreenNotificationType
	{
		Unknown,
		News,
		Inbox,
		Bulletins,
		Stats,
		Apps,
		Awards,
		ProfileUpdates
	}
	public HomeScreenNotification(HomeScreenNotificationType notificationType, int unreadItems)
	{
		super(unreadItems);
		this.notificationType = notificationType;
	}
	public HomeScreenNotification(Bundle bundle)
	{
		super(bundle.getInt("count"));
		// The ordinal indexes values(), so reordering or inserting enum constants changes which
		// type an already written Bundle decodes to. A missing key reads as 0 and gives Unknown,
		// and an index past the last constant throws ArrayIndexOutOfBoundsException.
		this.notificationType = HomeScreenNotificationType.values()[bundle.getInt("typeIndex")];
	}
	public Bundle getBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("count", this.getUnreadItems());
		bundle.putInt("typeIndex", this.notificationType.ordinal());
		return bundle;
	}
	public HomeScreenNotificationType getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(HomeScreenNotificationType notificationType) {
		this.notificationType = notificationType;
	}
}
