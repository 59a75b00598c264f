package com.cyririo.android.profile.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one award: the comments written on it. The comments are kept in their own table,
 * found by award id, so the id given here is stamped on each of them.
 */
@DatabaseTable
public class AwardDetails {

	@DatabaseField(id = true)
	private int id;

	private ArrayList<AwardComment> awardComments = new ArrayList<AwardComment>();

	public AwardDetails() {
	}

	/**
	 * Reads the "AwardComments" array; a missing array gives no comments.
	 */
	public AwardDetails(JSONObject json) throws JSONException {
		JSONArray comments = json.optJSONArray("AwardComments");
		if (comments != null) {
			for (int i = 0; i < comments.length(); i++) {
				awardComments.add(new AwardComment(comments.getJSONObject(i)));
			}
		}
	}

	/**
	 * Details with no comments, posted when none could be found.
	 */
	public static AwardDetails getEmpty() {
		return new AwardDetails();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
		for (AwardComment comment : awardComments) {
			comment.setAwardId(id);
		}
	}

	public ArrayList<AwardComment> getAwardComments() {
		return awardComments;
	}

	public void setAwardComments(ArrayList<AwardComment> awardComments) {
		this.awardComments = awardComments;
	}
}
