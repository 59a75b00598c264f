/*
 * Holds three long ids for one audit output entry and moves them between Gson, org.json objects
 * and Android Parcels. The JSON constructor reads the same keys that the SerializedName
 * annotations name. The parcel constructor must read the longs in the same order writeToParcel
 * writes them: audit output, then airplane item, then outcome.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditExpandedLocationEntry implements Parcelable{

	@SerializedName("AuditOutputId")
	public long auditOutputId;
	@SerializedName("AirplaneItemId")
	public long airplaneItemId;
	@SerializedName("OutcomeId")
	public long outcomeId;
	
	/**
	 * These key strings repeat the SerializedName values above, so a renamed server key must be
	 * changed in both places.
	 */
	private final String AUDIT_OUTPUT_ID = "AuditOutputId";
	private final String AIRPLANE_ITEM_ID = "AirplaneItemId";
	private final String OUTCOME_ID = "OutcomeId";
	
	/**
	 * Parcels carry no field names, so this read order must match writeToParcel exactly or the ids
	 * land in the wrong fields.
	 */
	protected AuditExpandedLocationEntry(Parcel in) {
		
		auditOutputId = in.readLong();
		airplaneItemId = in.readLong();
		outcomeId = in.readLong();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeLong(auditOutputId);
		dest.writeLong(airplaneItemId);
		dest.writeLong(outcomeId);
	}

	/**
	 * getLong throws when any key is missing or can't be turned into a long, so a partial object
	 * yields no entry at all.
	 */
	public AuditExpandedLocationEntry(JSONObject jsonObject) throws JSONException {
		auditOutputId = jsonObject.getLong(AUDIT_OUTPUT_ID);
		airplaneItemId = jsonObject.getLong(AIRPLANE_ITEM_ID);
		outcomeId = jsonObject.getLong(OUTCOME_ID);
	}

	public static final Creator<AuditExpandedLocationEntry> CREATOR = new Creator<AuditExpandedLocationEntry>() {
		@Override
		public AuditExpandedLocationEntry createFromParcel(Parcel in) {
			return new AuditExpandedLocationEntry(in);
		}

		@Override
		public AuditExpandedLocationEntry[] newArray(int size) {
			return new AuditExpandedLocationEntry[size];
		}
	};

	@Override
	public String toString() {
		return "AuditExpandedLocationEntry{" +
				"auditOutputId=" + auditOutputId +
				", airplaneItemId=" + airplaneItemId +
				", outcomeId=" + outcomeId +
				'}';
	}
}
