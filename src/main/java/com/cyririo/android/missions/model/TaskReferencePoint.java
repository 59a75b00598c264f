/*
 * Six named reference points: none, full, task start and end, mission start and end.
 */
package com.cyririo.android.missions.model;

public enum TaskReferencePoint {
	NONE,
	FULL,
	START,
	END,
	MISSION_START,
	MISSION_END
}
