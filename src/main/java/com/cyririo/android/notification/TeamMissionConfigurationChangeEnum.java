/*
 * Names the kinds of configuration change on a team mission and maps each integer code back to its
 * constant. Codes act as bit sums: mission type is 1, tail 2 and gate 4, and each combined
 * constant holds the sum of its parts, so 6 is tail plus gate.
 */
package com.cyririo.android.notification;

import android.util.SparseArray;

import java.util.EnumSet;

public enum  TeamMissionConfigurationChangeEnum {
    MISSION_TYPE_CHANGED (1),
    TAIL_CHANGED (2),
    MISSION_TYPE_CHANGED_AND_TAIL_CHANGED (3),
    GATE_CHANGED (4),
    MISSION_TYPE_CHANGED_AND_GATE_CHANGED (5),
    TAIL_CHANGED_AND_GATE_CHANGED (6),
    MISSION_TYPE_CHANGED_AND_GATE_CHANGED_AND_TAIL_CHANGED (7);

    private int type;

    TeamMissionConfigurationChangeEnum(int type) { this.type = type; }

    /**
     * Filled once when the class loads, keyed by each constant's code.
     */
    private static final SparseArray<TeamMissionConfigurationChangeEnum> values = new SparseArray<>();

    static {
        for (TeamMissionConfigurationChangeEnum tmcce: EnumSet.allOf(TeamMissionConfigurationChangeEnum.class) ) {
            values.put(tmcce.getType(), tmcce);
        }
    }

    public static TeamMissionConfigurationChangeEnum obtainValue(Integer type){
        if (type == null) return null;
        // Null input, or a code without a constant such as 0 or 8, gives null.
        return values.get(type);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    TeamMissionConfigurationChangeEnum() {
    }

    @Override
    public String toString() {
        return "TeamMissionConfigurationChangeEnum{" +
                "type=" + type +
                '}';
    }
}
