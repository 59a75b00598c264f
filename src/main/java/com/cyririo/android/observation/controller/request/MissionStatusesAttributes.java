/*
 * Pairs a mission status with the time it was reached, both kept as strings supplied through the
 * constructor or the setters.
 */
package com.cyririo.android.observation.controller.request;

public class MissionStatusesAttributes {

    private String status;
    private String statusArrivedAt;

    public MissionStatusesAttributes(String status, String statusArrivedAt) {
        this.status = status;
        this.statusArrivedAt = statusArrivedAt;
    }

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

    /**
     * True only when both fields are null; an empty string counts as set, so ("", null) gives
     * false.
     */
    public boolean isEmptyOrNull() {
        return this.getStatus() == null && this.getStatusArrivedAt() == null;
    }

    @Override
    public String toString() {
        return "MissionStatusesAttributes{" +
                "status=" + status +
                ", statusArrivedAt=" + statusArrivedAt +
                '}';
    }
}
