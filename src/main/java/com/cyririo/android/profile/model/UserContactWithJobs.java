/*
 * Extends a contact with a list of job data that travels through Parcels after the inherited
 * contact fields, plus a separate userJobs list with plain accessors. getCurrent builds a contact
 * from the id, email and names stored in PreferencesHelper.
 */
package com.cyririo.android.profile.model;

import android.content.Context;
import android.os.Parcel;

import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserContactWithJobs extends UserContact {
	public ArrayList<UserJob> getUserJobs() {
		return userJobs;
	}

	public void setUserJobs(ArrayList<UserJob> userJobs) {
		this.userJobs = userJobs;
	}

	private ArrayList<UserJob> userJobs;
	
	private ArrayList<JobData> jobs;
	
	public UserContactWithJobs(){}
	
	public UserContactWithJobs (UserContact contact){
		this(contact.getUserId(), contact.getEmail(), contact.getFirstName(), contact.getLastName());
	}
	
	public UserContactWithJobs(JSONObject jObject) throws JSONException {
		// Built from JSON, both job lists stay null.
		super(jObject);
	}

	public UserContactWithJobs(Parcel in) {
		super(in);
		// Reads jobs only after super(in) has consumed the contact fields, mirroring
		// writeToParcel, which writes jobs last.
		jobs = in.readArrayList(JobData.class.getClassLoader());
	}

	public UserContactWithJobs(int userId, String email, String firstName, String lastName) {
		super(userId, email, firstName, lastName);
	}
	
	public UserContactWithJobs(int userId, String email, String firstName, String lastName, ArrayList<JobData> jobs) {
		super(userId, email, firstName, lastName);
		
		this.jobs = jobs;
	}	
	
	/**
	 * Builds a new object on each call, with both job lists left null.
	 */
	public static final UserContactWithJobs getCurrent(Context context) {
		return new UserContactWithJobs(PreferencesHelper.getUserId(context), 
				PreferencesHelper.getEmail(context), 
				PreferencesHelper.getFirstName(context), 
				PreferencesHelper.getLastName(context));
	}	

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeList(jobs);
	}

}
