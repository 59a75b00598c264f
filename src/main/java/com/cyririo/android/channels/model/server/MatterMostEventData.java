/*
 * Holds the data payload of a MatterMost event: channel names and type, sender, team id and the
 * post as a JSON string. The field names use underscores, matching keys in that exact form.
 * getPostObject parses the post string into a Post on demand.
 */
package com.cyririo.android.channels.model.server;

import com.google.gson.Gson;
import com.cyririo.android.channels.model.Post;

public class MatterMostEventData {
    private String channel_display_name;
    private String channel_name;
    private String channel_type;
    private String post;
    private String sender_name;
    private String team_id;
    /**
     * getPostObject reads from post, not from this field, so a value stored through setPostObject
     * is not what getPostObject returns.
     */
    private Post postObject;

    public String getChannel_display_name() {
        return channel_display_name;
    }

    public void setChannel_display_name(String channel_display_name) {
        this.channel_display_name = channel_display_name;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public String getChannel_type() {
        return channel_type;
    }

    public void setChannel_type(String channel_type) {
        this.channel_type = channel_type;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    /**
     * A new Gson instance parses the post JSON on every call, so each call returns a new Post. A
     * null post string makes Gson return null.
     */
    public Post getPostObject() {
        return new Gson().fromJson(getPost(),Post.class);
    }

    public void setPostObject(Post postObject) {
        this.postObject = postObject;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public String getTeam_id() {
        return team_id;
    }

    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }

    @Override
    public String toString() {
        return "MatterMostEventData{" +
                "channel_display_name='" + channel_display_name + '\'' +
                ", channel_name='" + channel_name + '\'' +
                ", channel_type='" + channel_type + '\'' +
                ", post=" + post +
                ", sender_name='" + sender_name + '\'' +
                ", team_id='" + team_id + '\'' +
                '}';
    }
}
