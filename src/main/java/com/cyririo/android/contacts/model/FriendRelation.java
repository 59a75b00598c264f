/*
 * Holds one contact relation parsed from JSON: its id, the target user id and the relation type.
 */
package com.cyririo.android.contacts.model;

import com.cyririo.android.inbox.ContactRequest;

import org.json.JSONObject;

public class FriendRelation {

	public FriendRelation(JSONObject json) {
		this.id = json.optInt("Id");
		this.toUserId = json.optInt("ToUserId");
		// Relation is used as an ordinal into ContactRelationType, and a missing key gives ordinal
		// 0.
		this.relationType = ContactRequest.ContactRelationType.values()[json.optInt("Relation")];
	}
	public ContactRequest.ContactRelationType relationType;
	public int toUserId;
	public int id;
	
}
