/*
 * String keys for intent extras carrying a notification, a source and a selected mission or job
 * id, together with three role names used as source strings.
 */
package com.cyririo.android.jobapps.missions;

public class MissionScreenConstants {

    public static final String NOTIFICATION_EXTRA = "notification";
	public static final String EXTRA_SOURCE = "source";
	
	public static final String SELECTED_MISSION_JOB_ID_EXTRA = "selectedMissionJobId";
	public static final String SELECTED_MISSION_ID_EXTRA = "selectedMission";

	public static final String SOURCE_SUPERVISOR = "CabinSupervisor";
	public static final String SOURCE_LEAD = "CabinLead";
	public static final String SOURCE_AGENT = "CabinAgent";
	
}
