package com.cyririo.android.observation.util;

/**
 * A role the current user holds on a form version, within one project (airline).
 */
public class ObservationUserRole {

    private int id;
    private int projectId;

    public int getId() {
        return id;
    }

    public int getProjectId() {
        return projectId;
    }

    @Override
    public String toString() {
        return "ObservationUserRole{" +
                "id=" + id +
                ", projectId=" + projectId +
                '}';
    }
}
