package com.cyririo.android.missions.model;

/**
 * Describes a change to a team mission
 */
public class MissionChangeResponse {

    /** The id of the TeamMission */
    private int teamMissionId;
    /** Indicates whether the mission was deleted */
    private boolean wasDeleted;



    /**
     * This pairs a team mission id with whether that mission was deleted, and it does no
     * validation of either value.
     */
    public MissionChangeResponse(int teamMissionId, boolean wasDeleted) {
        this.teamMissionId = teamMissionId;
        this.wasDeleted = wasDeleted;
    }

    public int getTeamMissionId() {
        return teamMissionId;
    }

    public void setTeamMissionId(int teamMissionId) {
        this.teamMissionId = teamMissionId;
    }

    public boolean wasDeleted() {
        return wasDeleted;
    }

    public void setWasDeleted(boolean wasDeleted) {
        this.wasDeleted = wasDeleted;
    }
}
