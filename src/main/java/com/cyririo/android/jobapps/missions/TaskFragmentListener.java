/*
 * Callbacks a host implements to handle taps on a task's completion icon and resources icon.
 */
package com.cyririo.android.jobapps.missions;

import com.cyririo.android.missions.model.UserTask;

public interface TaskFragmentListener {
    void onTaskCompletedIconClicked(UserTask completedTask, final int selectedTaskIndex);
    void onTaskResourcesIconClicked(final UserTask task);
}
