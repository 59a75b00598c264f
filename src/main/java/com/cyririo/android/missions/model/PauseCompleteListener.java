/*
 * Callbacks for a mission being paused, resumed or completed, and for items left unrecovered.
 */
package com.cyririo.android.missions.model;

public interface PauseCompleteListener {
    public void onMissionPaused();
    public void onMissionResumed();
    public void onMissionCompleted();
    public void onItemsUnrecovered();
}
