package com.cyririo.android.friends.model;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.inbox.ContactRequest;

/**
 * The answer to a contact request: the request id and the new relation, as the ordinal of the
 * relation type.
 */
public class FriendRequest {

    /**
     * The relation types of ContactRequest, under the name the friends screens use.
     */
    public static final class ContactRelationType {
        public static final ContactRequest.ContactRelationType Accepted = ContactRequest.ContactRelationType.Accepted;
        public static final ContactRequest.ContactRelationType Denied = ContactRequest.ContactRelationType.Denied;

        private ContactRelationType() {
        }
    }

    @SerializedName("Id")
    private int id;

    @SerializedName("Relation")
    private int relation;

    public FriendRequest(int id, int relation) {
        this.id = id;
        this.relation = relation;
    }
}
