/*
 * Carries the data for a channel creation request: the creator's MM id and token, plus the ids of
 * the participating users. It only holds values through getters and setters. Its toString prints
 * all three fields, including the token.
 */
package com.cyririo.android.channels.model.server;

import java.util.List;

public class ChannelRequest {
    private String creatorMMId;
    private String creatorMMToken;

    /**
     * The setter stores the given list reference as it is, so any later change to that list shows
     * through this getter.
     */
    private List<String> participatingUserIds;

    public String getCreatorMMId() {
        return creatorMMId;
    }

    public void setCreatorMMId(String creatorMMId) {
        this.creatorMMId = creatorMMId;
    }

    public String getCreatorMMToken() {
        return creatorMMToken;
    }

    public void setCreatorMMToken(String creatorMMToken) {
        this.creatorMMToken = creatorMMToken;
    }

    public List<String> getParticipatingUserIds() {
        return participatingUserIds;
    }

    public void setParticipatingUserIds(List<String> participatingUserIds) {
        this.participatingUserIds = participatingUserIds;
    }

    @Override
    public String toString() {
        return "ChannelRequest{" +
                "creatorMMId='" + creatorMMId + '\'' +
                ", creatorMMToken='" + creatorMMToken + '\'' +
                ", participatingUserIds=" + participatingUserIds +
                '}';
    }
}
