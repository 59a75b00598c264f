package com.cyririo.android.channels.model;

import java.util.List;

/**
 * A chat channel as the channel service sends it. The members are Mattermost user ids;
 * mattermostType is the Mattermost channel type: D for a direct message, P for a private group.
 */
public class Channel {
    /**
     * Extra and push-data key of a channel id.
     */
    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_MM_TYPE_D = "D";
    public static final String CHANNEL_MM_TYPE_P = "P";

    private String channelId;
    private String displayName;
    private String mattermostType;
    private List<String> members;
    private int unreadCount;

    public String getChannelId() {
        return channelId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMattermostType() {
        return mattermostType;
    }

    public List<String> getMembers() {
        return members;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "channelId='" + channelId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", mattermostType='" + mattermostType + '\'' +
                ", members=" + members +
                ", unreadCount=" + unreadCount +
                '}';
    }
}
