/*
 * Holds one job's entry for a menu: its id and name, two notification counters and a selection
 * flag, all public and mutable. An entry is built either from raw values or by copying the id and
 * name of a Job.
 */
package com.cyririo.android.jobapps.model;

import com.cyririo.android.login.model.Job;

public class WorkMenuItem {
    public int jobId;
    public int notificationCount;
    public int placeholderNotificationCount;
    public String jobName;
    /**
     * Entries start unselected, and both constructors leave the counters at zero.
     */
    public boolean selected = false;

    public WorkMenuItem(final int jobId, final String jobName) {
        this.jobId = jobId;
        this.jobName = jobName;
    }

    public WorkMenuItem(final Job job) {
        this.jobId = job.getId();
        this.jobName = job.getName();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WorkMenuItem{");
        sb.append("jobId=").append(jobId);
        sb.append(", notificationCount=").append(notificationCount);
        sb.append(", jobName='").append(jobName).append('\'');
        sb.append(", selected=").append(selected);
        sb.append('}');
        return sb.toString();
    }
}
