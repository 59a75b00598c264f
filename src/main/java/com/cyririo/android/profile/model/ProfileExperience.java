/*
 * Holds one job's experience and performance figures for a user. It is filled from a server JSON
 * object, stored as an ORMLite table row, and passed between components as a Parcelable. Its
 * primary key id is the text userId + ":" + jobId, rebuilt by each constructor and by setUserId,
 * setJobId and setUserJobId. Scores and ratings are doubles that are NaN when missing from the
 * JSON. setNegativeInsteadOfNaN and restoreNaNfromNegative swap NaN and -1 in place on six of
 * them, so a value passed through one and then the other comes back unchanged unless it was
 * exactly -1 to begin with.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable
public class ProfileExperience implements Parcelable {
	
	/**
	 * restoreNaNfromNegative checks for this value with exact equality, so a real score of -1.0 is
	 * also turned into NaN.
	 */
	public static final double NaNPlaceholder = -1;
	/**
	 * Key string made of the fully qualified class name followed directly by "extraExperience",
	 * with no separator.
	 */
	public static final String EXTRA_EXPERIENCE = ProfileExperience.class.getName() + "extraExperience";
	
	/**
	 * In Java an annotation on a multi-variable declaration applies to every variable in it, so
	 * each of these ints is its own column; the trailing comments give the JSON key each is read
	 * from, and userId is read from no key.
	 */
	@DatabaseField
	private int userId,
				missions,	//CareerMissionsCount
				careerXP,	//CareerXP
				currentLevel,	//CurrentXPLevel
				nextLevelXP,	//CurrentXPLevelMax
				levelMinXP,	//CurrentXPLevelMin
				jobId,	//JobId
				nextXpLevelMin,	//NextXpLevelMin
				userJobId,	//UserJobId
				lostAndFoundItems,	//MOLostFoundCount
				maintenanceItems,	//MOMaintenanceCount
				securityItems,	//MOSecurityCount
				missionsCountPeriod;	//MissionsCountPeriod
				
	@DatabaseField
	private String jobName, jobTitle;
	
	/**
	 * audits has no JSON key and is not in the parcel, so it changes only through setAudits or a
	 * database load.
	 */
	@DatabaseField
	private double overallPerformanceRating,
				nextLevelEntryRating,
				speedScore,
				qualityScore,
				engagementScore,
				engagementXp,
				audits;
	/**
	 * ORMLite primary key; two objects with the same userId and jobId get the same key and so map
	 * to the same row.
	 */
	@DatabaseField(id = true)
	private String id;

	/**
	 * Read from the same CareerMissionsCount key as missions, so both start equal after JSON
	 * parsing, but they are stored and set separately.
	 */
	@DatabaseField
	private int careerMissionsCount;
	
	
	/**
	 * ORMLite needs a no-argument constructor to create objects when it loads rows.
	 */
	public ProfileExperience() {
	}
	
	/**
	 * Each optInt falls back to 0 and each optDouble to NaN when a key is missing, so absent
	 * scores arrive as NaN rather than as an exception. userId is never read here, so id comes out
	 * as "0:" plus JobId, for example "0:7", until setUserId rebuilds it.
	 */
	public ProfileExperience(JSONObject jobJsonObject) {
		missions = jobJsonObject.optInt("CareerMissionsCount");
		careerXP = jobJsonObject.optInt("CareerXP");
		currentLevel = jobJsonObject.optInt("CurrentXPLevel");
		nextLevelXP = jobJsonObject.optInt("CurrentXPLevelMax");
		levelMinXP = jobJsonObject.optInt("CurrentXPLevelMin");
		jobId = jobJsonObject.optInt("JobId");
		jobName = jobJsonObject.optString("JobName");
		nextLevelEntryRating = jobJsonObject.optDouble("NextLevelEntryRating");
		nextXpLevelMin = jobJsonObject.optInt("NextXpLevelMin");
		overallPerformanceRating = jobJsonObject.optDouble("OverallPerformanceRating");
		userJobId = jobJsonObject.optInt("UserJobId");

        engagementScore = jobJsonObject.optDouble("EngagementScore");
        speedScore = jobJsonObject.optDouble("SpeedScore");
        qualityScore = jobJsonObject.optDouble("QualityScore");

		lostAndFoundItems = jobJsonObject.optInt("MOLostFoundCount");
		maintenanceItems = jobJsonObject.optInt("MOMaintenanceCount");
		securityItems = jobJsonObject.optInt("MOSecurityCount");
        engagementXp = jobJsonObject.optDouble("EngagementXp");

        jobTitle = jobJsonObject.optString("JobTitle");
        // A JSON null read through optString can come back as the text "null", so that text in any
        // casing is stored as a real null.
        if(jobTitle.equalsIgnoreCase("null")) jobTitle = null;

        //Local fields
		id = userId + ":" + jobId;

        careerMissionsCount = jobJsonObject.optInt("CareerMissionsCount");
        missionsCountPeriod = jobJsonObject.optInt("MissionsCountPeriod");
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; id is not in the parcel and is rebuilt from
	 * the userId and jobId read here.
	 */
	public ProfileExperience(Parcel in) {
		speedScore = in.readDouble();
		qualityScore = in.readDouble();
		maintenanceItems = in.readInt();
		lostAndFoundItems = in.readInt();
		engagementScore = in.readDouble();
		userJobId = in.readInt();
		overallPerformanceRating = in.readDouble();
		nextXpLevelMin = in.readInt();
		missions = in.readInt();
		careerXP = in.readInt();
		levelMinXP = in.readInt();
		nextLevelXP = in.readInt();
		jobId = in.readInt();
		nextLevelEntryRating = in.readDouble();
		jobName = in.readString();
		currentLevel = in.readInt();
		securityItems = in.readInt();
		engagementXp = in.readDouble();
		jobTitle = in.readString();
		userId = in.readInt();
		id = userId + ":" + jobId;
	}
	
	/**
	 * This sequence is the parcel format and must match the Parcel constructor. audits,
	 * careerMissionsCount and missionsCountPeriod are not written, so they come back at their
	 * defaults.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(speedScore);
		out.writeDouble(qualityScore);
		out.writeInt(maintenanceItems);
		out.writeInt(lostAndFoundItems);
		out.writeDouble(engagementScore);
		out.writeInt(userJobId);
		out.writeDouble(overallPerformanceRating);
		out.writeInt(nextXpLevelMin);
		out.writeInt(missions);
		out.writeInt(careerXP);
		out.writeInt(levelMinXP);
		out.writeInt(nextLevelXP);
		out.writeInt(jobId);
		out.writeDouble(nextLevelEntryRating);
		out.writeString(jobName);
		out.writeInt(currentLevel);
		out.writeInt(securityItems);
		out.writeDouble(engagementXp);
		out.writeString(jobTitle);
		// userId goes last, and the reader rebuilds id only after reading it.
		out.writeInt(userId);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Replaces NaN scores and ratings with NaNPlaceholder.
     * */
    public void setNegativeInsteadOfNaN() {
        // Only these six doubles are touched; audits, also a double, is left as it is, NaN
        // included.
        if (Double.isNaN(speedScore)){
            speedScore = NaNPlaceholder;
        }
        if (Double.isNaN(qualityScore)){
            qualityScore = NaNPlaceholder;
        }
        if (Double.isNaN(engagementScore)){
            engagementScore = NaNPlaceholder;
        }
        if (Double.isNaN(overallPerformanceRating)){
            overallPerformanceRating = NaNPlaceholder;
        }
        if (Double.isNaN(nextLevelEntryRating)){
            nextLevelEntryRating = NaNPlaceholder;
        }
        if (Double.isNaN(engagementXp)){
            engagementXp = NaNPlaceholder;
        }
    }

    /**
     * Turns NaNPlaceholder scores and ratings back into NaN.
     * */
    public void restoreNaNfromNegative() {
        // Restores only the six fields the other method replaces; for example speedScore -1.0
        // becomes NaN, while -0.5 is left alone.
        if (speedScore == NaNPlaceholder) {
            speedScore = Double.NaN;
        }
        if (qualityScore == NaNPlaceholder) {
            qualityScore = Double.NaN;
        }
        if (engagementScore == NaNPlaceholder) {
            engagementScore = Double.NaN;
        }
        if (overallPerformanceRating == NaNPlaceholder) {
            overallPerformanceRating = Double.NaN;
        }
        if (nextLevelEntryRating == NaNPlaceholder) {
            nextLevelEntryRating = Double.NaN;
        }
        if (engagementXp == NaNPlaceholder) {
            engagementXp = Double.NaN;
        }
    }
	
	/**
	 * Android uses this to rebuild objects from a parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ProfileExperience> CREATOR = new Parcelable.Creator<ProfileExperience>() {
		public ProfileExperience createFromParcel(Parcel in) {
			return new ProfileExperience(in);
		}

		public ProfileExperience[] newArray(int size) {
			return new ProfileExperience[size];
		}
	};
    
    public double getSpeedScore() {
		return speedScore;
	}
    
    public void setSpeedScore(double speedScore) {
		this.speedScore = speedScore;
	}
    
	public double getQualityScore() {
		return qualityScore;
	}
	
	public void setQualityScore(double qualityScore) {
		this.qualityScore = qualityScore;
	}
	
	public int getMaintenanceItems() {
		return maintenanceItems;
	}
	
	public void setMaintenanceItems(int maintenanceItems) {
		this.maintenanceItems = maintenanceItems;
	}
	
	public int getLostAndFoundItems() {
		return lostAndFoundItems;
	}
	
	public void setLostAndFoundItems(int lostAndFoundItems) {
		this.lostAndFoundItems = lostAndFoundItems;
	}
	
	public double getEngagementScore() {
		return engagementScore;
	}
	
	public void setEngagementScore(double engagementScore) {
		this.engagementScore = engagementScore;
	}
	
	public int getUserJobId() {
		return userJobId;
	}
	
	/**
	 * Rebuilds id from userId and jobId; userJobId itself is not part of the key.
	 */
	public void setUserJobId(int userJobId) {
		this.userJobId = userJobId;
		id = userId + ":" + jobId;
	}
	
	public double getOverallPerformanceRating() {
		return overallPerformanceRating;
	}
	
	public void setOverallPerformanceRating(double overallPerformanceRating) {
		this.overallPerformanceRating = overallPerformanceRating;
	}
	
	public int getNextXpLevelMin() {
		return nextXpLevelMin;
	}
	
	public void setNextXpLevelMin(int nextXpLevelMin) {
		this.nextXpLevelMin = nextXpLevelMin;
	}


	public int getMissions() {
		return missions;
	}

	public void setMissions(int missions) {
		this.missions = missions;
	}

	public int getCareerXP() {
		return careerXP;
	}

	public void setCareerXP(int careerXP) {
		this.careerXP = careerXP;
	}

	public int getLevelMinXP() {
		return levelMinXP;
	}

	public void setLevelMinXP(int levelMinXP) {
		this.levelMinXP = levelMinXP;
	}

	public int getNextLevelXP() {
		return nextLevelXP;
	}

	public void setNextLevelXP(int nextLevelXP) {
		this.nextLevelXP = nextLevelXP;
	}

	public int getJobId() {
		return jobId;
	}

	/**
	 * Keeps the key in step: with userId 12, setJobId(3) makes id "12:3".
	 */
	public void setJobId(int jobId) {
		this.jobId = jobId;
		id = userId + ":" + jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public void setCurrentLevel(int currentLevel) {
		this.currentLevel = currentLevel;
	}

	public double getNextLevelEntryRating() {
		return nextLevelEntryRating;
	}

	public void setNextLevelEntryRating(double nextLevelEntryRating) {
		this.nextLevelEntryRating = nextLevelEntryRating;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Rebuilds the key the same way, so after a JSON load this replaces the leading "0".
	 */
	public void setUserId(int userId) {
		this.userId = userId;
		id = userId + ":" + jobId;
	}

	public int getSecurityItems() {
		return securityItems;
	}

	public void setSecurityItems(int securityItems) {
		this.securityItems = securityItems;
	}

	public double getEngagementXp() {
		return engagementXp;
	}

	public void setEngagementXp(double engagementXp) {
		this.engagementXp = engagementXp;
	}
	
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	/**
	 * The setter and database loads can still put the text "null" here, so the getter maps it to
	 * null again.
	 */
	public String getJobTitle() {
		if("null".equalsIgnoreCase(jobTitle)){
			return null;
		}
		return jobTitle;
	}

	public double getAudits() {
		return audits;
	}

	public void setAudits(double audits) {
		this.audits = audits;
	}

    /**
     * Returns careerMissionsCount, not missions, although both are read from the same JSON key.
     */
    public int getMissionsCountInCareer() {
        return careerMissionsCount;
    }

    public void setCareerMissionsCount(int careerMissionsCount) {
        this.careerMissionsCount = careerMissionsCount;
    }

    /**
     * missionsCountPeriod is filled only from JSON or its setter; it does not survive a parcel
     * round trip.
     */
    public int getMissionsCountInSelectedPeriod(){
        return missionsCountPeriod;
    }

    public void setMissionsCountPeriod(int missionsCountPeriod){
        this.missionsCountPeriod = missionsCountPeriod;
    }

}
