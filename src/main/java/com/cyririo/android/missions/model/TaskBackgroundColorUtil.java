/*
 * Picks a task's tint from two ramps of 13 colors, based on how far the task has run past its
 * allotted time in the current mission. The UserTask overloads handle the cases of no current
 * mission, a task planned before the mission start, and an expired task. Otherwise they compute an
 * overrun ratio and hand it to the float overloads. The float overloads scale the ratio into a
 * ramp index and clamp it at the last entry. The starting variant reads BACKGROUND_COLORS and the
 * other reads PULSE_COLORS.
 */
package com.cyririo.android.missions.model;

import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.util.Log;

public class TaskBackgroundColorUtil {

    private static final String TAG = TaskBackgroundColorUtil.class.getName();

    private static final int[] BACKGROUND_COLORS = {0xFFAFE101, 0xFFCDE504, 0xFFE7EA00, 0xFFEBF400, 0xFFF5D501,
            0xFFF2A602, 0xFFF09301, 0xFFF28511, 0xFFF47900, 0xFFEE4901, 0xFFF03A02, 0xFFEF2902, 0xFFE50500};
    private static final int[] PULSE_COLORS = {0xFFB6EA00, 0xFFD6EF03, 0xFFF0F300, 0xFFF6FF00, 0xFFFDDD02,
            0xFFFEAE01, 0xFFFF9C00, 0xFFFF8D13, 0xFFFE7E00, 0xFFFD4D00, 0xFFFD3D02, 0xFFFD2A00, 0xFFFD0701};
    /**
     * Zero alpha in Android's ARGB int format, so this color draws fully transparent.
     */
    private static final int OK_COLOR = 0x00FFFFFF;
    /**
     * About 0.0346: each step of this size in the overrun ratio moves one entry along a ramp, so a
     * ramp covers about 0.45 of overrun beyond the threshold.
     */
    private static float CHANGE_INTERVAL = 0.45f / PULSE_COLORS.length;
    private static final float START_COLOR_OVERFLOW_THRESHOLD = 0.05f;
    private static final float LAST_COLOR_OVERFLOW_THRESHOLD = 0.5f;
    /**
     * Equals 1.05: colors start only once elapsed time exceeds the allotted time by 5 percent.
     */
    private static final float START_COLOR_CHANGE_THRESHOLD = 1f + START_COLOR_OVERFLOW_THRESHOLD;

    public int calculateStartingBackgroundColor(UserTask task) {
        GlobalMissionService gms = GlobalMissionService.getInstance();
        Mission mission = gms.getCurrentMission();
        if (null == mission) {
            return OK_COLOR;
        }
        if (mission.isPlannedTaskDateBeforeMissionStart(task)) {
            return PULSE_COLORS[PULSE_COLORS.length - 1];
        }
        // Elapsed share of the allotted time. For example, allotted 100 and remaining -10 give
        // 1.10, so assistedIntensity is 0.05, which scales to about 1.44 and picks index 1.
        float intensity = (float) (task.getAllottedTime() - mission.getTaskRemainingTime(task)) / task.getAllottedTime();
        float assistedIntensity = intensity - START_COLOR_CHANGE_THRESHOLD;
        // This check runs before the expired check, so an expired task still under 1.05 gets
        // OK_COLOR here, unlike in calculateBackgroundColor.
        if (intensity < START_COLOR_CHANGE_THRESHOLD) return OK_COLOR;
        if (task.statusIn("Expired")) {
            // Passing 13 intervals scales to about 13, which the clamp turns into the last color.
            return calculateStartingBackgroundColor(CHANGE_INTERVAL * BACKGROUND_COLORS.length);
        } else {
            return calculateStartingBackgroundColor(assistedIntensity);
        }
    }

    public int calculateStartingBackgroundColor(float intensity) {
        int toReturn = OK_COLOR;
        // Expects a non-negative intensity. The cast to int below truncates, so 1.44 becomes index
        // 1.
        float adjustedIntensity = intensity/CHANGE_INTERVAL;
        Log.d(TAG, "Starting color intensity " + adjustedIntensity);
        // Clamps overruns past the ramp's end to its last entry.
        if (adjustedIntensity >= BACKGROUND_COLORS.length) adjustedIntensity = BACKGROUND_COLORS.length - 1;
        toReturn = BACKGROUND_COLORS[(int) adjustedIntensity];
        return toReturn;
    }

    public int calculateBackgroundColor(UserTask task) {
        GlobalMissionService gms = GlobalMissionService.getInstance();
        Mission mission = gms.getCurrentMission();
        if (null == mission) {
            return OK_COLOR;
        }
        if (mission.isPlannedTaskDateBeforeMissionStart(task)) {
            return BACKGROUND_COLORS[BACKGROUND_COLORS.length - 1];
        }
        float intensity = (float) (task.getAllottedTime() - mission.getTaskRemainingTime(task)) / task.getAllottedTime();
        float assistedIntensity = intensity - START_COLOR_CHANGE_THRESHOLD;
        // Expired is checked first here, so an expired task gets the last pulse color even below
        // the threshold.
        if (task.statusIn("Expired")) {
            // Scales to about 13 intervals, which clamps to the last pulse color.
            return calculateBackgroundColor(CHANGE_INTERVAL * PULSE_COLORS.length);
        } else if (intensity < START_COLOR_CHANGE_THRESHOLD) {
            return OK_COLOR;
        } else {
            return calculateBackgroundColor(assistedIntensity);
        }
    }

    public int calculateBackgroundColor(float intensity) {
        int toReturn = OK_COLOR;
        float adjustedIntensity = intensity/CHANGE_INTERVAL;
        // Clamps to the last index so large overruns stay on the final color.
        if (adjustedIntensity >= PULSE_COLORS.length) adjustedIntensity = PULSE_COLORS.length - 1;
        Log.d(TAG, "Intensity " +adjustedIntensity);
        toReturn = PULSE_COLORS[(int)adjustedIntensity];
        return toReturn;
    }

}
