/*
 * Maps stat kinds to integer codes, with code 6 unused. fromValue turns a code back into a
 * constant and returns None for 0, 6 and any unmatched code such as -1 or 13.
 */
package com.cyririo.android.profile.model.controller;

public enum StatType {
	None(0), 
	Engagement(1), 
	Quality(2), 
	Speed(3), 
	Xp(4), 
	AuditsPerformed(5), 
	NextLevelEngagement(7), 
	NextLevelXp(8), 
	CareerMissions(9), 
	LostFound(10), 
	Maintenance(11), 
	Security(12);

	private final int value;

	StatType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static StatType fromValue(int value) {
		switch (value) {
		case 1:
			return Engagement;
		case 2:
			return Quality;
		case 3:
			return Speed;
		case 4:
			return Xp;
		case 5:
			return AuditsPerformed;
		case 7:
			return NextLevelEngagement;
		case 8:
			return NextLevelXp;
		case 9:
			return CareerMissions;
		case 10:
			return LostFound;
		case 11:
			return Maintenance;
		case 12:
			return Security;
		case 0:
		default:
			return None;
		}
	}
}
