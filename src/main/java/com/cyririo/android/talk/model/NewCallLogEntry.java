/*
 * Describes a call record by caller id, callee id, creation date string and duration, ready to be
 * sent on. It can be serialized three ways: Gson uses the annotations, toJson uses the same key
 * names, and Parcel carries it between components. EXTRA_ENTRY is a key string kept with the type.
 */
package com.cyririo.android.talk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCallLogEntry
  implements Parcelable
{
  public static final Creator<NewCallLogEntry> CREATOR = new Creator()
  {
    public NewCallLogEntry createFromParcel(Parcel source)
    {
      return new NewCallLogEntry(source);
    }

    public NewCallLogEntry[] newArray(int size)
    {
      return new NewCallLogEntry[size];
    }
  };
  public static final String EXTRA_ENTRY = "com.cyririo.android.talk.models.newcalllogentry";

  @SerializedName("CalleeUserId")
  public int calleeUserId;

  @SerializedName("CallerUserId")
  public int callerUserId;

  @SerializedName("CreationDate")
  public String date;

  @SerializedName("Duration")
  public int duration;

  public NewCallLogEntry()
  {
  }

  public NewCallLogEntry(int callerUserId, int calleeUserId, String date, int duration)
  {
    this.callerUserId = callerUserId;
    this.calleeUserId = calleeUserId;
    this.date = date;
    this.duration = duration;
  }

  /**
   * Reads the callee before the caller, in the order writeToParcel writes them. Changing only one
   * side would swap the two user ids.
   */
  protected NewCallLogEntry(Parcel parcel)
  {
    this.calleeUserId = parcel.readInt();
    this.callerUserId = parcel.readInt();
    this.date = parcel.readString();
    this.duration = parcel.readInt();
  }

  public int describeContents()
  {
    return 0;
  }

  /**
   * The keys repeat the SerializedName values, so the JSON built here and Gson's output share
   * field names. Putting a null date removes the CreationDate key.
   */
  public JSONObject toJson()
    throws JSONException
  {
    JSONObject object = new JSONObject();
    object.put("CalleeUserId", this.calleeUserId);
    object.put("CallerUserId", this.callerUserId);
    object.put("CreationDate", this.date);
    object.put("Duration", this.duration);
    return object;
  }

  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.calleeUserId);
    parcel.writeInt(this.callerUserId);
    parcel.writeString(this.date);
    parcel.writeInt(this.duration);
  }
}
