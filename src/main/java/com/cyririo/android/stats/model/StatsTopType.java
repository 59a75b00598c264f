/*
 * Names the four statistics a ranking can be built on.
 */
package com.cyririo.android.stats.model;

public enum StatsTopType {
	XP, SpeedScore, QualityScore, MissionOther;
}
