/*
 * Groups per-mission metric values with one overall value; add appends another group's values but
 * leaves overallMetricValue unchanged.
 */
package com.cyririo.android.profile.model;

import java.util.ArrayList;

public class StatsMetricData {
	private ArrayList<StatsMetricForMission> values;
	private double overallMetricValue;

    /**
     * values stays null until setValues is called, so setValues must come first or add throws
     * NullPointerException.
     */
    public void add(StatsMetricData other) {
        values.addAll(other.values);
    }

    public double getOverallMetricValue() {
		return overallMetricValue;
	}

	public void setOverallMetricValue(double overallMetricValue) {
		this.overallMetricValue = overallMetricValue;
	}

	public ArrayList<StatsMetricForMission> getValues() {
		return values;
	}

	public void setValues(ArrayList<StatsMetricForMission> values) {
		this.values = values;
	}
}
