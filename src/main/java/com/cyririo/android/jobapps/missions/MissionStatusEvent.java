package com.cyririo.android.jobapps.missions;

/**
 * Posted on EventBus by MissionBaseActivity when the current mission is restored, started,
 * paused, resumed or reset; the mission fragments switch on it.
 */
public enum MissionStatusEvent {
    START,
    RESTORE,
    PAUSE,
    RESUME,
    RESET
}
