/*
 * Holds one position's id, name and points, parsed from JSON or generated randomly. Its static
 * table maps 1-based position ids to names for TeamMember's int constructors.
 */
package com.cyririo.android.lead.manageteam.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMemberPositionWithPoints {

	private static String[] positionNames = { "A", "B", "C", "D", "E" };

	public int positionId;
	public String positionName;
	public int pointsAvailable;
	public int pointsWon;
	private double rating;

	public TeamMemberPositionWithPoints() {
		super();
	}

	public TeamMemberPositionWithPoints(JSONObject jsonPosition) throws JSONException {
		positionId = jsonPosition.getInt("PositionId");
		positionName = jsonPosition.getString("PositionName");
		pointsAvailable = jsonPosition.getInt("PossiblePoints");
		pointsWon = jsonPosition.getInt("Points");
	}

	/**
	 * pointsAvailable falls in 0 to 499 and pointsWon below it; pose outside 1 to 5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static TeamMemberPositionWithPoints getRandom(int i, int pose) {
		TeamMemberPositionWithPoints pos = new TeamMemberPositionWithPoints();
		pos.positionId = pose;
		pos.positionName = positionNames[pos.positionId - 1];
		pos.pointsAvailable = (int) (Math.random() * 500d);
		pos.pointsWon = (int) (Math.random() * pos.pointsAvailable);
		return pos;
	}

	/**
	 * Truncated percentage: 2 won of 3 gives 66. With 0 available, 0 won gives 0 (NaN cast to int)
	 * and any other value gives Integer.MAX_VALUE.
	 */
	public int getRating() {
		float pointPercentage = ((float) pointsWon / (float) pointsAvailable) * 100;
		return (int) pointPercentage;
	}

	public static String getPositionName(int positionId) {
		int position = positionId - 1;

		if (position >= 0 && position < positionNames.length) {
			return positionNames[position];
		}
		return null;
	}

}
