/*
 * Holds one audit report, either filled by Gson from the JSON keys named in the SerializedName
 * annotations or built through the all-fields constructor. Apart from plain accessors, it formats
 * the team score as a percentage, looks up failed output items by id, and condenses itself into an
 * AuditReportSummary. That summary takes its airport from the departure code and its segment texts
 * from the flight. Nothing here checks or defaults the fields, so callers work with the report
 * only after it has been fully populated.
 */
package com.cyririo.android.auditor.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.missions.model.AirplaneConfiguration;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.MissionType;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.util.JsonDateHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Audit report
 */
public class AuditReport
{
	private static final String TAG = AuditReport.class.getName();
	/**
	 * Copied into AuditReportSummary.isPartial by getSummary.
	 */
	@SerializedName("IsPartialAudit")
	private boolean isPartialAudit;
	@SerializedName("Id")
	private int id;
	@SerializedName("DateCreated")
	private String dateCreated;
	@SerializedName("Members")
	private List<AuditReportUser> auditUsers;
	@SerializedName("IsPassed")
	private Boolean isPassed;
	/**
	 * Stored as a fraction, not a percent: getOverallScoreString multiplies it by 100, so 0.85 is
	 * shown as 85.0%.
	 */
	@SerializedName("AuditScore")
	private Double teamOverallScore;
	@SerializedName("MoreInfo")
	private String moreInfo;
	@SerializedName("JobName")
	private String jobName;
	/**
	 * Kept apart from id: the JSON carries both "Id" and "MissionAuditId", and each has its own
	 * accessor.
	 */
	@SerializedName("MissionAuditId")
	private int auditId;
	@SerializedName("TeamMissionId")
	private int teamMissionId;
	@SerializedName("AirplaneSectionScores")
	private ArrayList<AuditReportSection> airplaneSectionScores;
	@SerializedName("TeamTaskScores")
	private ArrayList<AuditReportSection> teamTaskScores;
	@SerializedName("AirplaneConfiguration")
	private AirplaneConfiguration airplaneConfiguration;
	@SerializedName("FailedItems")
	private ArrayList<FailedOutputItem> failedOutputItems;
	@SerializedName("MissionType")
	private MissionType missionType;
	/**
	 * Only the code is kept; getSummary wraps it in a new Airport that has nothing else set.
	 */
	@SerializedName("AirportCode")
	private String departureAirportCode;
	@SerializedName("Auditor")
	private CompanyUserContact auditor;
	/**
	 * May be absent; getSummary checks it for null before it builds the segment strings.
	 */
	@SerializedName("Flight")
	private Flight flight;

	/**
	 * Gson calls a no-arg constructor when one exists, then sets the fields directly.
	 */
	public AuditReport()
	{
	}

	/**
	 * Stores each argument as given; lists and nested objects are kept by reference, so later
	 * changes made by the caller show through here.
	 */
	public AuditReport(boolean isPartialAudit, int id, String dateCreated, List<AuditReportUser> auditUsers, Boolean isPassed, Double teamOverallScore, String moreInfo, String jobName, int auditId, int teamMissionId, ArrayList<AuditReportSection> airplaneSectionScores, ArrayList<AuditReportSection> teamTaskScores, AirplaneConfiguration airplaneConfiguration, ArrayList<FailedOutputItem> failedOutputItems, MissionType missionType, String departureAirportCode, CompanyUserContact auditor, Flight flight)
	{
		this.isPartialAudit = isPartialAudit;
		this.id = id;
		this.dateCreated = dateCreated;
		this.auditUsers = auditUsers;
		this.isPassed = isPassed;
		this.teamOverallScore = teamOverallScore;
		this.moreInfo = moreInfo;
		this.jobName = jobName;
		this.auditId = auditId;
		this.teamMissionId = teamMissionId;
		this.airplaneSectionScores = airplaneSectionScores;
		this.teamTaskScores = teamTaskScores;
		this.airplaneConfiguration = airplaneConfiguration;
		this.failedOutputItems = failedOutputItems;
		this.missionType = missionType;
		this.departureAirportCode = departureAirportCode;
		this.auditor = auditor;
		this.flight = flight;
	}

	public String getMoreInfo()
	{
		return moreInfo;
	}

	public void setMoreInfo(String moreInfo)
	{
		this.moreInfo = moreInfo;
	}

	public Boolean getIsPassed()
	{
		return isPassed;
	}

	public void setIsPassed(Boolean isPassed)
	{
		this.isPassed = isPassed;
	}

	public List<AuditReportUser> getAuditUsers()
	{
		return auditUsers;
	}

	public void setAuditUsers(List<AuditReportUser> auditUsers)
	{
		this.auditUsers = auditUsers;
	}

	public String getDateCreated()
	{
		return dateCreated;
	}

	public void setDateCreated(String dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Returns the raw fraction, which can be null because it is boxed; getOverallScoreString gives
	 * the display form.
	 */
	public Double getOverallScore()
	{
		return teamOverallScore;
	}

	public String getOverallScoreString()
	{
		// Exactly 1.0 is special-cased so that a perfect score reads 100% rather than 100.0%.
		if(teamOverallScore == 1.0)
		{
			return "100%";
		}
		else
		{
			// Pattern #.0 keeps one decimal and makes the integer part optional, and DOWN
			// truncates instead of rounding: 0.8567 becomes 85.67 and prints as 85.6%, while 0.005
			// prints as .5%.
			DecimalFormat df = new DecimalFormat("#.0");
			df.setRoundingMode(RoundingMode.DOWN);
			// BigDecimal.valueOf uses the double's shortest decimal form, so 0.29 times 100 is
			// exactly 29 and prints as 29.0. Plain double arithmetic would give
			// 28.999999999999996, which truncation would show as 28.9.
			return df.format(BigDecimal.valueOf(teamOverallScore).multiply(BigDecimal.valueOf(100))) + "%";
		}
	}

	public void setOverallScore(Double overallScore)
	{
		this.teamOverallScore = overallScore;
	}

	public String getJobName()
	{
		return jobName;
	}

	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	public int getAuditId()
	{
		return auditId;
	}

	public void setAuditId(int auditId)
	{
		this.auditId = auditId;
	}

	public AirplaneConfiguration getAirplaneConfiguration()
	{
		return airplaneConfiguration;
	}

	public void setAirplaneConfiguration(AirplaneConfiguration airplaneConfiguration)
	{
		this.airplaneConfiguration = airplaneConfiguration;
	}

	public int getTeamMissionId()
	{
		return teamMissionId;
	}

	public void setTeamMissionId(int teamMissionId)
	{
		this.teamMissionId = teamMissionId;
	}

	/**
	 * Delegates to the mission type's name, so missionType must be set before this is called.
	 */
	public String getMissionName()
	{
		return missionType.getName();
	}

	public ArrayList<AuditReportSection> getAirplaneSectionScores()
	{
		return airplaneSectionScores;
	}

	public void setAirplaneSectionScores(ArrayList<AuditReportSection> airplaneSectionScores)
	{
		this.airplaneSectionScores = airplaneSectionScores;
	}

	public ArrayList<FailedOutputItem> getFailedOutputItems()
	{
		return failedOutputItems;
	}

	public void setFailedOutputItems(ArrayList<FailedOutputItem> failedOutputItems)
	{
		this.failedOutputItems = failedOutputItems;
	}

	/**
	 * Linear search that returns the first item whose getAuditItemOutputId equals outcomeId, or
	 * null when none matches.
	 */
	public FailedOutputItem getFailedOutcome(int outcomeId)
	{
		for (FailedOutputItem failedOutputItem : failedOutputItems)
		{
			if (failedOutputItem.getAuditItemOutputId() == outcomeId)
			{
				return failedOutputItem;
			}
		}

		return null;
	}

	public String getDepartureAirportCode()
	{
		return departureAirportCode;
	}

	public boolean isPartialAudit()
	{
		return isPartialAudit;
	}


	/**
	 * Builds a new summary on each call and copies references to the auditor, airline, model, tail
	 * number and mission type rather than cloning them. Requires airplaneConfiguration and
	 * dateCreated to be set. title and auditedCompany are left unset.
	 */
	public AuditReportSummary getSummary() {
		AuditReportSummary summary = new AuditReportSummary();

		summary.auditor = auditor;
		summary.airline = getAirplaneConfiguration().getAirline();
		// dateCreated holds the JSON date string; JsonDateHelper parses it and the result is
		// wrapped in a Joda DateTime.
		summary.createdDate = new DateTime(JsonDateHelper.parseDate(dateCreated));
		// Only the code is known here, so the airport carries no other data.
		Airport airport = new Airport();
		airport.setCode(getDepartureAirportCode());
		summary.airport = airport;
		summary.airplaneModel = getAirplaneConfiguration().getModel();
		summary.tailNumber = getAirplaneConfiguration().getTailNumber();
		summary.missionType = missionType;
		summary.score = getOverallScore();
		summary.comments = getMoreInfo();
		summary.isPartial = isPartialAudit();

		// Both checks guard against a missing flight or segment airport. When a check fails, that
		// summary field stays null and its getter shows --. For example, airport code ABC with
		// segment number 12 yields ABC #12.
		if(flight != null && flight.getArrivingSegmentAirport() != null) {
			summary.arrivalSegment = flight.getArrivingSegmentAirport().getCode() + " #" + flight.getArrivingSegmentNumber();
		}

		if(flight != null && flight.getDepartingSegmentAirport() != null) {
			summary.departureSegment = flight.getDepartingSegmentAirport().getCode() + " #" + flight.getDepartingSegmentNumber();
		}

		return summary;
	}

	@Override
	public String toString()
	{
		// Lists every field, with nested objects and lists rendered through their own toString.
		return "AuditReport{" +
				"isPartialAudit=" + isPartialAudit +
				", id=" + id +
				", dateCreated='" + dateCreated + '\'' +
				", auditUsers=" + auditUsers +
				", isPassed=" + isPassed +
				", teamOverallScore=" + teamOverallScore +
				", moreInfo='" + moreInfo + '\'' +
				", jobName='" + jobName + '\'' +
				", auditId=" + auditId +
				", teamMissionId=" + teamMissionId +
				", airplaneSectionScores=" + airplaneSectionScores +
				", teamTaskScores=" + teamTaskScores +
				", airplaneConfiguration=" + airplaneConfiguration +
				", failedOutputItems=" + failedOutputItems +
				", missionType=" + missionType +
				", departureAirportCode='" + departureAirportCode + '\'' +
				", auditor=" + auditor +
				", flight=" + flight +
				'}';
	}
}
