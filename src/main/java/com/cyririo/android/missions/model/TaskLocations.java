/*
 * Gson-mapped description of one location in a task: an airplane item id, its order, and whether
 * it is a start or an end location. The key constants feed the SerializedName annotations, so the
 * JSON names are defined in one place.
 */
package com.cyririo.android.missions.model;

import com.google.gson.annotations.SerializedName;

public class TaskLocations {

    /**
     * Renaming any of these changes the JSON key that Gson reads and writes.
     */
    private static final String TASK_ORDER = "TaskOrder";
    private static final String IS_END_LOCATION = "IsEndLocation";
    private static final String IS_START_LOCATION = "IsStartLocation";
    private static final String AIRPLANE_ITEM_ID = "AirplaneItemId";

    @SerializedName(TASK_ORDER)
    private int taskOrder;

    /**
     * Boolean wrappers let an absent flag stay null instead of defaulting to false.
     */
    @SerializedName(IS_END_LOCATION)
    private Boolean isEndLocation;

    @SerializedName(IS_START_LOCATION)
    private Boolean isStartLocation;

    @SerializedName(AIRPLANE_ITEM_ID)
    private int airplaneItemId;

    /**
     * Leaves the flags null and the ints at 0 until Gson or the setters fill them.
     */
    public TaskLocations() {}

    public TaskLocations(int itemId, Boolean isEndLoc, Boolean isStartLoc, int order) {
        airplaneItemId = itemId;
        isEndLocation = isEndLoc;
        isStartLocation = isStartLoc;
        taskOrder = order;
    }

    public int getAirplaneItemId() {
        return airplaneItemId;
    }

    public void setAirplaneItemId(int airplaneItemId) {
        this.airplaneItemId = airplaneItemId;
    }

    public Boolean getIsEndLocation() {
        return isEndLocation;
    }

    public void setIsEndLocation(Boolean isEndLocation) {
        this.isEndLocation = isEndLocation;
    }

    public Boolean getIsStartLocation() {
        return isStartLocation;
    }

    public void setIsStartLocation(Boolean isStartLocation) {
        this.isStartLocation = isStartLocation;
    }

    public int getTaskOrder() {
        return taskOrder;
    }

    public void setTaskOrder(int taskOrder) {
        this.taskOrder = taskOrder;
    }

    @Override
    public String toString() {
        return "TaskLocations{" +
                "airplaneItemId=" + airplaneItemId +
                ", isEndLocation=" + isEndLocation +
                ", isStartLocation=" + isStartLocation +
                ", taskOrder=" + taskOrder +
                '}';
    }
}
