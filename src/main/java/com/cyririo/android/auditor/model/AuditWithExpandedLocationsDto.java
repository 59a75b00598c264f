/*
 * Carries a service response that, on top of the ServiceResult data, lists the expanded location
 * entries for an audit taken from the JSON array IncludedOutputs. There are three constructors,
 * for a bare result, for parsed JSON and for a Parcel. Each one leaves updatedLocations as a
 * non-null list, empty when nothing was supplied. Parcelling writes the ServiceResult part first
 * and the list after it, and the Parcel constructor reads them back in that order.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.server.ServiceResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dto to accept the expanded location list for an audit
 */
public class AuditWithExpandedLocationsDto extends ServiceResult
{
	private static final String TAG = AuditWithExpandedLocationsDto.class.getName();

	@SerializedName("IncludedOutputs")
	private ArrayList<AuditExpandedLocationEntry> updatedLocations;

	public AuditWithExpandedLocationsDto(boolean isSuccess, String errorMessage)
	{
		super(isSuccess, errorMessage);
		// Starts empty, so getUpdatedLocations returns an empty list rather than null for a bare
		// or error result.
		this.updatedLocations = new ArrayList<>();
	}

	public AuditWithExpandedLocationsDto(JSONObject jsonObject) throws JSONException {
		super(jsonObject);

		final JSONArray outputsJson = jsonObject.optJSONArray("IncludedOutputs");

		// A missing or non-array IncludedOutputs gives an empty list. Any element that is not an
		// object makes getJSONObject throw.
		if (outputsJson != null) {
			updatedLocations = new ArrayList<AuditExpandedLocationEntry>(outputsJson.length());
			for (int i = 0; i < outputsJson.length(); i++) {
				updatedLocations.add(new AuditExpandedLocationEntry(outputsJson.getJSONObject(i)));
			}
		} else {
			updatedLocations = new ArrayList<AuditExpandedLocationEntry>();
		}
	}

	public AuditWithExpandedLocationsDto(Parcel in)
	{
		super(in);
		updatedLocations = new ArrayList<>();
		// readTypedList fills the list created just above, using each entry's CREATOR; it must run
		// after super(in) to match the write order.
		in.readTypedList(updatedLocations, AuditExpandedLocationEntry.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// Written after the superclass fields, so the Parcel constructor reads the list last.
		dest.writeTypedList(updatedLocations);
	}

	public static final Parcelable.Creator<AuditWithExpandedLocationsDto> CREATOR = new Parcelable.Creator<AuditWithExpandedLocationsDto>()
	{
		public AuditWithExpandedLocationsDto createFromParcel(Parcel source)
		{
			return new AuditWithExpandedLocationsDto(source);
		}

		public AuditWithExpandedLocationsDto[] newArray(int size)
		{
			return new AuditWithExpandedLocationsDto[size];
		}
	};
	public ArrayList<AuditExpandedLocationEntry> getUpdatedLocations()
	{
		return updatedLocations;
	}

	@Override
	public String toString()
	{
		return "AuditWithExpandedLocationsDto{" +
				"updatedLocations=" + updatedLocations +
				'}';
	}
}
