/*
 * Holds one comment on an award, parsed from a server JSON object and annotated for ORMLite
 * fields. compareTo on the creation time sorts comments oldest first.
 */
package com.cyririo.android.profile.model;

import android.text.Html;

import com.j256.ormlite.field.DatabaseField;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.offline.UserContactPersister;
import com.cyririo.android.util.JsonDateHelper;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AwardComment implements Comparable<AwardComment> {
	
	@DatabaseField(id=true)
	private long id;

	@DatabaseField
	private DateTime dateCreated;

	@DatabaseField
	private String comment;

	@DatabaseField
	private int awardId;
	
	@DatabaseField(persisterClass = UserContactPersister.class)
	private UserContact issuer;

	public AwardComment(){
		
	}
	
	/**
	 * DateCreated and FromUser are required, because getString and getJSONObject throw
	 * JSONException when they are absent. PersonalizedDescription is optional and yields an empty
	 * comment; Html.fromHtml turns its HTML into plain text.
	 */
	public AwardComment(JSONObject obj) throws JSONException{
		dateCreated=new DateTime(JsonDateHelper.parseDate(obj.getString("DateCreated")));
		// The id is the creation time in epoch milliseconds, so two comments created in the same
		// millisecond get the same id.
		id=dateCreated.getMillis();
		comment=Html.fromHtml(obj.optString("PersonalizedDescription")).toString();
		issuer=new UserContact(obj.getJSONObject("FromUser"));
	}
	
	public DateTime getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(DateTime dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public UserContact getIssuer() {
		return issuer;
	}

	public void setIssuer(UserContact issuer) {
		this.issuer = issuer;
	}

	public int getAwardId() {
		return awardId;
	}

	public void setAwardId(int awardId) {
		this.awardId = awardId;
	}
	
	@Override
	public int compareTo(AwardComment another) {
		return dateCreated.compareTo(another.dateCreated);
	}

}
