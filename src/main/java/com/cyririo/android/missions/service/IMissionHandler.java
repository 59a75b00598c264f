/*
 * Declares the mission lifecycle actions, each keyed by a mission sid string, plus task completion
 * returning a UserTask and a reset of the mission to its assigned state.
 */
package com.cyririo.android.missions.service;

import com.cyririo.android.missions.model.TaskProgress;
import com.cyririo.android.missions.model.UserTask;

/**
 * Handles mission status changes.
 */
public interface IMissionHandler {
    void acceptMission(String sid);
    void arriveMission(String sid);
    void startMission(String sid);
    void pauseMission(String sid);
    void resumeMission(String sid);
    void completeMission(String sid);
    UserTask completeTask(int taskId, TaskProgress taskProgress, boolean hasRemainingTasks);
    void resetMissionToAssigned();
}
