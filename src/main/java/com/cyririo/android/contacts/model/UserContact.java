/*
 * Represents a contact in three forms: an ORMLite row keyed by Id, a Gson-mapped object using
 * capitalized keys such as "Id" and "FirstName", and a ServiceObject built from a Parcel or JSON
 * through CREATOR. Only Id, Email, the two names, activeCompanyId and amazonPhoto are persisted.
 * isOnline is carried in parcels and read from JSON but never written to JSON. companyName,
 * jobTitle, airportCode, phoneNumber and isPending live only in memory. Equality and the hash code
 * use Id alone, so sets and maps treat contacts with the same id as one entry.
 */
package com.cyririo.android.contacts.model;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.server.ServiceObject;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.StringUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class UserContact implements ServiceObject {

	public static final String EXTRA_AMAZON_PHOTO = "extraAmazonPhoto";
	public static final String EXTRA_ID = "com.cyririo.android.intent.extra.user_id";
	public static final String EXTRA_CONTACT = "com.cyririo.android.contacts.model.contact";

	public static final String EXTRA_PASSWORD_HASH = "com.cyririo.android.intent.extra.password-hash";
	public static final String EXTRA_PATTERN_HASH = "com.cyririo.android.intent.extra.pattern-hash";

	/**
	 * The field names are capitalized to match the service keys. ORMLite names a column after its
	 * field by default, which is why USER_ID_COLUMN must equal this name.
	 */
	@SerializedName("Id")
	@DatabaseField(id = true)
	private int Id = 0;
	@SerializedName("Email")
	@DatabaseField
	private String Email;
	@SerializedName("LastName")
	@DatabaseField
	private String LastName;
	@SerializedName("FirstName")
	@DatabaseField
	private String FirstName;
	@SerializedName("ActiveCompanyId")
	@DatabaseField
	private int activeCompanyId = 0;
	@SerializedName("AmazonPhoto")
	@DatabaseField
	private String amazonPhoto;
	@SerializedName("IsOnline")
	private boolean isOnline;
	@SerializedName("CompanyName")
	private String companyName;
	@SerializedName("JobTitle")
	private String jobTitle;
	@SerializedName("AirportCode")
	private String airportCode;
	@SerializedName("PhoneNumber")
	private String phoneNumber;
	/**
	 * Not persisted, parcelled or written to JSON. Only the copy constructor and setPending carry
	 * it.
	 */
	private boolean isPending;

	/**
	 * UserCache uses this in its where clauses, so it must stay equal to the Id field's column
	 * name.
	 */
	public static final String USER_ID_COLUMN = "Id";

	/**
	 * Gives ServiceObject code one entry point to rebuild contacts from a Parcel or a JSONObject,
	 * and to allocate typed arrays.
	 */
	public static ServiceObject.Creator<UserContact> CREATOR = new ServiceObject.Creator<UserContact>() {
		@Override
		public UserContact createFromParcel(Parcel source) {
			return new UserContact(source);
		}

		@Override
		public UserContact createFromJSON(JSONObject json) throws JSONException {
			return new UserContact(json);
		}

		@Override
		public UserContact[] newArray(int size) {
			return new UserContact[size];
		}
	};

	public UserContact() {
		super();
	}
	
	public UserContact(int userId) {
		super();
		setUserId(userId);
	}
	
	public UserContact(int userId, boolean isOnline) {
		super();
		setUserId(userId);
		this.isOnline = isOnline;
	}

	public UserContact(int userId, String firstName, String lastName) {
		super();
		setUserId(userId);
		this.FirstName = firstName;
		this.LastName = lastName;
	}

	public UserContact(int Id, String Email, String FirstName, String LastName) {
		super();
		this.Id = Id;
		this.Email = Email;
		this.FirstName = FirstName;
		this.LastName = LastName;
	}

	/**
	 * Builds a sample contact with an id from 0 to 9. Two random contacts therefore often share an
	 * id and compare equal.
	 */
	public UserContact(Random r) {
		super();
		setUserId(r.nextInt(10));
		setFirstName(StringUtil.randomName(r, 10));
		setLastName(StringUtil.randomName(r, 15));
	}

	public UserContact(int Id, String Email, String FirstName, String LastName, String amazonPhoto) {
		super();
		this.Id = Id;
		this.Email = Email;
		this.FirstName = FirstName;
		this.LastName = LastName;
		this.amazonPhoto = amazonPhoto;
	}

	public UserContact(int Id, String Email, String FirstName, String LastName, String amazonPhoto, int activeCompanyId) {
		super();
		this.Id = Id;
		this.Email = Email;
		this.FirstName = FirstName;
		this.LastName = LastName;
		this.amazonPhoto = amazonPhoto;
		this.activeCompanyId = activeCompanyId;
	}

	/**
	 * The read order must match writeToParcel exactly: id, email, first name, last name, company
	 * id, online byte, photo. companyName, jobTitle, airportCode, phoneNumber and isPending are
	 * not parcelled, so they come back null or false.
	 */
	public UserContact(Parcel in) {
		setUserId(in.readInt());
		setEmail(in.readString());
		setFirstName(in.readString());
		setLastName(in.readString());
		this.activeCompanyId = in.readInt();
		this.isOnline = in.readByte() > 0;
		this.amazonPhoto = in.readString();
	}

	/**
	 * Copies the six shared fields. The user's isActive flag has no counterpart here and is
	 * dropped.
	 */
	public UserContact(User user) {
		this.Id = user.getId();
		this.Email = user.getEmail();
		this.LastName = user.getLastName();
		this.FirstName = user.getFirstName();
		this.activeCompanyId = user.getActiveCompanyId();
		this.amazonPhoto = user.getAmazonPhoto();
	}

	/**
	 * Copies every field except isOnline and phoneNumber, which stay false and null in the copy.
	 */
	public UserContact(UserContact userContact) {
		this.Id = userContact.getUserId();
		this.Email = userContact.getEmail();
		this.LastName = userContact.getLastName();
		this.FirstName = userContact.getFirstName();
		this.activeCompanyId = userContact.getActiveCompanyId();
		this.amazonPhoto = userContact.getAmazonPhoto();
		this.companyName = userContact.getCompanyName();
		this.jobTitle = userContact.getJobTitle();
		this.airportCode = userContact.getAirportCode();
		this.isPending = userContact.isPending();
	}

	/**
	 * A null json leaves every field at its default, so Id is 0.
	 */
	public UserContact(JSONObject json) throws JSONException {
		if (json != null) {
			fromJSONObject(json);
		}
	}

	/**
	 * Assembles a contact from the six values held by PreferencesHelper. isOnline and the
	 * display-only fields stay unset.
	 */
	public static UserContact getCurrent(Context context) {
		return new UserContact(PreferencesHelper.getUserId(context), PreferencesHelper.getEmail(context), PreferencesHelper.getFirstName(context), PreferencesHelper.getLastName(context), PreferencesHelper.getAmazonPhoto(context),
				PreferencesHelper.getActiveCompanyId(context));
	}

	public int getUserId() {
		return Id;
	}

	public void setUserId(int userId) {
		this.Id = userId;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		this.Email = email;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		this.FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		this.LastName = lastName;
	}

	public String getFullName() {
		return FirstName + " " + LastName;
	}

	public boolean isPending() {
		return isPending;
	}

	public void setPending(boolean isPending) {
		this.isPending = isPending;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the same six keys as toJSONObject, only in a different order. Neither method writes
	 * IsOnline, so a round trip through fromJSONObject resets isOnline to false.
	 */
	public JSONObject getJson() throws JSONException {
		JSONObject user = new JSONObject();
		user.put("Id", getUserId());
		user.put("FirstName", getFirstName());
		user.put("LastName", getLastName());
		user.put("Email", getEmail());
		user.put("ActiveCompanyId", getActiveCompanyId());
		user.put("AmazonPhoto", getAmazonPhoto());
		return user;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getUserId());
		dest.writeString(getEmail());
		dest.writeString(getFirstName());
		dest.writeString(getLastName());
		dest.writeInt(activeCompanyId);
		// Parcel has no boolean writer here, so the flag is stored as byte 1 or 0, and the reader
		// treats any value above 0 as true.
		dest.writeByte((byte) (isOnline ? 1 : 0));
		dest.writeString(amazonPhoto);
	}

	/**
	 * Only Id is compared. Two contacts with Id 5 and different emails are equal, and subclasses
	 * pass the instanceof check.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (!(object instanceof UserContact)) {
			return false;
		}
		return Id == (((UserContact) object).getUserId());
	}

	@Override
	public int hashCode() {
		// Returning Id keeps hashCode consistent with equals.
		return Id;
	}

	@Override
	public void fromJSONObject(JSONObject user) throws JSONException {
		this.Id = user.optInt("Id");
		this.Email = user.optString("Email");
		this.FirstName = user.optString("FirstName");
		this.LastName = user.optString("LastName");
		this.activeCompanyId = user.optInt("ActiveCompanyId");
		this.isOnline = user.optBoolean("IsOnline");
		this.amazonPhoto = user.optString("AmazonPhoto");
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject user = new JSONObject();
		user.put("Id", getUserId());
		user.put("Email", getEmail());
		user.put("FirstName", getFirstName());
		user.put("LastName", getLastName());
		user.put("ActiveCompanyId", getActiveCompanyId());
		user.put("AmazonPhoto", getAmazonPhoto());
		return user;
	}

	public int getActiveCompanyId() {
		return activeCompanyId;
	}

	public void setActiveCompanyId(int activeCompanyId) {
		this.activeCompanyId = activeCompanyId;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public String getAmazonPhoto() {
		return amazonPhoto;
	}

	public void setAmazonPhoto(String amazonPhoto) {
		this.amazonPhoto = amazonPhoto;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getAirportCode() {
		return airportCode;
	}

	public void setAirportCode(String airportCode) {
		this.airportCode = airportCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String toString() {
		// Includes the in-memory-only fields as well, so the log output shows more than JSON or a
		// parcel would carry.
		return "UserContact{" +
				"Id=" + Id +
				", Email='" + Email + '\'' +
				", LastName='" + LastName + '\'' +
				", FirstName='" + FirstName + '\'' +
				", activeCompanyId=" + activeCompanyId +
				", amazonPhoto='" + amazonPhoto + '\'' +
				", isOnline=" + isOnline +
				", companyName='" + companyName + '\'' +
				", jobTitle='" + jobTitle + '\'' +
				", airportCode='" + airportCode + '\'' +
				", phoneNumber='" + phoneNumber + '\'' +
				", isPending=" + isPending +
				'}';
	}
}
