package com.cyririo.android.channels.model;

/**
 * The signed-in chat user as the chat server returns it at login. Field names keep the chat
 * server's JSON keys. teamId is not part of the login reply: it comes with the channel list.
 */
public class MatterMostUser {
    private String id;
    private String email;
    private String first_name;
    private String last_name;
    private String teamId;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
}
