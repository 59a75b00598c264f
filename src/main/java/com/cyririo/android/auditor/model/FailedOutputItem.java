/*
 * Carries one audit item output record, holding the item, location and row, section, description,
 * user, comment and photo names. Gson can fill it from JSON, and Android can pass it as a Parcel.
 * The Parcel constructor and writeToParcel must move fields in the same order: three ints, eight
 * strings, then the photo name list. CREATOR is how the platform rebuilds an item from that
 * stream.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FailedOutputItem implements Parcelable{
	
	@SerializedName("ItemName")
	private String itemName;

	@SerializedName("LocationName")
	private String locationName;

	@SerializedName("LocationRowNumber")
	private String locationRowNumber;

	@SerializedName("AuditItemOutputId")
	private int auditItemOutputId;

	@SerializedName("SectionId")
	private int sectionId;

	@SerializedName("OutputDescription")
	private String description;

	private String sectionName;

	private int userId;

	private String userName;

	@SerializedName("Comment")
	private String comment;

	/**
	 * Initialised here, so a new item holds an empty list rather than null until setPhotoFileNames
	 * replaces it.
	 */
	@SerializedName("Photo")
	private ArrayList<String> photoFileNames = new ArrayList<String>();

	private String amazonPhoto;

	
	
	public FailedOutputItem(){
		
	}
	
	/**
	 * Reads in the exact order writeToParcel writes; reordering either side shifts every later
	 * value into the wrong field.
	 */
	public FailedOutputItem(Parcel parcel) {
	    auditItemOutputId = parcel.readInt();
	    sectionId = parcel.readInt();
	 	userId = parcel.readInt();
	 	itemName = parcel.readString();
	 	locationName = parcel.readString();
	 	locationRowNumber = parcel.readString();
	 	sectionName = parcel.readString();
	 	description = parcel.readString();
	 	userName  = parcel.readString();
	 	comment = parcel.readString();
	 	amazonPhoto = parcel.readString();
	 	// readStringList fills the existing list, which is why the field is created at its
	 	// declaration.
	 	parcel.readStringList(photoFileNames);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(auditItemOutputId);
		parcel.writeInt(sectionId);
		parcel.writeInt(userId);
		parcel.writeString(itemName);
		parcel.writeString(locationName);
		parcel.writeString(locationRowNumber);
		parcel.writeString(sectionName);
		parcel.writeString(description);
		parcel.writeString(userName);
		parcel.writeString(comment);
		parcel.writeString(amazonPhoto);
		parcel.writeStringList(photoFileNames);
	}

	/**
	 * Required by the Parcelable contract: createFromParcel delegates to the Parcel constructor,
	 * and newArray makes a typed array of nulls.
	 */
	public static Parcelable.Creator<FailedOutputItem> CREATOR = new Parcelable.Creator<FailedOutputItem>() {
		@Override
		public FailedOutputItem[] newArray(int size) {
			return new FailedOutputItem[size];
		}

		@Override
		public FailedOutputItem createFromParcel(Parcel parcel) {
			return new FailedOutputItem(parcel);
		}
	};

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getLocationName(){
		return locationName;
	}

	public void setLocationName(String locationName){
		this.locationName = locationName;
	}

	public String getLocationRowNumber(){
		return locationRowNumber;
	}

	public void setLocationRowNumber(String locationRowNumber){
		this.locationRowNumber = locationRowNumber;
	}

	public int getSectionId() {
		return sectionId;
	}

	public void setSectionId(int sectionId) {
		this.sectionId = sectionId;
	}
	
	public int getAuditItemOutputId() {
		return auditItemOutputId;
	}

	public void setAuditItemOutputId(int auditItemOutputId) {
		this.auditItemOutputId = auditItemOutputId;
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Returns the live list, so names a caller adds change this item and what it later writes to a
	 * Parcel.
	 */
	public ArrayList<String> getPhotoFileNames() {
		return photoFileNames;
	}

	public void setPhotoFileNames(ArrayList<String> photoFileNames) {
		this.photoFileNames = photoFileNames;
	}

	public String getAmazonPhoto() {
		return amazonPhoto;
	}

	public void setAmazonPhoto(String amazonPhoto) {
		this.amazonPhoto = amazonPhoto;
	}

	/**
	 * Zero flags no special contents, such as file descriptors, in the Parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
