package com.cyririo.android.missions.model;

import com.cyririo.android.lead.manageteam.model.TeamMissionMember;

import java.util.Date;

/**
 * Represents a task being contributed to by a particular team member. This task should therefore
 * contain all metrics as they apply to this task.
 *
 */
public class TeamMemberTask {

    /** The {@link TeamMissionMember} associated with this task/metric contribution */
    private TeamMissionMember teamMember;

    /** The {@link UserTask} associated with this task/metric contribution.*/
    private UserTask task;

    /** The date that this contribution was last updated.*/
    private Date lastUpdated;

    /** The membership status ordinal of this contribution. Backed by an {@link Mission.MembershipStatus}. */
    private int membershipStatus;

    /**
     * Constructs a new, default instance of this class.
     */
    public TeamMemberTask() {
        // Stored as an ordinal, so this value and setMembershipStatus's getValue() must use the
        // same numbering for getMembershipStatus to read it back.
        this.membershipStatus = Mission.MembershipStatus.None.ordinal();
    }

    /**
     * Status starts as None, the same as the default constructor.
     */
    public TeamMemberTask(TeamMissionMember teamMember, UserTask task) {
        this.membershipStatus = Mission.MembershipStatus.None.ordinal();

        this.teamMember = teamMember;
        this.task = task;
    }

    public TeamMissionMember getTeamMember() {
        return teamMember;
    }

    public void setTeamMember(TeamMissionMember teamMember) {
        this.teamMember = teamMember;
    }

    public UserTask getTask() {
        return task;
    }

    public void setTask(UserTask task) {
        this.task = task;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Mission.MembershipStatus getMembershipStatus() {
        // Turns the stored int back into the enum through obtainValue. It depends on obtainValue
        // accepting whatever numbering the constructors and setter stored.
        return Mission.MembershipStatus.obtainValue(this.membershipStatus);
    }

    public void setMembershipStatus(Mission.MembershipStatus membershipStatus) {
        // A null status throws NullPointerException here.
        this.membershipStatus = membershipStatus.getValue();
    }
}
