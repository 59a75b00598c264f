package com.cyririo.android.channels.model;

/**
 * A chat message as the chat server sends it. Field names keep the chat server's JSON keys;
 * create_at is in epoch milliseconds.
 */
public class Post {
    private String id;
    private long create_at;
    private String user_id;
    private String channel_id;
    private String message;
    private String type;

    public String getId() {
        return id;
    }

    public long getCreate_at() {
        return create_at;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Post{" +
                "id='" + id + '\'' +
                ", channel_id='" + channel_id + '\'' +
                ", user_id='" + user_id + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
