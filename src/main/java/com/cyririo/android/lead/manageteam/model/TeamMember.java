/*
 * Models a team member built in one of three ways: by the JSONObject constructor, by Gson through
 * deserialize, or from an id, names and a position id. The key constants feed both the Gson
 * annotations and the JSONObject parser. Both parsing paths resolve the position id and the lead
 * flag with the same fallbacks. ORMLite stores the annotated fields keyed by user id, while
 * certifications live only in memory. Three comparators order members by position name, level or
 * last name.
 */
package com.cyririo.android.lead.manageteam.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.profile.model.Certification;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class TeamMember implements JsonDeserializer<TeamMember> {

	/**
	 * Orders by selectedPosition with String.compareTo, reduced to -1, 0 or 1. A null position
	 * name throws NullPointerException, and the int constructors leave it null for an unknown
	 * position id.
	 */
	public static class PositionComparator implements Comparator<TeamMember> {

		@Override
		public int compare(TeamMember member, TeamMember member2) {
			if (member.getSelectedPosition().compareTo(
					member2.getSelectedPosition()) > 0) {
				return 1;
			} else if (member.getSelectedPosition().compareTo(
					member2.getSelectedPosition()) < 0) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Ascending by level, and equal levels give 0, so a stable sort such as Collections.sort keeps
	 * their input order.
	 */
	public static class LevelComparator implements Comparator<TeamMember> {

		@Override
		public int compare(TeamMember member, TeamMember member2) {
			if (member.getLevel() > member2.getLevel()) {
				return 1;
			} else if (member.getLevel() < member2.getLevel()) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Ascending by last name using case-sensitive String.compareTo, so "Zed" sorts before "adams"
	 * because capitals come first; a null last name throws NullPointerException.
	 */
	public static class NameComparator implements Comparator<TeamMember> {

		@Override
		public int compare(TeamMember member, TeamMember member2) {
			if (member.getLastName().compareTo(member2.getLastName()) > 0) {
				return 1;
			} else if (member.getLastName().compareTo(member2.getLastName()) < 0) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * ONLINE is matched case-insensitively against the "OnlineStatus" key in the JSONObject
	 * constructor.
	 */
	public static class TeamMemberOnlineStatus {
		public static final String ONLINE = "Online";
		public static final String OFFLINE = "Offline";

		public int id;
		public boolean isOnline;
	}

	private static final String IS_LEAD = "IsLead";
	private static final String IS_TEAM_MISSION_LEAD = "IsTeamMissionLead";
	private static final String JOB_TITLE = "JobTitle";
	private static final String IS_ANOTHER_TEAM = "IsInAnotherTeam";
	private static final String AIRPORT_ID = "AirportId";
	private static final String AIRPORT_CODE = "AirportCode";
	private static final String XP_LEVEL_NAME = "XPLevelName";
	private static final String CERTIFICATIONS = "Certifications";
	private static final String CONFIRM_START_DATE = "ConfirmedStartDate";
	private static final String AMAZON_PHOTO = "AmazonPhoto";
	private static final String USER_ID = "UserId";
	private static final String MEMBER_ID = "Id";
	private static final String PHONE_NUMBER = "PhoneNumber";
	private static final String EMAIL = "Email";
	private static final String DEFAULT_EMAIL = "default@email.com";
	private static final String POSITION_ID = "PositionId";
	private static final String IS_ACTIVE = "IsActive";
	private static final String CURRENT_POSITION_NAME = "CurrentPositionName";
	private static final String CURRENT_POSITION_ID = "CurrentPositionId";
	private static final String SUB_POSITION = "SubPosition";
	private static final String LAST_NAME = "LastName";
	private static final String FIRST_NAME = "FirstName";
	private static final String TEAM_ID = "TeamId";

	/**
	 * Field initializers run in every constructor, so the int constructors keep -1 and 3. The
	 * JSONObject constructor overwrites level with optInt, which gives 0, not 3, when XPLevelName
	 * is missing.
	 */
	@SerializedName(SUB_POSITION)
	@DatabaseField
	private int subPosition = -1;

	@SerializedName(XP_LEVEL_NAME)
	@DatabaseField
	private int level = 3;

	@SerializedName(IS_ANOTHER_TEAM)
	@DatabaseField
	private boolean isInAnotherTeam = false;

	@SerializedName(IS_ACTIVE)
	@DatabaseField
	private boolean isActive = false;

	@SerializedName(IS_LEAD)
	@DatabaseField
	private boolean isLead = false;
	@DatabaseField
	private boolean isOnline = false;

	/**
	 * ORMLite rows are keyed by the "UserId" value, while the server's "Id" is kept separately in
	 * memberId.
	 */
	@SerializedName(USER_ID)
	@DatabaseField(id = true)
	private int id;
	@SerializedName(FIRST_NAME)
	@DatabaseField
	private String firstName;
	@SerializedName(LAST_NAME)
	@DatabaseField
	private String lastName;

	@SerializedName(CURRENT_POSITION_ID)
	@DatabaseField
	private int selectedPositionId;

	@SerializedName(CURRENT_POSITION_NAME)
	@DatabaseField
	private String selectedPosition;

	@SerializedName(PHONE_NUMBER)
	@DatabaseField
	private String phoneNumber;
	@SerializedName(EMAIL)
	@DatabaseField
	private String email;

	@SerializedName(MEMBER_ID)
	@DatabaseField
	private int memberId;

	@SerializedName(CONFIRM_START_DATE)
	@DatabaseField
	private String confirmStartDate;

	@SerializedName(TEAM_ID)
	@DatabaseField
	private int teamId;

	@SerializedName(AIRPORT_ID)
	@DatabaseField
	private int airportId;
	@SerializedName(AIRPORT_CODE)
	@DatabaseField
	private String airportCode;

	@SerializedName(AMAZON_PHOTO)
	@DatabaseField
	private String amazonPhoto;

	@SerializedName(JOB_TITLE)
	@DatabaseField
	private String jobTitle;

	@SerializedName(CERTIFICATIONS)
	private ArrayList<Certification> certifications;

	@DatabaseField
	private boolean pending;

	/**
	 * The only constructor that creates an empty certification list. The others leave the field
	 * null unless the JSON carries a Certifications array, so getCertifications can return null.
	 */
	public TeamMember() {
		setCertifications(new ArrayList<Certification>());
	}

	/**
	 * Passes DEFAULT_EMAIL rather than this member's email field, with 0 as the last argument.
	 */
	public UserContact getUserContact() {
		return new UserContact(id, DEFAULT_EMAIL, firstName, lastName,
				amazonPhoto, 0);
	}

	/**
	 * Only "UserId" is required, and getInt throws JSONException if it is missing or not numeric.
	 * Absent keys give "" from optString and 0 from optInt.
	 */
	public TeamMember(JSONObject json) throws JSONException {
		id = json.getInt(USER_ID);
		memberId = json.optInt(MEMBER_ID);
		this.firstName = json.optString(FIRST_NAME);
		this.lastName = json.optString(LAST_NAME);
		// optString returns the text "null" for a JSON null, and fixNulls turns it into a real
		// null. So {"ConfirmedStartDate": null} stores null, while {} stores "".
		String confirmDate = json.optString(CONFIRM_START_DATE);
		confirmDate = fixNulls(confirmDate);
		this.confirmStartDate = confirmDate;
		level = json.optInt(XP_LEVEL_NAME);
		// isNull is true both for a missing key and for JSON null, so either case falls back to
		// "PositionName"; the id below falls back to "PositionId" the same way.
		if (!json.isNull(CURRENT_POSITION_NAME)) {
			this.selectedPosition = json.getString(CURRENT_POSITION_NAME);
		} else {
			this.selectedPosition = json.optString("PositionName");
		}
		if (!json.isNull(CURRENT_POSITION_ID)) {
			setSelectedPositionId(json.getInt(CURRENT_POSITION_ID));
		} else {
			setSelectedPositionId(json.optInt(POSITION_ID));
		}

		if (!json.isNull(SUB_POSITION)) {
			setSubPosition(json.getInt(SUB_POSITION));
		} else {
			setSubPosition(-1);
		}
		setInAnotherTeam(json.optBoolean(IS_ANOTHER_TEAM));

		// Only a real value overwrites isActive, so a missing or null IsActive leaves it false.
		if (!json.isNull(IS_ACTIVE)) {
			setActive(json.getBoolean(IS_ACTIVE));
		}

		// A member counts as lead if either IsLead or IsTeamMissionLead is true; the second key is
		// read only when the first is false or absent.
		isLead = json.optBoolean(IS_LEAD);
		if (!isLead) {
			isLead = json.optBoolean(IS_TEAM_MISSION_LEAD);
		}
		// optJSONArray returns null when the key is missing or not an array, and the field then
		// stays null. getJSONObject throws if an element is not an object.
		JSONArray certifications = json.optJSONArray(CERTIFICATIONS);
		if (certifications != null) {
			setCertifications(new ArrayList<Certification>(certifications
					.length()));
			for (int i = 0; i < certifications.length(); i++) {
				getCertifications().add(
						new Certification(certifications.getJSONObject(i)));
			}
		}

		// A missing OnlineStatus gives "", which means offline; "ONLINE" or "online" both mean
		// online.
		String onlineStatus = json.optString("OnlineStatus");
		isOnline = onlineStatus.equalsIgnoreCase(TeamMemberOnlineStatus.ONLINE);

		teamId = json.optInt(TEAM_ID);
		airportId = json.optInt(AIRPORT_ID);
		airportCode = json.optString(AIRPORT_CODE);
		amazonPhoto = json.optString(AMAZON_PHOTO);
		jobTitle = json.optString(JOB_TITLE);
		phoneNumber = json.optString(PHONE_NUMBER);
		email = json.optString(EMAIL);
	}

	/**
	 * selectedPosition comes from the five-entry name table and is null for ids outside 1 to 5.
	 */
	public TeamMember(int id, String firstName, String lastName, int positionId) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.selectedPositionId = positionId;
		this.selectedPosition = TeamMemberPositionWithPoints
				.getPositionName(positionId);
	}

	public TeamMember(int id, String firstName, String lastName,
			int positionId, String phoneNumber, String email) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.selectedPositionId = positionId;
		this.selectedPosition = TeamMemberPositionWithPoints
				.getPositionName(positionId);
		this.phoneNumber = phoneNumber;
		this.email = email;
	}

	/**
	 * Matches "null" in any case, such as "NULL"; optString never hands it a real null.
	 */
	private String fixNulls(String confirmDate) {
		if (confirmDate.equalsIgnoreCase("null")) {
			confirmDate = null;
		}
		return confirmDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(String selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * @return the selectedPositionId
	 */
	public int getSelectedPositionId() {
		return selectedPositionId;
	}

	/**
	 * @param selectedPositionId
	 *            the selectedPositionId to set
	 */
	public void setSelectedPositionId(int selectedPositionId) {
		this.selectedPositionId = selectedPositionId;
	}

	public int getSubPosition() {
		return subPosition;
	}

	public void setSubPosition(int subPosition) {
		this.subPosition = subPosition;
	}

	public boolean isInAnotherTeam() {
		return isInAnotherTeam;
	}

	public void setInAnotherTeam(boolean isInAnotherTeam) {
		this.isInAnotherTeam = isInAnotherTeam;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isLead() {
		return isLead;
	}

	public void setLead(boolean isLead) {
		this.isLead = isLead;
	}

	public ArrayList<Certification> getCertifications() {
		return certifications;
	}

	public void setCertifications(ArrayList<Certification> certifications) {
		this.certifications = certifications;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public int getTeamId() {
		return teamId;
	}

	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public String getAirportCode() {
		return airportCode;
	}

	public void setAirportCode(String airportCode) {
		this.airportCode = airportCode;
	}

	public int getAirportId() {
		return airportId;
	}

	public void setAirportId(int airportId) {
		this.airportId = airportId;
	}

	public String getAmazonPhoto() {
		return amazonPhoto;
	}

	public void setAmazonPhoto(String amazonPhoto) {
		this.amazonPhoto = amazonPhoto;
	}

	public String getConfirmStartDate() {
		return confirmStartDate;
	}

	public void setConfirmStartDate(String confirmStartDate) {
		this.confirmStartDate = confirmStartDate;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int id) {
		this.memberId = id;
	}

	public void setIsLead(boolean isLead) {
		this.isLead = isLead;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * A fresh Gson has no adapters registered, so fromJson maps fields by reflection without
	 * re-entering this method. CurrentPositionId must be present, and when it is JSON null so must
	 * PositionId, because get returns null for a missing key and getAsInt would then throw
	 * NullPointerException.
	 */
	@Override
	public TeamMember deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		// Gson uses the no-arg constructor, so absent keys keep level 3, subPosition -1 and an
		// empty certification list, unlike the JSONObject constructor.
		TeamMember member = new Gson().fromJson(json, TeamMember.class);
		if (!object.get(CURRENT_POSITION_ID).isJsonNull()) {
			member.setSelectedPositionId(object.get(CURRENT_POSITION_ID)
					.getAsInt());
		} else {
			member.setSelectedPositionId(object.get(POSITION_ID).getAsInt());
		}
		// Same rule as the JSON constructor: lead if either flag is true, false when a key is
		// missing or JSON null.
		member.setIsLead(object.has(IS_LEAD) && !object.get(IS_LEAD).isJsonNull() ? object
				.get(IS_LEAD).getAsBoolean() : false);
		if (!member.isLead()) {
			member.setIsLead(object.get(IS_TEAM_MISSION_LEAD) != null && !object.get(IS_TEAM_MISSION_LEAD).isJsonNull() ? object
					.get(IS_TEAM_MISSION_LEAD).getAsBoolean() : false);
		}
		return member;
	}

	@Override
	public String toString() {
		return "TeamMember{" + "id=" + id + ", memberId=" + memberId
				+ ", firstName='" + firstName + '\'' + ", lastName='"
				+ lastName + '\'' + ", selectedPosition='" + selectedPosition
				+ '\'' + ", selectedPositionId=" + selectedPositionId
				+ ", subPosition=" + subPosition + ", level=" + level
				+ ", isInAnotherTeam=" + isInAnotherTeam + ", isActive="
				+ isActive + ", isLead=" + isLead + ", isOnline=" + isOnline
				+ ", teamId=" + teamId + ", airportId=" + airportId
				+ ", airportCode='" + airportCode + '\'' + ", confirmStartDate='"
				+ confirmStartDate + '\'' + ", amazonPhoto='" + amazonPhoto
				+ '\'' + ", certifications=" + certifications + ", pending="
				+ pending + ", phoneNumber " + phoneNumber + ", email "
				+ email + '}';
	}
}
