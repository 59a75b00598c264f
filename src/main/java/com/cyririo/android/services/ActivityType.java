/*
 * Maps activity kinds to the integer codes used in notification JSON. The codes are not
 * contiguous: 10 and 29 are unused, and AgentCalling and ReloadMission use 1025 and 999.
 * valueOf(int) turns any unknown code into None, and activityTypeIn tests a raw code against a set
 * of types.
 */
package com.cyririo.android.services;

public enum ActivityType {
	None(0),
	CyririoReceived(1),
	TeamMemberPositionChanged(2),
	MissionOtherItemAdded(3),
	MissionStatusChanged(4),
	TeamMemberRemoved(5),
	MissionOtherItemRecovered(6),
	TeamMemberAdded(7),
	TeamMissionTaskCompleted(8),
	MissionOtherItemDeleted(9),
	ContactAccepted(11),
	MessageReceived(12),
	NewsAdded(13),
	ExperienceLevelUp(14),
	AwardEarned(15),
	CertificationEarned(16),
	AllMissionTasksCompleted(17),
	SessionExpired(18),
	NewsCommentAdded(19),
	MissionCreated(20),
	BulletinPosted(21),
	TeamMissionMemberPositionChanged(22),
	NewsDeleted(23),
	DisposeTeamMemberRequest(24),
	DisposeTeamMemberResponse(25),
	AuditStatusChanged(26),
	MissionAllottedTimeChanged(27),
	NoteAdded(28),
	AgentJoined(30),
	TeamMissionConfigurationChange(31),
	FoodCodeChanged(32),
	AgentCalling(1025),
	ReloadMission(999),
    FriendRequestReceived(33);

    /**
     * Overloads the generated valueOf(String) with a linear scan: valueOf(999) gives
     * ReloadMission, while valueOf(10) matches nothing and gives None.
     */
    public static ActivityType valueOf(int value) {
        for (ActivityType trans : values())
            if (trans.getValue() == value)
                return trans;
        return None;
    }

    private int value;

    private ActivityType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An empty types list always yields false, and a code matching none of the listed values is
     * rejected even if it is a valid type.
     */
    public static boolean activityTypeIn(int t, ActivityType ... types) {
        for (ActivityType type : types) {
            if (t == type.getValue()) {
                return true;
            }
        }
        return false;
    }
}
