/*
 * Carries a user's career mission count, career XP and the XP bounds of the current level between
 * Android components as a Parcelable. It has no setters: the fields stay 0 after the empty
 * constructor and are filled only from a Parcel.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CareerExperience implements Parcelable {

	private int missions;
	private int careerXP;
	private int levelMinXP;
	private int nextLevelXP;
	
	public CareerExperience(){
		
	}
	
	public int getCareerMissionCount() {
		return missions;
	}
	public int getCareerXP() {
		return careerXP;
	}
	/**
	 * getMinXP returns the level's minimum XP and getMaxXP the XP needed for the next level.
	 */
	public int getMinXP() {
		return levelMinXP;
	}
	public int getMaxXP() {
		return nextLevelXP;
	}
	
	public CareerExperience(Parcel data) {
		this.readFromParcel(data);
	}
	
    /**
     * Reads the four ints in the same order writeToParcel writes them: missions, career XP, level
     * minimum, next-level XP.
     */
    private void readFromParcel(Parcel in) {
		missions=in.readInt();
		careerXP=in.readInt();
		levelMinXP=in.readInt();
		nextLevelXP=in.readInt();
    }

    /** This field is needed for Android to be able to create new objects, individually or as arrays. */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {     
    	public CareerExperience createFromParcel(Parcel in) {                                   
    		return new CareerExperience(in);           
    	}                       

    	public Object[] newArray(int size) {         
    		return new CareerExperience[size];             
    	}                   
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(missions);
		dest.writeInt(careerXP);
		dest.writeInt(levelMinXP);
		dest.writeInt(nextLevelXP);
	}
	
}
