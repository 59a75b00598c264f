/*
 * Records a mission's status text, the time string it arrived with and a changed flag, and nothing
 * here checks that the three agree.
 */
package com.cyririo.android.observation.model.mission;

public class ObservationMissionStatus {
    /**
     * These are the known status values. The status field is a free string, so compare it with
     * these constants using equals and do not assume it always holds one of them.
     */
    public static final String MISSION_STATUS_STARTED = "STARTED";
    public static final String MISSION_STATUS_SUBMITTED = "SUBMITTED";

    private String status;
    private String statusArrivedAt;
    private boolean isStatusChanged;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusArrivedAt() {
        return statusArrivedAt;
    }

    public void setStatusArrivedAt(String statusArrivedAt) {
        this.statusArrivedAt = statusArrivedAt;
    }

    public boolean isStatusChanged() {
        return isStatusChanged;
    }

    public void setStatusChanged(boolean statusChanged) {
        isStatusChanged = statusChanged;
    }

    /**
     * Leaves status and statusArrivedAt null and isStatusChanged false.
     */
    public ObservationMissionStatus() {
    }

    public ObservationMissionStatus(String status, String statusArrivedAt, boolean isStatusChanged) {
        this.status = status;
        this.statusArrivedAt = statusArrivedAt;
        this.isStatusChanged = isStatusChanged;
    }

    @Override
    public String toString() {
        return "ObservationMissionStatus{" +
                "status='" + status + '\'' +
                ", statusArrivedAt='" + statusArrivedAt + '\'' +
                ", isStatusChanged=" + isStatusChanged +
                '}';
    }
}
