/*
 * Models a planned mission: a job id, a schedule reference, and an optional mission type and
 * variant. The JSON constructor and getJson read and write the same four keys, and the Gson
 * annotations map the fields to those keys too. Type and variant are nested objects that convert
 * through their own JSON constructors and toJson.
 */
package com.cyririo.android.jobapps.missions.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.MissionVariant;
import com.cyririo.android.resources.model.MissionType;

import org.json.JSONException;
import org.json.JSONObject;

public class PlannedMission {
	private static final String TAG = PlannedMission.class.getName();

	private static final String JOB_ID            = "jobId";
	private static final String MISSION_TYPE      = "missionType";
	private static final String MISSION_VARIANT   = "missionVariant";
	private static final String SCHEDULE_REFERENCE= "scheduleReference";

	@SerializedName(PlannedMission.SCHEDULE_REFERENCE) private int             scheduleReference;
	@SerializedName(PlannedMission.JOB_ID)             private int             jobId;
	@SerializedName(PlannedMission.MISSION_TYPE)       private MissionType     missionType;
	@SerializedName(PlannedMission.MISSION_VARIANT)    MissionVariant  missionVariant;

	public PlannedMission() {
	}

	/**
	 * The two ints are required. A JSONException is logged and stops parsing at the failing step,
	 * so the object is left partly filled. For example, if scheduleReference is missing, jobId
	 * also stays 0 and neither type nor variant is read.
	 */
	public PlannedMission(JSONObject json) {
		try {
			scheduleReference = json.getInt(SCHEDULE_REFERENCE);
			jobId             = json.getInt(JOB_ID);
			// A missing key and an explicit JSON null both leave the variant null, so callers must
			// allow for a null variant.
			if (json.has(MISSION_VARIANT) && !json.isNull(MISSION_VARIANT))
				missionVariant   = new MissionVariant(json.getJSONObject(MISSION_VARIANT)) ;
			// The type follows the same rule as the variant: if it is absent or JSON null,
			// missionType stays null.
			if (json.has(MISSION_TYPE) && !json.isNull(MISSION_TYPE))
				missionType      = new MissionType(json.getJSONObject(MISSION_TYPE));
		} catch (JSONException e) {
			 Log.e(TAG, "Couldn't create PlannedMission object "  + e.toString());
			 CyririoErrorHelper.logException(TAG, e);
		}
	}
	/**
	 * @param jobId
	 * @param missionType
	 * @param missionVariant
	 * @param scheduleReference
	 */
	public PlannedMission(int jobId, MissionType missionType,
			MissionVariant missionVariant, int scheduleReference) {
		super();
		this.jobId = jobId;
		this.missionType = missionType;
		this.missionVariant = missionVariant;
		this.scheduleReference = scheduleReference;
	}
	/**
	 * @return the jobId
	 */
	public int getJobId() {
		return jobId;
	}
	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(int jobId) {
		this.jobId = jobId;
	}
	/**
	 * @return the missionType
	 */
	public MissionType getMissionType() {
		return missionType;
	}
	/**
	 * @param missionType the missionType to set
	 */
	public void setMissionType(MissionType missionType) {
		this.missionType = missionType;
	}
	/**
	 * @return the missionVariant
	 */
	public MissionVariant getMissionVariant() {
		return missionVariant;
	}
	/**
	 * @param missionVariant the missionVariant to set
	 */
	public void setMissionVariant(MissionVariant missionVariant) {
		this.missionVariant = missionVariant;
	}
	/**
	 * @return the scheduleReference
	 */
	public int getScheduleReference() {
		return scheduleReference;
	}
	/**
	 * @param scheduleReference the scheduleReference to set
	 */
	public void setScheduleReference(int scheduleReference) {
		this.scheduleReference = scheduleReference;
	}
	
	/**
	 * Builds a fresh object each call. The schedule reference and jobId are always written; type
	 * and variant are added only when non-null. On a JSONException the error is logged and the
	 * object built so far is returned, never null.
	 */
	public JSONObject getJson() {
		JSONObject planMission = new JSONObject();
		try {
			planMission.put(SCHEDULE_REFERENCE, scheduleReference);
			if (missionType != null)
				planMission.putOpt(MISSION_TYPE, missionType.toJson());
			if (missionVariant != null)
				planMission.putOpt(MISSION_VARIANT, missionVariant.toJson());
			planMission.put(JOB_ID, jobId);
		} catch (JSONException e) {
			 Log.e(TAG, "Couldn't create PlannedMission object "  + e.toString());
			 CyririoErrorHelper.logException(TAG, e);
		}
		return planMission;
	}	
	
	@Override
	public String toString() {
		// Nested type and variant print through their own toString, and "null" is printed when
		// they are unset.
		return "PlannedMission{" +
			"jobId=" + jobId +
			", missionType=" + missionType +
			", missionVariant=" + missionVariant +
			", scheduleReference=" + scheduleReference +
			'}';
	}
}
