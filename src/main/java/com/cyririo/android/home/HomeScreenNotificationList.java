/*
 * Builds a list of home-screen notifications from a JSON array, or rebuilds one from a Parcel.
 * writeToParcel and readParcel share one layout: the entry count as an int, then one Bundle per
 * notification as produced by getBundle. Writing and reading must keep this order in step.
 */
package com.cyririo.android.home;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenNotificationList extends ArrayList<HomeScreenNotification> implements Parcelable
{

	private static final long serialVersionUID = -5815033821557949135L;

	/**
	 * Android calls createFromParcel to rebuild a list passed in an Intent or a saved state.
	 */
	public final static Parcelable.Creator<HomeScreenNotificationList> CREATOR = new Parcelable.Creator<HomeScreenNotificationList>() {
		@Override
		public HomeScreenNotificationList createFromParcel(Parcel source) {
			return new HomeScreenNotificationList(source);
		}
		@Override
		public HomeScreenNotificationList[] newArray(int size) {
			return new HomeScreenNotificationList[size];
		}		
	};
	
	public HomeScreenNotificationList(Parcel parcel)
	{
		this.readParcel(parcel);
	}
	public HomeScreenNotificationList()
	{
		super();
	}
	public HomeScreenNotificationList(int initialCapacity)
	{
		super(initialCapacity);
	}
	public HomeScreenNotificationList(JSONArray jobNotificationTypeArray) throws JSONException
	{
		JSONObject jsonNotification = null;
		// Type and count are read but not mapped yet; every entry becomes an empty Apps notification
		for (int i = 0; i<jobNotificationTypeArray.length(); i++)
		{
			// Each element must be a JSON object, and both keys must be present with a string and
			// a numeric value; otherwise JSONException ends the whole constructor.
			jsonNotification = jobNotificationTypeArray.getJSONObject(i);
			String notificationType = jsonNotification.getString("NotificationType");
			int count = jsonNotification.getInt("Count");
			HomeScreenNotification notification = new HomeScreenNotification(HomeScreenNotification.HomeScreenNotificationType.Apps, 0);
			this.add(notification);
		}
	}
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The size goes first so readParcel knows how many bundles follow, and an empty list
		// writes only the 0.
		out.writeInt(this.size());
		for (int i = 0; i<this.size(); i++)
			out.writeBundle(this.get(i).getBundle());
	}
	/**
	 * Reads exactly as writeToParcel wrote: the int count, then that many bundles. Each bundle is
	 * decoded by the Bundle constructor of HomeScreenNotification.
	 */
	private void readParcel(Parcel in)
	{
		int size = in.readInt();
		for (int i = 0; i<size; i++)
		{
			this.add(new HomeScreenNotification(in.readBundle()));
		}
	}

}
