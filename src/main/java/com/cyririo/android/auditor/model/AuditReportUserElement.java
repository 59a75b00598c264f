package com.cyririo.android.auditor.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One team member's score in an audit report section (an entry of the section's "UserScores").
 */
public class AuditReportUserElement implements Serializable {
	private static final long serialVersionUID = 1L;

	private int userId;
	private double score;

	/**
	 * A missing or null OverallScore gives NaN, as for the section's own score.
	 */
	public AuditReportUserElement(JSONObject json) {
		userId = json.optInt("UserId");
		score = json.isNull("OverallScore") ? Double.NaN : json.optDouble("OverallScore");
	}

	@Override
	public String toString() {
		return "AuditReportUserElement{userId=" + userId + ", score=" + score + '}';
	}
}
