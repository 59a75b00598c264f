package com.cyririo.android.friends.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.contacts.model.User;
import com.cyririo.android.contacts.model.UserContact;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingFriend extends UserContact {

    @SerializedName("FriendRequestId")
    private int friendRequestId;

    public PendingFriend(int friendRequestId) {
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(int userId, String firstName, String lastName, String email, int friendRequestId) {
        super(userId, firstName, lastName, email);
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(int userId, String firstName, String lastName, String email, String imageUrl, int friendRequestId) {
        super(userId, firstName, lastName, email, imageUrl);
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(JSONObject json, int friendRequestId) throws JSONException {
        super(json);
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(Parcel source, int friendRequestId) {
        super(source);
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(Random random, int friendRequestId) {
        super(random);
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(int userId, String firstName, String lastName, String email, String imageUrl, int isDeactivePending, int friendRequestId) {
        super(userId, firstName, lastName, email, imageUrl, isDeactivePending);
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(int userId, String firstName, String lastName, int friendRequestId) {
        super(userId, firstName, lastName);
        this.friendRequestId = friendRequestId;
    }

    public PendingFriend(User user, int friendRequestId) {
        super(user);
        this.friendRequestId = friendRequestId;
    }

    public int getFriendRequestId() {
        return friendRequestId;
    }

    public void setFriendRequestId(int friendRequestId) {
        this.friendRequestId = friendRequestId;
    }

    @Override
    public String toString() {
        return "PendingFriend{" +
                "friendRequestId=" + friendRequestId +
                '}';
    }
}
