/*
 * Bundles a user id with the user's certifications, experience and stats so they can travel
 * together in one Parcel. writeToParcel writes the id and then the three parts as nested
 * Parcelables. readParcel reads them back in the same order, loading each part with its own
 * class's loader. A null part is written as null and read back as null.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JobData implements Parcelable {
	
	private static final String EXTRA_CERTIFICATIONS = "certifications";
	private static final String EXTRA_EXPERIENCE = "experience";
	private static final String EXTRA_STATS = "stats";
	private static final String EXTRA_AWARDS = "awards";
	
	private int userId;
	private CertificationsList certifications;
	private ProfileExperience experience;
	private Stats stats;
	        	
	public JobData() {
		super();
	}
	
	public JobData(Parcel p) {
		super();
		
		readParcel(p);
	}

	public CertificationsList getCertifications() {
		return certifications;
	}

	public void setCertifications(CertificationsList certifications) {
		this.certifications = certifications;
	}

	public ProfileExperience getExperience() {
		return experience;
	}

	public void setExperience(ProfileExperience experience) {
		this.experience = experience;
	}

	public Stats getStats() {
		return stats;
	}

	public void setStats(Stats stats) {
		this.stats = stats;
	}
	
	/**
	 * Both this method and getJobId delegate to experience, so experience must first be set,
	 * either by setExperience or from a parcel.
	 */
	public String getJobName() {
		return this.experience.getJobName();
	}

    public int getJobId() {
        return this.experience.getJobId();
    }
    	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(userId);
		dest.writeParcelable(certifications, flags);
		dest.writeParcelable(experience, flags);
		dest.writeParcelable(stats, flags);
	}
	
	/**
	 * The read order must match writeToParcel: userId, certifications, experience, stats. Changing
	 * one side alone shifts every later value.
	 */
	private void readParcel(Parcel p) {
		userId = p.readInt();
		certifications = p.readParcelable(CertificationsList.class.getClassLoader());
		experience = p.readParcelable(ProfileExperience.class.getClassLoader());
		stats = p.readParcelable(Stats.class.getClassLoader());
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public static Parcelable.Creator<JobData> CREATOR = new Creator<JobData>() {
		
		@Override
		public JobData[] newArray(int size) {
			return new JobData[size];
		}
		
		@Override
		public JobData createFromParcel(Parcel source) {
			return new JobData(source);
		}
	};
}
