package com.cyririo.android.auditor.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user an audit or observation can be shared with or be about: read by Gson from
 * UserService/users/auditable or from a Firebase /users/{id} node, kept in its own table (queried
 * by "id" and "firstName").
 */
@DatabaseTable
public class AuditableMember {

	@SerializedName(value = "id", alternate = "Id")
	@DatabaseField(id = true)
	private int id;

	@SerializedName(value = "firstName", alternate = "FirstName")
	@DatabaseField
	private String firstName;

	@SerializedName(value = "lastName", alternate = "LastName")
	@DatabaseField
	private String lastName;

	@SerializedName(value = "emailAddress", alternate = "EmailAddress")
	@DatabaseField
	private String emailAddress;

	@SerializedName(value = "companyName", alternate = "CompanyName")
	@DatabaseField
	private String companyName;

	@SerializedName(value = "amazonPhoto", alternate = "AmazonPhoto")
	@DatabaseField
	private String photoUrl;

	/**
	 * The jobs (projects) the member belongs to.
	 */
	@SerializedName(value = "projectIds", alternate = "ProjectIds")
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> projectIds;

	public AuditableMember() {
	}

	/**
	 * Reads the same keys as Gson, camelCase first; "id" is required.
	 */
	public AuditableMember(JSONObject json) throws JSONException {
		id = json.getInt(key(json, "id", "Id"));
		firstName = optString(json, key(json, "firstName", "FirstName"));
		lastName = optString(json, key(json, "lastName", "LastName"));
		emailAddress = optString(json, key(json, "emailAddress", "EmailAddress"));
		companyName = optString(json, key(json, "companyName", "CompanyName"));
		photoUrl = optString(json, key(json, "amazonPhoto", "AmazonPhoto"));
		JSONArray ids = json.optJSONArray(key(json, "projectIds", "ProjectIds"));
		projectIds = new ArrayList<>();
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) {
				projectIds.add(ids.getInt(i));
			}
		}
	}

	private static String key(JSONObject json, String camelCase, String pascalCase) {
		return json.has(camelCase) ? camelCase : pascalCase;
	}

	private static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	/**
	 * Never null: a member sent without projects belongs to none.
	 */
	public List<Integer> getProjectIds() {
		return projectIds != null ? projectIds : new ArrayList<Integer>();
	}

	/**
	 * "First Last", as the lists and the shared-with text show a member.
	 */
	public String getUserDisplayString() {
		return firstName + " " + lastName;
	}

	@Override
	public String toString() {
		return "AuditableMember{id=" + id + ", firstName='" + firstName + "', lastName='" + lastName
				+ "', emailAddress='" + emailAddress + "', companyName='" + companyName
				+ "', projectIds=" + projectIds + '}';
	}
}
