/*
 * Pairs a location id with a flag that says whether the location has been audited. Values come
 * from the JSON keys IsAudited and LocationId through Gson, or from the two-argument constructor.
 */
package com.cyririo.android.auditor.model;

import com.google.gson.annotations.SerializedName;

/**
 * Audited flag for a location
 */
public class AuditedLocations
{
	@SerializedName("IsAudited")
	private Boolean isAudited;
	@SerializedName("LocationId")
	private int locationId;

	public AuditedLocations()
	{
	}

	public AuditedLocations(boolean isAudited, int locationId)
	{
		this.isAudited = isAudited;
		this.locationId = locationId;
	}

	public Boolean isAudited()
	{
		return isAudited;
	}

	public void setIsAudited(Boolean isAudited)
	{
		this.isAudited = isAudited;
	}

	public int getLocationId()
	{
		return locationId;
	}

	public void setLocationId(int locationId)
	{
		this.locationId = locationId;
	}

	@Override
	public String toString()
	{
		return "AuditedLocations {" +
				"isViewed=" + isAudited +
				", locationId=" + locationId +
				'}';
	}
}
