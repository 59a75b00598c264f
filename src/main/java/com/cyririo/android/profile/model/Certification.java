package com.cyririo.android.profile.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.resources.model.Airline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A certification held by a user, stored through ORMLite and found again by user and job. Gson
 * reads it with upper camel case naming ("Id", "Name", "Photo", "Airline", "UserId").
 */
@DatabaseTable
public class Certification {

	@DatabaseField(id = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String photo;

	/**
	 * Only the airline's id is stored here; the airline row itself is kept in the airline table.
	 */
	@DatabaseField(foreign = true)
	private Airline airline;

	@DatabaseField
	private int userId;

	@DatabaseField
	private int jobId;

	public Certification() {
	}

	public Certification(int id, String name, String photo) {
		this.id = id;
		this.name = name;
		this.photo = photo;
	}

	/**
	 * Id and Name are required; Photo and Airline are optional.
	 */
	public Certification(JSONObject json) throws JSONException {
		id = json.getInt("Id");
		name = json.getString("Name");
		photo = json.optString("Photo", null);
		JSONObject airlineJson = json.optJSONObject("Airline");
		if (airlineJson != null) {
			airline = new Airline(airlineJson);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoto() {
		return photo;
	}

	public Airline getAirline() {
		return airline;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}
}
