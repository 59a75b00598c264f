/*
 * Represents one team member's result in an audit report, filled by Gson from the SerializedName
 * keys and passed between Android components as a Parcelable. Apart from accessors, the class only
 * converts itself to and from a Parcel through writeToParcel, the private Parcel constructor and
 * CREATOR.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Team member entry in an audit report
 */
public class AuditReportUser implements Parcelable
{
	/**
	 * Built from the simple class name, giving the key AuditReportUserextraUsers.
	 */
	public static final String EXTRA_USERS = AuditReportUser.class.getSimpleName() + "extraUsers";
	@SerializedName("UserId")
	private int userId;
	/**
	 * Boxed, so it stays null when the JSON has no OverallScore.
	 */
	@SerializedName("OverallScore")
	private Double score;
	@SerializedName("Position")
	private String position;
	/**
	 * Primitive int, so an absent SubPosition reads as 0.
	 */
	@SerializedName("SubPosition")
	private int subPosition;
	@SerializedName("FirstName")
	private String firstName;
	@SerializedName("LastName")
	private String lastName;
	/**
	 * Filled from the JSON key Photo, even though the field name differs from the key.
	 */
	@SerializedName("Photo")
	private String amazonPhoto;


	/**
	 * Failed outcome ids, each an int of the same type that AuditReport.getFailedOutcome takes.
	 */
	@SerializedName("FailedOutcomes")
	private ArrayList<Integer> failedOutcomesIds;

	/**
	 * Gson uses this constructor and then sets the fields directly.
	 */
	public AuditReportUser()
	{
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public Double getScore()
	{
		return score;
	}

	public void setScore(Double score)
	{
		this.score = score;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public int getSubPosition()
	{
		return subPosition;
	}

	public void setSubPosition(int subPosition)
	{
		this.subPosition = subPosition;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public ArrayList<Integer> getFailedOutcomesIds()
	{
		return failedOutcomesIds;
	}

	public void setFailedOutcomesIds(ArrayList<Integer> failedOutcomesIds)
	{
		this.failedOutcomesIds = failedOutcomesIds;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the Parcel constructor. score is written as a boxed value, so
		// it may be null when parcelled.
		dest.writeInt(this.userId);
		dest.writeValue(this.score);
		dest.writeString(this.position);
		dest.writeInt(this.subPosition);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.amazonPhoto);
		// The whole list is written through Java serialization. ArrayList and Integer are both
		// Serializable, and a null list reads back as null.
		dest.writeSerializable(this.failedOutcomesIds);
	}

	private AuditReportUser(Parcel in)
	{
		this.userId = in.readInt();
		// Read back as a boxed double, so a null score stays null after unparcelling.
		this.score = (Double) in.readValue(Double.class.getClassLoader());
		this.position = in.readString();
		this.subPosition = in.readInt();
		this.firstName = in.readString();
		this.lastName = in.readString();
		this.amazonPhoto = in.readString();
		this.failedOutcomesIds = (ArrayList<Integer>) in.readSerializable();
	}

	public String getAmazonPhoto()
	{
		return amazonPhoto;
	}

	public void setAmazonPhoto(String amazonPhoto)
	{
		this.amazonPhoto = amazonPhoto;
	}

	/**
	 * Lets Android rebuild users from a Parcel, including inside typed lists and arrays.
	 */
	public static final Parcelable.Creator<AuditReportUser> CREATOR = new Parcelable.Creator<AuditReportUser>()
	{
		public AuditReportUser createFromParcel(Parcel source)
		{
			return new AuditReportUser(source);
		}

		public AuditReportUser[] newArray(int size)
		{
			return new AuditReportUser[size];
		}
	};
}
