/*
 * Represents a job as an ORMLite table row that can be built from server JSON, from a Parcel or
 * from a Random. A job may point to a supervisor job of the same type, which forms a chain. The
 * JSON constructor, the Parcel constructor and writeToParcel each walk that chain recursively.
 * getIconUrl resolves icons from job details that are kept in the database.
 */
package com.cyririo.android.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.cache.model.JobDetails;
import com.cyririo.android.retrofitservices.CompanyServiceRetrofit;
import com.cyririo.android.util.StringUtil;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Job implements Parcelable {
    
	public final static String EXTRA_ID = "extraJobId";

	public final static String CABIN_AUDITOR_CODE = "CLN-AUD";
    public final static String OBSERVATION_AUDIT_CODE = "O-AUD";
    public final static String CABIN_CLEANER_CODE = "CLN";

    /**
     * fromValue maps any code other than 1 or 2 to None.
     */
    public enum Id {
	    None(0),
	    CabinCleaner(1), 
	    CabinAuditor(2);
	    
	    private final int id;
	    Id(int id) {
	        this.id = id;
	    }
	    public int getId() {
	        return id;
	    }

	    public static Id fromValue(int value) {
	        switch(value) {
	            case 1: return CabinCleaner;
	            case 2: return CabinAuditor;
	            default: return None;
	        }
	    }
	}

	/**
	 * The id is the table's primary key.
	 */
	@DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String code;
    @DatabaseField
    private String name;
    /**
     * As a foreign field, ORMLite stores the supervisor's id in this row, not its other columns.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private Job supervisorJob;

    public Job() {}

    /**
     * Recurses into SupervisorJob when the key is present and not null. A missing Id, Code or Name
     * throws JSONException.
     */
    public Job(JSONObject object) throws JSONException {
        id = object.getInt("Id");
        code = object.getString("Code");
        name = object.getString("Name");
        if (!object.isNull("SupervisorJob")) {
            supervisorJob = new Job(object.getJSONObject("SupervisorJob"));
        }
    }

    /**
     * Reads fields in the same order that writeToParcel writes them. A null supervisor is written
     * as a null marker and read back as null.
     */
    protected Job(Parcel in) {
        id = in.readInt();
        code = in.readString();
        name = in.readString();
        supervisorJob = in.readParcelable(Job.class.getClassLoader());
    }

    /**
     * Test-style data: the id is 0 to 24, the code has 3 characters and the name has 15. Each
     * level gets a supervisor with probability one half, so the chain ends with probability 1.
     */
    public Job(Random random){
        id = random.nextInt(25);
        code = StringUtil.randomName(random, 3);
        name = StringUtil.randomName(random, 15);
        if(random.nextBoolean()){
            supervisorJob = new Job(random);
        }
    }

    public static final Creator<Job> CREATOR = new Creator<Job>() {
        @Override
        public Job createFromParcel(Parcel in) {
            return new Job(in);
        }

        @Override
        public Job[] newArray(int size) {
            return new Job[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeParcelable(supervisorJob, flags);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Job getSupervisorJob() {
        return supervisorJob;
    }

    public void setSupervisorJob(Job supervisorJob) {
        this.supervisorJob = supervisorJob;
    }

    /**
     * Scans every job detail loaded from the database for a matching id. Returns null when no id
     * matches or the colour is not one of the three cases.
     */
    public static String getIconUrl(int id, JobDetails.IconColor iconColor) {
        ArrayList<JobDetails> allJobsDetails = CompanyServiceRetrofit.getInstance().getJobDetailsFromDb();
        for (int i = 0; i < allJobsDetails.size(); i++) {
            if (id == allJobsDetails.get(i).getId()) {
                switch (iconColor) {
                    case WHITE:
                        return allJobsDetails.get(i).getIconBasedOnState(JobDetails.IconColor.WHITE);
                    case BLUE:
                        return allJobsDetails.get(i).getIconBasedOnState(JobDetails.IconColor.BLUE);
                    case BLACK:
                        return allJobsDetails.get(i).getIconBasedOnState(JobDetails.IconColor.BLACK);
                }
            }
        }
        return null;
    }

    @Override
    public String toString(){
        // The supervisor job is left out of the output.
        return "id="+id + " name="+ name + " code=" + code;
    }
}
