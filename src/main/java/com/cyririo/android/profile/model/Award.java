/*
 * Holds one award earned by a user, built from a server JSON object, stored as an ORMLite table
 * row keyed by id, and passed between Android components as a Parcelable. The JSON constructor
 * fills most fields, while the Parcel constructor and writeToParcel copy a fixed subset in a fixed
 * order. The EXTRA_ constants name Intent extras for passing awards and filter flags. FilterValue
 * gives a three-way filter in which None means not filtering on that flag.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.offline.UserContactPersister;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Award implements Parcelable {

	public final static int ALL_JOB_IDS = Integer.MIN_VALUE;

	public static final String EXTRA_ID = "awardIdExtra";
	/**
	 * These keys are prefixed with the fully qualified class name so they cannot collide with
	 * other extras in the same Intent; EXTRA_ID is the one key without the prefix.
	 */
	public static final String EXTRA_REF_CODE = Award.class.getName()
			+"awardRefCodeExtra";
	public static final String EXTRA_FILTER_VIEWED = Award.class.getName()
			+"awardFilterViewed";
	public static final String EXTRA_FILTER_NOTIFIED = Award.class.getName()
			+"awardFilterNotified";
	public static final String EXTRA_SET_VIEWED = Award.class.getName()
			+"awardSetViewed";
	public static final String EXTRA_SET_NOTIFIED = Award.class.getName()
			+"awardSetNotified";
	public static final String EXTRA_LIST = Award.class.getName()
			+"awardList";
	public static final String EXTRA_AWARD = Award.class.getName()
			+"awardExtra";

	public enum FilterValue {
		None,
		True,
		False
	}

	public static final Parcelable.Creator<Award> CREATOR = new Parcelable.Creator<Award>() {
		public Award createFromParcel(Parcel in) {
			return new Award(in);
		}

		public Award[] newArray(int size) {
			return new Award[size];
		}
	};

	/**
	 * id = true makes this the table's primary key; awards parsed from JSON without an "Id" get 0,
	 * so several of them would share key 0.
	 */
	@DatabaseField(id = true)
	private int id;

	@DatabaseField
	private String title;

	@DatabaseField
	private String description;

	@DatabaseField
	private int count;

	@DatabaseField
	private String iconUrl;

	@DatabaseField
	private int userId;

	@DatabaseField
	private int jobId;

	@DatabaseField
	private String category;

	@DatabaseField
	private String iconRefCode;

	@DatabaseField
	private String dateCreated;

	@DatabaseField
	private boolean isViewed;

	@DatabaseField
	private boolean isNotified;

	/**
	 * The issuer is stored in the award's row through the custom UserContactPersister rather than
	 * by a default ORMLite type.
	 */
	@DatabaseField(persisterClass = UserContactPersister.class)
	private UserContact issuer;

	public Award() {

	}

	public Award(int id, String title, String description, int count,
			String iconUrl, int userId, int jobId, String category,
			String iconRefCode, 
			String dateCreated, boolean isViewed, boolean isNotified) {
		super();
		this.id = id;
		this.title = title;
		this.description = description;
		this.count = count;
		this.iconUrl = iconUrl;
		this.userId = userId;
		this.jobId = jobId;
		this.category = category;
		this.iconRefCode = iconRefCode;
		this.dateCreated = dateCreated;
		this.isViewed = isViewed;
		this.isNotified = isNotified;
	}

	/**
	 * Missing numeric keys become 0 and missing string keys become empty strings, since org.json's
	 * optString returns "" by default. description, userId and jobId are not read from JSON and
	 * keep their defaults.
	 */
	public Award(JSONObject item) {
		id = item.optInt("Id", 0);
		count = item.optInt("TotalCount", 0);
		title = item.optString("AwardTitle", "");
		iconUrl = item.optString("PhotoUrl");
		category = item.optString("CategoryName");
		iconRefCode = item.optString("RefCode");
		isNotified=item.optBoolean("IsNotified");
		isViewed=item.optBoolean("IsViewed");
		// isNull is true both for a missing key and for an explicit JSON null, so issuer stays
		// null in either case.
		if(!item.isNull("FromUser")){
			// A JSONException from UserContact is logged and swallowed, leaving issuer null while
			// the rest of the award is kept.
			try {
				issuer=new UserContact(item.optJSONObject("FromUser"));
			} catch (JSONException e) {
				CyririoErrorHelper.logException(e);
			}
		}
		dateCreated=item.optString("CreatedDate");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field on
	 * only one side shifts every later value into the wrong field.
	 */
	public Award(Parcel in) {
		id = in.readInt();
		count = in.readInt();
		title = in.readString();
		description = in.readString();
		iconUrl = in.readString();
		userId = in.readInt();
		jobId = in.readInt();
		iconRefCode = in.readString();
		// Booleans travel as single bytes, 1 for true and 0 for false, so any positive byte reads
		// back as true.
		isNotified=in.readByte()>0;
		isViewed=in.readByte()>0;
		dateCreated=in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(count);

		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(iconUrl);

		dest.writeInt(userId);
		dest.writeInt(jobId);

		dest.writeString(iconRefCode);

		dest.writeByte((byte) (isNotified ? 1 : 0));
		dest.writeByte((byte) (isViewed ? 1 : 0));
		
		dest.writeString(dateCreated);
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIconRefCode() {
		return iconRefCode;
	}

	public void setIconRefCode(String iconRefCode) {
		this.iconRefCode = iconRefCode;
	}

	public boolean isNotified() {
		return isNotified;
	}

	public void setNotified(boolean isNotified) {
		this.isNotified = isNotified;
	}

	public boolean isViewed() {
		return isViewed;
	}

	public void setViewed(boolean isViewed) {
		this.isViewed = isViewed;
	}

	public UserContact getIssuer() {
		return issuer;
	}

	public void setIssuer(UserContact issuer) {
		this.issuer = issuer;
	}

	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}
}
