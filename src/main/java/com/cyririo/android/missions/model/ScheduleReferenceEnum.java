/*
 * Maps the integer schedule reference codes 1 to 3 to constants. Each constant also carries two
 * string resource ids, one for the segment label and one for the flight label.
 */
package com.cyririo.android.missions.model;

import android.util.SparseArray;

import com.cyririo.android.R;

import java.util.EnumSet;

public enum ScheduleReferenceEnum {
    //combined arrival and departure flight code
    COMBINED_ARRIVAL_DEPARTURE(1, R.string.flight_segments_name, R.string.create_mission_inbound_flight),
    //arrival flight code
    ARRIVAL(2, R.string.flight_segment_inbound, R.string.create_mission_inbound_flight),
    //departure flight code
    DEPARTURE(3, R.string.flight_segment_outbound, R.string.create_mission_outbound_flight);

    /**
     * Filled once when the class loads, keyed by each constant's code.
     */
    private static final SparseArray<ScheduleReferenceEnum> values = new SparseArray<>();

    static {
        for (ScheduleReferenceEnum value : EnumSet.allOf(ScheduleReferenceEnum.class)) {
            values.put(value.getCode(), value);
        }
    }

    /**
     * Code 0 returns COMBINED_ARRIVAL_DEPARTURE. Any other code not in the table, such as 4 or -1,
     * gets null from SparseArray.get, so callers must handle null.
     */
    public static ScheduleReferenceEnum obtainValue(int code) {
        if (code == 0) {
            return COMBINED_ARRIVAL_DEPARTURE;
        }
        return values.get(code);
    }

    private int code;
    private int stringSegmentRefCode;
    private int stringFlightRefCode;

    ScheduleReferenceEnum(int code, int stringSegmentRefCode, int stringFlightRefCode) {
        this.code = code;
        this.stringSegmentRefCode = stringSegmentRefCode;
        this.stringFlightRefCode = stringFlightRefCode;
    }


    public int getCode() {
        return code;
    }

    /**
     * Setters change the shared constant for the whole process. The lookup table keeps the code
     * each constant had at load time, so after setCode(5), obtainValue(5) still finds nothing.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public int getStringSegmentRefCode() {
        return stringSegmentRefCode;
    }

    public void setStringSegmentRefCode(int stringSegmentRefCode) {
        this.stringSegmentRefCode = stringSegmentRefCode;
    }

    public int getStringFlightRefCode() {
        return stringFlightRefCode;
    }

    public void setStringFlightRefCode(int stringFlightRefCode) {
        this.stringFlightRefCode = stringFlightRefCode;
    }

    @Override
    public String toString() {
        return "ScheduleReferenceEnum{" +
                "code=" + code +
                ", stringSegmentRefCode=" + stringSegmentRefCode +
                ", stringFlightRefCode=" + stringFlightRefCode +
                '}';
    }
}
