/*
 * Holds string constants for the mission status values exchanged as text, plus one extra key.
 */
package com.cyririo.android.missions.model;

public class MissionStatus {
    public static final String NOT_CREATED = "NotCreated";

    /**
     * The constant name differs from its value: "not started" is sent and compared as "Assigned".
     */
    public static final String NOT_STARTED = "Assigned";

    public static final String STARTED = "Started";

    public static final String COMPLETED = "Completed";

    public static final String AUDITED = "Audited";

    public static final String PLACEHOLDER = "Placeholder";

    public static final String EXPIRED = "Expired";

    public static final String PAUSED = "Paused";
    public static final String MARKED_FOR_COMPLETION = "MarkedForCompletion";
    public static final String DELETED = "Deleted";
    public static final String ACCEPTED = "Accepted";

    public static final String ARRIVED = "Arrived";

    public static final String RESUMED = "Resumed";

    /**
     * This is not a status value. It is a package-qualified key, unlike the status constants
     * above.
     */
    public static final String EXTRA_STATUS = "com.cyririo.android.missions.model.missionstatus.status";
}
