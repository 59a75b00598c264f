/*
 * Keeps one rating per Position, A to E, in a five-slot array indexed by the enum ordinal, plus an
 * overall rating, and passes both through a Parcel. A slot holding -1 has no rating yet.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Stats implements Parcelable {

	public enum Position {
		A, B, C, D, E;
	}

	private double overallRating;
	private double[] ratings;
	/**
	 * Must equal the number of Position constants, since setRating and getRating index the array
	 * by ordinal.
	 */
	private final int POSITIONS_COUNT = 5;
	
	public Stats() {
		ratings = new double[POSITIONS_COUNT];
		for (int i = 0; i < ratings.length; i++) {
			ratings[i] = -1; //no rating yet
		}
	}
	
	public Stats(double[] source) {
		ratings = new double[POSITIONS_COUNT];
		for (int i = 0; i < ratings.length; i++) {
			ratings[i] = -1; //no rating yet
		}
		// Copies at most five values: a three-value source fills A to C and leaves D and E at -1,
		// and any extra values are dropped.
		for (int i = 0; i < Math.min(source.length, POSITIONS_COUNT); i++) {
			ratings[i] = source[i];
		}
	}
	
	public Stats(Parcel source) {
		// readDoubleArray fills this existing array, so the parcel must hold an array of exactly
		// five values, as writeToParcel writes.
		ratings = new double[POSITIONS_COUNT];
		readFromParcel(source);
	}
	
	public void setRating(Stats.Position position, double rating) {
		ratings[position.ordinal()] = rating;
	}
	
	public double getRating(Stats.Position position) {
		return ratings[position.ordinal()];
	}

	public double getOverallRating() {
		return overallRating;
	}

	public void setOverallRating(double overallRating) {
		this.overallRating = overallRating;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDoubleArray(ratings);
		// overallRating follows the array, matching the order in readFromParcel.
		dest.writeDouble(overallRating);
	}
	
	private void readFromParcel(Parcel source) {
		source.readDoubleArray(ratings);
		overallRating = source.readDouble();
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Stats createFromParcel(Parcel source) {
			return new Stats(source);
		}
		
		@Override
		public Object[] newArray(int size) {
			return null;
		}
	};
}
