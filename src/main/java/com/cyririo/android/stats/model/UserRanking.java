/*
 * One leaderboard row: a user id, two ranks, a name, a stat value and a photo string. It can be
 * built from JSON, from a Parcel, or from direct values. The adapter orders and pages rows by
 * positionRank and shows displayedRank, which is read from "TopRank".
 */
package com.cyririo.android.stats.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRanking implements Parcelable {
	
	public long userId;
	public long positionRank;
	public long displayedRank;
	
	public String firstName;
	public String lastName;
	public Double statValue;
	private String photo;

	/**
	 * Every key is required; any missing key throws JSONException.
	 */
	public UserRanking(JSONObject jo) throws JSONException {
		this.userId = jo.getLong("UserId");
		this.positionRank = jo.getLong("PositionRank");
		this.displayedRank = jo.getLong("TopRank");
		this.firstName = jo.getString("FirstName");
		this.lastName = jo.getString("LastName");
		this.statValue = jo.getDouble("StatValue");
		this.photo = jo.getString("Photo");
	}
	
	/**
	 * Reads fields in the same order that writeToParcel writes them.
	 */
	public UserRanking(Parcel in) {
		this.userId = in.readLong();
		this.positionRank = in.readLong();
		this.displayedRank = in.readLong();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.statValue = in.readDouble();
		this.photo = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeLong(positionRank);
		dest.writeLong(displayedRank);
		dest.writeString(firstName);
		dest.writeString(lastName);
		// statValue is unboxed here, so a null value throws NullPointerException.
		dest.writeDouble(statValue);
		dest.writeString(photo);
	}
	
    public static Parcelable.Creator<UserRanking> CREATOR = new Parcelable.Creator<UserRanking>() {
	    public UserRanking createFromParcel(Parcel in) {
	        return new UserRanking(in);
	    }

	    public UserRanking[] newArray(int size) {
	        return new UserRanking[size];
    	}
	};
	
	/**
	 * Both positionRank and displayedRank take the same userRank value.
	 */
	public UserRanking(int userId, int userRank, String first, String last, double statValue, String photo) {
		this.userId = userId;
		this.displayedRank = this.positionRank = userRank;
		this.firstName = first;
		this.lastName = last;
		this.statValue = statValue;
		this.photo = photo;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public void setPhoto(String photo) {
		this.photo = photo;
	}

}
