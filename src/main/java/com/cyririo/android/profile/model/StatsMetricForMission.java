/*
 * Plain holder for one mission's metric value, together with the mission, aircraft, airline and
 * user it belongs to, with a getter and setter for most fields. It has no constructor taking data
 * and no parsing, so each field keeps its Java default (null, 0 or 0.0) until something sets it.
 * It meets IProfileStat through getAuditId, which reads auditSasId.
 */
package com.cyririo.android.profile.model;

public class StatsMetricForMission implements IProfileStat {
	/**
	 * Kept as the raw string it was given; nothing here parses or checks its format.
	 */
	private String completedDate;
	private double metricValue;
	private int missionId;
	/**
	 * Has no setter in this class; getAuditId is the only member that reads it.
	 */
	private int auditSasId;
	private String missionTypeCode;
	private int missionTypeId;
	private int userId;
	private String airplaneTailCode;
	private String airlineCode;
	private String aircraftTypeCode;
	private int airplaneTailId;
	private String missionTypeName;
	/**
	 * Stored as given, with no check that it is a well-formed URI.
	 */
	private String airlineLogoUri;

	public String getAirplaneTailCode() {
		return airplaneTailCode;
	}
	public void setAirplaneTailCode(String airplaneTailCode) {
		this.airplaneTailCode = airplaneTailCode;
	}
	public int getAirplaneTailId() {
		return airplaneTailId;
	}
	public void setAirplaneTailId(int airplaneTailId) {
		this.airplaneTailId = airplaneTailId;
	}
	public String getCompletedDate() {
		return completedDate;
	}
	public void setCompletedDate(String completedDate) {
		this.completedDate = completedDate;
	}
	public double getMetricValue() {
		return metricValue;
	}
	public void setMetricValue(double metricValue) {
		this.metricValue = metricValue;
	}
	public int getMissionId() {
		return missionId;
	}
	public void setMissionId(int missionId) {
		this.missionId = missionId;
	}
	public String getMissionTypeCode() {
		return missionTypeCode;
	}
	public void setMissionTypeCode(String missionTypeCode) {
		this.missionTypeCode = missionTypeCode;
	}
	public int getMissionTypeId() {
		return missionTypeId;
	}
	public void setMissionTypeId(int missionTypeId) {
		this.missionTypeId = missionTypeId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getAirlineCode() {
		return airlineCode;
	}
	public void setAirlineCode(String airlineCode) {
		this.airlineCode = airlineCode;
	}
	public String getMissionTypeName() {
		return missionTypeName;
	}
	public void setMissionTypeName(String missionTypeName) {
		this.missionTypeName = missionTypeName;
	}
	public String getAircraftTypeCode() {
		return aircraftTypeCode;
	}
	/**
	 * Implements IProfileStat by returning auditSasId under the name getAuditId.
	 */
	@Override
	public int getAuditId() {
		return auditSasId;
	}

	public void setAircraftTypeCode(String aircraftTypeCode) {
		this.aircraftTypeCode = aircraftTypeCode;
	}

	public String getAirlineLogoUri() {
		return airlineLogoUri;
	}

	public void setAirlineLogoUri(String airlineLogoUri) {
		this.airlineLogoUri = airlineLogoUri;
	}
}
