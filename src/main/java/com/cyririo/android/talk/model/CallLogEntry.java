/*
 * Holds one call-history record that Gson fills from server fields such as CreationDate, Duration
 * and Type, and passes it between Android components as a Parcelable. The getters work out
 * direction and status instead of returning the stored fields. Direction comes from the type
 * number and status from the duration. The stored direction and status fields are read only by
 * toString and, for direction, by writeToParcel.
 */
package com.cyririo.android.talk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.profile.model.CompanyUserProfile;

public class CallLogEntry
  implements Parcelable
{
  /**
   * Android rebuilds entries through this CREATOR, which hands each parcel to the Parcel
   * constructor.
   */
  public static final Creator<CallLogEntry> CREATOR = new Creator()
  {
    public CallLogEntry[] newArray(int size)
    {
      return new CallLogEntry[size];
    }

    public CallLogEntry createFromParcel(Parcel source)
    {
      return new CallLogEntry(source);
    }
  };

  @SerializedName("CreationDate")
  private String callDate;
  /**
   * Null unless the setter or the Parcel constructor sets it; getCallDirection never reads it.
   */
  private Phone.CallDirection callDirection;
  /**
   * Written by setCallStatus but not read by getCallStatus, which works from duration alone; only
   * toString shows it.
   */
  private Phone.CallStatus callStatus;

  @SerializedName("CallingUser")
  private CompanyUserProfile callingUser;

  @SerializedName("Duration")
  private int duration;

  @SerializedName("CurrentUserPhoneNumber")
  private String currentUserPhoneNumber;

  /**
   * Used as an index into Phone.CallDirection: 0 gives None, 1 gives Incoming and 2 gives
   * Outgoing.
   */
  @SerializedName("Type")
  private int type;

  public CallLogEntry()
  {
  }

  public CallLogEntry(CompanyUserProfile callingUser, String callDate)
  {
    this.callingUser = callingUser;
    this.callDate = callDate;
  }

  /**
   * Enums come back from their ordinals, so reordering the constants in Phone would change what a
   * parcel decodes to.
   */
  public CallLogEntry(Parcel parcel)
  {
    this.callingUser = ((CompanyUserProfile)parcel.readParcelable(CompanyUserProfile.class.getClassLoader()));
    this.callDate = parcel.readString();
    // An ordinal of 2 gives Outgoing here, but getCallDirection still answers from type.
    this.callDirection = Phone.CallDirection.values()[parcel.readInt()];
    // The status goes through the setter into callStatus, which getCallStatus does not consult.
    setCallStatus(Phone.CallStatus.values()[parcel.readInt()]);
    this.duration = parcel.readInt();
    this.currentUserPhoneNumber = parcel.readString();
    this.type = parcel.readInt();
  }

  public int describeContents()
  {
    return 0;
  }

  public String getCallDate()
  {
    return this.callDate;
  }

  // The direction is derived from the server-provided type, not the stored field
  public Phone.CallDirection getCallDirection()
  {
    // For example, type 1 gives Incoming, and a type outside 0 to 2 throws
    // ArrayIndexOutOfBoundsException.
    return Phone.CallDirection.values()[this.type];
  }

  // A call with a positive duration counts as answered
  public Phone.CallStatus getCallStatus()
  {
    // A duration of 45 gives Completed, while 0 or a negative duration gives NoAnswer, so None is
    // never returned.
    return this.duration > 0 ? Phone.CallStatus.Completed : Phone.CallStatus.NoAnswer;
  }

  public CompanyUserProfile getCallingUser()
  {
    return this.callingUser;
  }

  public String getCurrentUserPhoneNumber()
  {
    return this.currentUserPhoneNumber;
  }

  public int getDuration()
  {
    return this.duration;
  }

  public int getType()
  {
    return this.type;
  }

  public void setCallDate(String callDate)
  {
    this.callDate = callDate;
  }

  public void setCallDirection(Phone.CallDirection callDirection)
  {
    this.callDirection = callDirection;
  }

  public void setCallStatus(Phone.CallStatus callStatus)
  {
    this.callStatus = callStatus;
  }

  public void setCallingUser(CompanyUserProfile callingUser)
  {
    this.callingUser = callingUser;
  }

  public void setCurrentUserPhoneNumber(String currentUserPhoneNumber)
  {
    this.currentUserPhoneNumber = currentUserPhoneNumber;
  }

  public void setDuration(int duration)
  {
    this.duration = duration;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public String toString()
  {
    return "CallLogEntry{callingUser=" + this.callingUser + ", currentUserPhoneNumber='" + this.currentUserPhoneNumber + '\'' + ", callDate='" + this.callDate + '\'' + ", callDirection=" + this.callDirection + ", callStatus=" + this.callStatus + ", duration=" + this.duration + ", type=" + this.type + '}';
  }

  /**
   * Order must match the Parcel constructor: user, date, direction, status, duration, number, type.
   * When callDirection is null, the direction derived from the type is written instead.
   */
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeParcelable(this.callingUser, flags);
    parcel.writeString(this.callDate);
    // With callDirection null and type 2, this writes 2, the ordinal of Outgoing.
    parcel.writeInt((this.callDirection != null ? this.callDirection : getCallDirection()).ordinal());
    // The duration-derived status is written rather than callStatus, so the rebuilt copy's
    // toString shows Completed or NoAnswer.
    parcel.writeInt(getCallStatus().ordinal());
    parcel.writeInt(this.duration);
    parcel.writeString(this.currentUserPhoneNumber);
    parcel.writeInt(this.type);
  }
}
