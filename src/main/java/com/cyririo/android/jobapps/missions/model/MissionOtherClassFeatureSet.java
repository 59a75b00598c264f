/*
 * Holds five int reporting values taken from a MissionOtherClass and carries them across an
 * Android Parcel. createFromMissionOtherClass starts from an empty set and fills it through
 * updateFromMissionOtherClass, which writes all five values from the source, or 0 into each when
 * the source is null. The Parcel constructor and writeToParcel must move the values in one fixed
 * order: work object item type, photo, boarding pass, bag tag, free text.
 */
package com.cyririo.android.jobapps.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.missions.model.MissionOtherClass;

public class MissionOtherClassFeatureSet implements Parcelable {

	private int _hasReportingWorkObjectItemType;
	private int _hasReportingPhoto;
	private int _hasReportingBoardingPass;
	private int _hasReportingBagTag;
	private int _hasFreeText;


	/**
	 * All five values stay at the int default of 0 until a setter or updateFromMissionOtherClass
	 * assigns them.
	 */
	public MissionOtherClassFeatureSet() {
		
	}

	public int hasReportingPhoto() {
		return _hasReportingPhoto;
	}

	public void setHasReportingPhoto(int _hasReportingPhoto) {
		this._hasReportingPhoto = _hasReportingPhoto;
	}

	public int hasReportingWorkObjectItemType() {
		return _hasReportingWorkObjectItemType;
	}

	public void setHasReportingWorkObjectItemType(int _hasReportingComponent) {
		this._hasReportingWorkObjectItemType = _hasReportingComponent;
	}

	public void sethasReportingBagTag(int _hasReportingBagTag) {
		this._hasReportingBagTag = _hasReportingBagTag;
	}
	public int hasReportingBagTag() {
		return _hasReportingBagTag;
	}

	public void setHasReportingBoardingPass(int _hasReportingBoardingPass) {
		this._hasReportingBoardingPass = _hasReportingBoardingPass;
	}
	public int hasFreeText() {
		return _hasFreeText;
	}

	public void setHasFreeText(int _hasFreeText) {
		this._hasFreeText = _hasFreeText;
	}
	public int hasReportingBoardingPass() {
		return _hasReportingBoardingPass;
	}
	
	public static MissionOtherClassFeatureSet createFromMissionOtherClass(MissionOtherClass moc) {
		MissionOtherClassFeatureSet ret = new MissionOtherClassFeatureSet();
		ret.updateFromMissionOtherClass(moc);
		return ret;
	}

	/**
	 * Every call overwrites all five values, so an earlier state never survives. A null source
	 * does not leave old values in place; it resets each one to 0.
	 */
	public void updateFromMissionOtherClass(MissionOtherClass moc) {
		if (moc != null) {
			setHasReportingPhoto(moc.hasReportingPhoto());
			setHasReportingWorkObjectItemType(moc.hasReportingWorkObjectItemType());
			sethasReportingBagTag(moc.hasReportingBagTag());
			setHasReportingBoardingPass(moc.hasReportingBoardingPass());
			setHasFreeText(moc.hasFreeText());

		} else { 
			setHasReportingPhoto(0);
			setHasReportingWorkObjectItemType(0);
			sethasReportingBagTag(0);
			setHasReportingBoardingPass(0);
			setHasFreeText(0);
		}
	}
	
	/**
	 * Android uses this required Parcelable creator to rebuild instances and arrays when the
	 * object is read back from a Parcel.
	 */
	public static final Parcelable.Creator<MissionOtherClassFeatureSet> CREATOR = new Parcelable.Creator<MissionOtherClassFeatureSet>() {

		@Override
		public MissionOtherClassFeatureSet createFromParcel(Parcel source) {
			return new MissionOtherClassFeatureSet(source);
		}

		@Override
		public MissionOtherClassFeatureSet[] newArray(int size) {
			return new MissionOtherClassFeatureSet[size];
		}
	}; 

	/**
	 * The reads must follow the exact order of writeToParcel. All five values are plain ints, so
	 * swapping two lines would raise no error; it would just exchange values, for example photo
	 * with boarding pass.
	 */
	protected MissionOtherClassFeatureSet(Parcel source) {
		_hasReportingWorkObjectItemType = source.readInt();
		_hasReportingPhoto                  = source.readInt();
		_hasReportingBoardingPass           = source.readInt();
		_hasReportingBagTag       = source.readInt();
		_hasFreeText   = source.readInt();
	}


	@Override
	public int describeContents() {
		// Returns 0 because only ints are written, so the parcel holds no file descriptors.
		return 0;
	}


	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes in the same order the Parcel constructor reads: item type, photo, boarding pass,
		// bag tag, free text.
		dest.writeInt(hasReportingWorkObjectItemType());
		dest.writeInt(hasReportingPhoto());
		dest.writeInt(hasReportingBoardingPass());
		dest.writeInt(hasReportingBagTag());
		dest.writeInt(hasFreeText());
	}
}
