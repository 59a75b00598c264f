/*
 * Carries the team, user and position ids plus an IsAndroidCall flag, which Gson writes under the
 * names in the @SerializedName annotations.
 */
package com.cyririo.android.lead.manageteam.model;

import com.google.gson.annotations.SerializedName;

public class TeamMemberRequest {

	@SerializedName("TeamId")
	private int teamId;

	@SerializedName("UserId")
	private int userId;

	@SerializedName("PositionId")
	private int positionId;

	@SerializedName("IsAndroidCall")
	private boolean isAndroidCall;

	/**
	 * Lets Gson build an instance when reading JSON; fields not present in the JSON keep 0 or
	 * false.
	 */
	public TeamMemberRequest() {

	}

	public TeamMemberRequest(int teamId, int userId, int positionId, boolean isAndroidCall) {
		this.teamId = teamId;
		this.userId = userId;
		this.positionId = positionId;
		this.isAndroidCall = isAndroidCall;
	}

	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getPositionId() {
		return positionId;
	}

	public void setPositionId(int positionId) {
		this.positionId = positionId;
	}

	public boolean isAndroidCall() {
		return isAndroidCall;
	}

	public void setAndroidCall(boolean isAndroidCall) {
		this.isAndroidCall = isAndroidCall;
	}

	@Override
	public String toString() {
		return "TeamMemberRequest{" +
				"teamId=" + teamId +
				", userId=" + userId +
				", positionId=" + positionId +
				", isAndroidCall=" + isAndroidCall +
				'}';
	}
}
