/*
 * Event reporting the result of a start-mission background operation: a success flag and a date
 * string, tagged with the StartMission operation type through its parent class.
 */
package com.cyririo.android.missions.model;

import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.events.OperationEvent;

public class StartMissionEvent extends OperationEvent {
    private boolean success;
    private String date;

    public StartMissionEvent(boolean success, String date) {
        super(BackgroundOperationService.BackgroundOperationType.StartMission);
        this.success = success;
        this.date = date;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDate() {
        return date;
    }

}
