/*
 * Describes one mission history entry for a user: the mission and its type, aircraft type,
 * airline, airplane tail, item fields, a reported date string, earned XP, a description and a
 * missionOtherId. It implements IProfileStat and is Parcelable. The parcel constructor and
 * writeToParcel share one fixed field order, and EXTRA_ITEM gives the key for putting a single
 * item into an Intent or Bundle. Everything else is plain getters and setters.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MissionOtherHistoryItem implements IProfileStat, Parcelable {


    /**
     * userId, missionId, the tail id and code, the airline code, the aircraft type code and the
     * mission type name back the IProfileStat accessors. The other fields are reached only through
     * this class's own getters and setters.
     */
    private int userId;
    private int missionId;
    
    private int missionTypeId;
    
    private int aircraftTypeId;
	private String aircraftTypeCode;

	private int airlineId; 
	private String airlineCode;
	/**
	 * This field is neither written to nor read from the parcel, so it is null in any copy rebuilt
	 * by createFromParcel.
	 */
	private String airlineLogoUri;
	private String airplaneTailCode;
	private int airplaneTailId;

    private int itemCategory;

    private String itemImage;

    private int itemType;
    private String itemTypeName;

    /**
     * Unlike missionTypeName, this field is not parcelled, so a round trip through a Parcel loses
     * it.
     */
    private String missionTypeCode;

    private String reportedDate;
    private int xpEarned;
    private int missionOtherId;
    private String missionTypeName;
    private String description;

    /**
     * Leaves every int at 0 and every string null until the setters fill them.
     */
    public MissionOtherHistoryItem() {

    }

    
    /**
     * Reads eight strings and ten ints in exactly the order writeToParcel writes them, because a
     * Parcel carries no field names. Reordering one side without the other puts every later value
     * into the wrong field. missionTypeCode and airlineLogoUri are not read and stay null.
     */
    public MissionOtherHistoryItem(Parcel p) {
    	this.aircraftTypeCode = p.readString();
		this.aircraftTypeId = p.readInt();
		this.airlineCode = p.readString();
		this.airlineId = p.readInt();
		this.airplaneTailCode = p.readString();
		this.airplaneTailId = p.readInt();
		this.itemCategory = p.readInt();
		this.itemImage = p.readString();
		this.itemType = p.readInt();
		this.itemTypeName = p.readString();
		this.missionId = p.readInt();
		this.reportedDate = p.readString();
		this.missionTypeId = p.readInt();
		this.userId = p.readInt();
		this.xpEarned = p.readInt();
		this.missionOtherId = p.readInt();
		this.missionTypeName = p.readString();
		this.description = p.readString();
    }
    
	/**
	 * Writes the aircraft type, airline and tail pairs first, then the item fields, mission id,
	 * reported date, mission type id, user id, XP, missionOtherId, mission type name and
	 * description. Any new field must go into the same slot here and in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(aircraftTypeCode);
		dest.writeInt(aircraftTypeId);
		dest.writeString(airlineCode);
		dest.writeInt(airlineId);
		dest.writeString(airplaneTailCode);
		dest.writeInt(airplaneTailId);
		dest.writeInt(itemCategory);
		dest.writeString(itemImage);
		dest.writeInt(itemType);
		dest.writeString(itemTypeName);
		dest.writeInt(missionId);
		dest.writeString(reportedDate);
		dest.writeInt(missionTypeId);
		dest.writeInt(userId);
		dest.writeInt(xpEarned);
		dest.writeInt(missionOtherId);
		dest.writeString(missionTypeName);
		dest.writeString(description);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Always returns 0 because this class has no audit id field, so every item reports the same
	 * audit id to IProfileStat callers.
	 */
	@Override
	public int getAuditId() {
		return 0;
	}


	@Override
	public String getAircraftTypeCode() {
		return aircraftTypeCode;
	}


	public void setAircraftTypeCode(String aircraftTypeCode) {
		this.aircraftTypeCode = aircraftTypeCode;
	}


	public int getAircraftTypeId() {
		return aircraftTypeId;
	}


	public void setAircraftTypeId(int aircraftTypeId) {
		this.aircraftTypeId = aircraftTypeId;
	}


	@Override
	public String getAirlineCode() {
		return airlineCode;
	}


	@Override
	public void setAirlineCode(String airlineCode) {
		this.airlineCode = airlineCode;
	}


	public int getAirlineId() {
		return airlineId;
	}


	public void setAirlineId(int airlineId) {
		this.airlineId = airlineId;
	}


	@Override
	public String getAirplaneTailCode() {
		return airplaneTailCode;
	}


	@Override
	public void setAirplaneTailCode(String airplaneTailCode) {
		this.airplaneTailCode = airplaneTailCode;
	}


	@Override
	public int getAirplaneTailId() {
		return airplaneTailId;
	}


	@Override
	public void setAirplaneTailId(int airplaneTailId) {
		this.airplaneTailId = airplaneTailId;
	}


	public int getItemCategory() {
		return itemCategory;
	}


	public void setItemCategory(int itemCategory) {
		this.itemCategory = itemCategory;
	}


	public String getItemImage() {
		return itemImage;
	}


	public void setItemImage(String itemImage) {
		this.itemImage = itemImage;
	}


	public int getItemType() {
		return itemType;
	}


	public void setItemType(int itemType) {
		this.itemType = itemType;
	}


	public String getItemTypeName() {
		return itemTypeName;
	}


	public void setItemTypeName(String itemTypeName) {
		this.itemTypeName = itemTypeName;
	}


	@Override
	public int getMissionId() {
		return missionId;
	}


	@Override
	public void setMissionId(int missionId) {
		this.missionId = missionId;
	}


	public String getMissionTypeCode() {
		return missionTypeCode;
	}


	public void setMissionTypeCode(String missionTypeCode) {
		this.missionTypeCode = missionTypeCode;
	}


	public int getMissionTypeId() {
		return missionTypeId;
	}


	public void setMissionTypeId(int missionTypeId) {
		this.missionTypeId = missionTypeId;
	}


	public String getReportedDate() {
		return reportedDate;
	}


	public void setReportedDate(String reportedDate) {
		this.reportedDate = reportedDate;
	}


	@Override
	public int getUserId() {
		return userId;
	}


	@Override
	public void setUserId(int userId) {
		this.userId = userId;
	}


	public int getXpEarned() {
		return xpEarned;
	}


	public void setXpEarned(int xpEarned) {
		this.xpEarned = xpEarned;
	}


	public int getMissionOtherId() {
		return missionOtherId;
	}


	public void setMissionOtherId(int missionOtherId) {
		this.missionOtherId = missionOtherId;
	}


	@Override
	public void setMissionTypeName(String missionTypeName) {
		this.missionTypeName = missionTypeName;
	}


	@Override
	public String getMissionTypeName() {
		return missionTypeName;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getAirlineLogoUri() {
		return airlineLogoUri;
	}


	public void setAirlineLogoUri(String airlineLogoUri) {
		this.airlineLogoUri = airlineLogoUri;
	}

    /**
     * Unlike the parcel form, this includes missionTypeCode and airlineLogoUri, so logging an item
     * before and after parcelling shows those two fields being lost.
     */
    @Override
    public String toString() {
        return "MissionOtherHistoryItem{" +
                "userId=" + userId +
                ", missionId=" + missionId +
                ", missionTypeId=" + missionTypeId +
                ", aircraftTypeCode='" + aircraftTypeCode + '\'' +
                ", aircraftTypeId=" + aircraftTypeId +
                ", airlineId=" + airlineId +
                ", airlineCode='" + airlineCode + '\'' +
                ", airlineLogoUri='" + airlineLogoUri + '\'' +
                ", airplaneTailCode='" + airplaneTailCode + '\'' +
                ", airplaneTailId=" + airplaneTailId +
                ", itemCategory=" + itemCategory +
                ", itemImage='" + itemImage + '\'' +
                ", itemType=" + itemType +
                ", itemTypeName='" + itemTypeName + '\'' +
                ", missionTypeCode='" + missionTypeCode + '\'' +
                ", reportedDate='" + reportedDate + '\'' +
                ", xpEarned=" + xpEarned +
                ", missionOtherId=" + missionOtherId +
                ", missionTypeName='" + missionTypeName + '\'' +
                ", description='" + description + '\'' +
                '}';
    }


    /**
     * Class.toString() prefixes "class ", so this is "class
     * com.cyririo.android.profile.model.MissionOtherHistoryItem extraItem". Use it as the key
     * when putting one item into an Intent or Bundle.
     */
    public static final String EXTRA_ITEM = MissionOtherHistoryItem.class + " extraItem";
    /**
     * Lets Android rebuild items from a Parcel. createFromParcel delegates to the Parcel
     * constructor, and newArray supplies typed arrays when arrays of items are unparcelled.
     */
    public static final Creator<MissionOtherHistoryItem> CREATOR = new Creator<MissionOtherHistoryItem>() {
        @Override
        public MissionOtherHistoryItem createFromParcel(Parcel source) {
            return new MissionOtherHistoryItem(source);
        }

        @Override
        public MissionOtherHistoryItem[] newArray(int size) {
            return new MissionOtherHistoryItem[size];
        }
    };
}
