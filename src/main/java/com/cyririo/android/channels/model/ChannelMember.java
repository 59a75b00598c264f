package com.cyririo.android.channels.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat user as the channel service lists it, stored by ORMLite keyed by the Mattermost id.
 * ChannelServer queries the columns mattermostId, firstName, lastName and email by name.
 */
@DatabaseTable
public class ChannelMember {

    @DatabaseField(id = true)
    private String mattermostId;
    @DatabaseField
    private String email;
    @DatabaseField
    private String firstName;
    @DatabaseField
    private String lastName;
    @DatabaseField
    private String avatarUrl;
    @DatabaseField
    private String location;
    @DatabaseField
    private String company;
    @DatabaseField
    private String jobTitle;

    /**
     * ORMLite and Gson build members through this constructor.
     */
    public ChannelMember() {
    }

    public ChannelMember(String email, String company, String jobTitle, String mattermostId, String firstName,
                         String lastName, String avatarUrl, String location) {
        this.email = email;
        this.company = company;
        this.jobTitle = jobTitle;
        this.mattermostId = mattermostId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
        this.location = location;
    }

    public String getMattermostId() {
        return mattermostId;
    }

    public void setMattermostId(String mattermostId) {
        this.mattermostId = mattermostId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    @Override
    public String toString() {
        return "ChannelMember{" +
                "mattermostId='" + mattermostId + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
