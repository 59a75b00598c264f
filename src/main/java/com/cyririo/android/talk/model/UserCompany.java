/*
 * Models a company linked to a user, with id, name, short name, active flag and logo address. It
 * moves through Gson by its SerializedName keys, through org.json by the JSONObject constructor
 * and toJson, and through Parcel. Parcel writing and reading share one fixed order: id, name,
 * short name, active flag, logo.
 */
package com.cyririo.android.talk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCompany
  implements Parcelable
{
  public static final Creator<UserCompany> CREATOR = new Creator()
  {
    public UserCompany[] newArray(int size)
    {
      return new UserCompany[size];
    }

    public UserCompany createFromParcel(Parcel source)
    {
      return new UserCompany(source);
    }
  };
  /**
   * Built from the simple class name, so the key is UserCompanyextraId.
   */
  public static final String EXTRA_ID = UserCompany.class.getSimpleName() + "extraId";

  /**
   * Starts as false; Gson may still leave it null when IsActive is missing.
   */
  @SerializedName("IsActive")
  private Boolean isActive = Boolean.valueOf(false);

  @SerializedName("CompanyLogo")
  private String logoUri;

  @SerializedName("Name")
  private String name;

  @SerializedName("Id")
  private int id;

  @SerializedName("ShortName")
  private String shortName;

  /**
   * The short name and logo stay null.
   */
  public UserCompany(int id, String name)
  {
    this.id = id;
    this.name = name;
    this.isActive = false;
  }

  public UserCompany(int id, String name, String shortName)
  {
    this.id = id;
    this.shortName = shortName;
    this.name = name;
    this.isActive = false;
  }

  public UserCompany(Parcel parcel)
  {
    readFromParcel(parcel);
  }

  /**
   * Missing keys give defaults rather than nulls: empty strings, 0 for the id and false for the
   * flag.
   */
  public UserCompany(JSONObject object)
  {
    this.name = object.optString("Name");
    this.shortName = object.optString("ShortName");
    this.id = object.optInt("Id");
    this.isActive = Boolean.valueOf(object.optBoolean("IsActive"));
    // Reads the logo from LogoUri, the same key toJson writes.
    this.logoUri = object.optString("LogoUri");
  }

  public int describeContents()
  {
    return 0;
  }

  public String getLogoUri()
  {
    return this.logoUri;
  }

  public String getName()
  {
    return this.name;
  }

  public String getShortName()
  {
    return this.shortName;
  }

  /**
   * Returns a boxed Boolean, so unboxing a null result throws NullPointerException.
   */
  public Boolean getIsActive()
  {
    return this.isActive;
  }

  public int getId()
  {
    return this.id;
  }

  public void setLogoUri(String logoUri)
  {
    this.logoUri = logoUri;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setShortName(String shortName)
  {
    this.shortName = shortName;
  }

  /**
   * A null set here comes back as false after a parcel round trip, because readFromParcel never
   * produces null.
   */
  public void setIsActive(Boolean isActive)
  {
    this.isActive = isActive;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  /**
   * A null isActive is written as false. It is stored as an int, and
   * readFromParcel treats any nonzero value as true.
   */
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.id);
    parcel.writeString(this.name);
    parcel.writeString(this.shortName);
    parcel.writeInt(Boolean.TRUE.equals(this.isActive) ? 1 : 0);
    parcel.writeString(this.logoUri);
  }

  /**
   * Called only from the Parcel constructor, and it must keep writeToParcel's order.
   */
  private void readFromParcel(Parcel parcel)
  {
    this.id = parcel.readInt();
    this.name = parcel.readString();
    this.shortName = parcel.readString();
    this.isActive = Boolean.valueOf(parcel.readInt() != 0);
    this.logoUri = parcel.readString();
  }

  public JSONObject toJson()
    throws JSONException
  {
    JSONObject object = new JSONObject();
    // The id is boxed from an int, so putOpt always writes it.
    object.putOpt("Id", Integer.valueOf(this.id));
    object.put("Name", this.name);
    object.put("ShortName", this.shortName);
    // A null isActive makes put remove the IsActive key, and the JSON constructor then reads
    // false.
    object.put("IsActive", this.isActive);
    // putOpt leaves LogoUri out when logoUri is null.
    object.putOpt("LogoUri", this.logoUri);
    return object;
  }

  public String toString()
  {
    return "UserCompany{name='" + this.name + '\'' + ", shortName='" + this.shortName + '\'' + ", isActive=" + this.isActive + ", id=" + this.id + ", logoUri='" + this.logoUri + '\'' + '}';
  }
}
